package util;

import android.content.Context;
import android.util.Base64;

/**
 * Keeps the last login's account and password, encrypted, where LoginView reads them back:
 * preferences "info", keys "sharep" (account) and "sharep1" (password), each the Base64 of
 * CipherUtil's output.
 */
public class CredentialStore {

    public static void save(Context context, String account, String password) {
        try {
            String accountCipher = Base64.encodeToString(CipherUtil.encrypt(account.getBytes("UTF-8")), Base64.DEFAULT);
            String passwordCipher = Base64.encodeToString(CipherUtil.encrypt(password.getBytes("UTF-8")), Base64.DEFAULT);
            context.getSharedPreferences("info", 0).edit()
                    .putString("sharep", accountCipher)
                    .putString("sharep1", passwordCipher)
                    .apply();
        } catch (Exception e) {
            Logger.error("CredentialStore", e.getMessage());
        }
    }
}
