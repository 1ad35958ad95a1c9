// Stand-in for Google Sign-In's GoogleSignInClient: getSignInIntent gives the intent that starts
// a sign-in, carrying what the options ask for; the result comes back through
// Auth.GoogleSignInApi.getSignInResultFromIntent. No sign-in screen runs here: under Robolectric
// the test plays it, handing this intent back as the activity's result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_REQUEST_EMAIL = "request_email";

    private final String packageName;
    private final GoogleSignInOptions options;

    GoogleSignInClient(String packageName, GoogleSignInOptions options) {
        this.packageName = packageName;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
        return intent;
    }
}
