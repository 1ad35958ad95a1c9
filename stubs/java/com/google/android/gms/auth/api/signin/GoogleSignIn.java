// Stand-in for Google Sign-In's GoogleSignIn. Nobody signs in (the result is not a success)
// unless a test has set the account with setTestAccount; then the sign-in result carries it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    static String testId;
    static String testEmail;
    static String testDisplayName;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getPackageName(), options);
    }

    /** Test hook: the account that signs in from now on (id, email, display name). */
    public static synchronized void setTestAccount(String id, String email, String displayName) {
        testId = id;
        testEmail = email;
        testDisplayName = displayName;
    }

    /** Test hook: nobody signs in any more (sign-ins end cancelled). */
    public static synchronized void clearTestAccount() {
        testId = null;
        testEmail = null;
        testDisplayName = null;
    }
}
