// Stand-in for Google Sign-In's GoogleSignInApi (reached as Auth.GoogleSignInApi): reads the
// outcome of a sign-in from the intent it was started with. The account that signs in is the one
// a test set with GoogleSignIn.setTestAccount; with none, the sign-in was cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInApi {
    public GoogleSignInApi() {
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !GoogleSignInClient.ACTION_SIGN_IN.equals(data.getAction())) {
            return new GoogleSignInResult(null);
        }
        synchronized (GoogleSignIn.class) {
            if (GoogleSignIn.testId == null) {
                return new GoogleSignInResult(null);
            }
            // the e-mail is given only when the sign-in asked for it
            String email = data.getBooleanExtra(GoogleSignInClient.EXTRA_REQUEST_EMAIL, false) ? GoogleSignIn.testEmail : null;
            return new GoogleSignInResult(new GoogleSignInAccount(GoogleSignIn.testId, email, GoogleSignIn.testDisplayName));
        }
    }
}
