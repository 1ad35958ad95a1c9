// Stand-in for the Facebook SDK's LoginManager. Nobody signs in (the registered callback gets
// onCancel) unless a test has set the account with setTestAccount; then the callback gets
// onSuccess with an access token for that account. Both answer later on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private static String testId;
    private static String testEmail;
    private static String testName;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the account that signs in at the next logins (id, email, name). */
    public static synchronized void setTestAccount(String id, String email, String name) {
        testId = id;
        testEmail = email;
        testName = name;
    }

    /** Test hook: nobody signs in any more (logins end cancelled). */
    public static synchronized void clearTestAccount() {
        testId = null;
        testEmail = null;
        testName = null;
    }

    /** Every login here asks afresh; no session is kept between them, so there is none to end. */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token;
        synchronized (LoginManager.class) {
            token = testId == null ? null
                    : new AccessToken(testId, testName, testEmail, new HashSet<>(permissions));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (token == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
