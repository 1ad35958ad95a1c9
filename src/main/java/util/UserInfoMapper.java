package util;

import java.util.HashMap;
import java.util.Map;

import model.UserInfo;

public class UserInfoMapper {

    /**
     * The user record's fields by their names; the map may be changed by the caller.
     */
    public static Map<String, Object> toMap(UserInfo info) {
        Map<String, Object> map = new HashMap<>();
        map.put("account_status", info.account_status);
        map.put("from", info.from);
        map.put("platform", info.platform);
        map.put("signature", info.signature);
        map.put("username", info.username);
        map.put("uuid", info.uuid);
        map.put("wallet", info.wallet);
        return map;
    }
}
