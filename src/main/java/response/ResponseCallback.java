/*
 * Base for per-request callbacks. onSuccess(String) and onFailure turn reply text into the payload
 * type T and route it to onSuccess(T), onFailed or onVpnAutoLogin, whose default bodies do
 * nothing. The object must belong to a subclass that names a concrete class, such as an anonymous
 * ResponseCallback or TypedResponse; otherwise the type casts throw.
 */
package response;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.syrelia.sdk.utils.Crypto;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

public class ResponseCallback<T> {
    /**
     * Removes "signature" from the map and re-signs the remaining fields, matching how requests
     * are signed. A missing signature or any exception yields false.
     */
    private boolean verifySignature(Map map) {
        boolean result = false;
        try {
            String signature = (String) map.get("signature");
            map.remove("signature");
            String sign = Crypto.sign(map);
            result = signature != null && signature.equals(sign);
        } catch (Exception e) {
            Log.e("IResponse", e.getMessage());
        }
        return result;
    }


    // The payload type is taken from the subclass's generic type argument.
    public void onFailure(int flag, int code, String data, String message) {
        // Only flag 6 with code 20200 parses data and takes the auto-login path. The flag is the
        // index the handler received.
        if (flag == 6 && code == 20200) {
            T t = (T) JSON.parseObject(data, (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);

            this.onVpnAutoLogin(code,t, message);
        } else {
            this.onFailed(code,message);
        }
    }
    public void onSuccess(String result) {
        T data = (T) JSON.parseObject(result, (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        // The text is parsed a second time as a raw map for the signature check, and a failed
        // check reports -11.
        Map map = (Map) JSON.parse(result);
        if (verifySignature(map)) {
            this.onSuccess(data);
        } else {
            this.onFailed(-11, "signature error");
            Log.e("IResponse onFaild", "signature error");
        }
    }

    public void onFailed(int code,String message) {
    }

    public void onSuccess(T data) {

    }

    public void onVpnAutoLogin(int code,T data, String message) {
    }
}
