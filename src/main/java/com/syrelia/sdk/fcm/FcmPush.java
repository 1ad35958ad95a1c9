/*
 * Asks Firebase Messaging for the device token asynchronously. When the task succeeds, the token
 * is stored in PrefsStore under "fcm_token". A failure is only logged and leaves any earlier
 * stored value in place.
 */
package com.syrelia.sdk.fcm;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import util.Logger;
import util.PrefsStore;

/**
 * Fetches the Firebase messaging token and keeps it under "fcm_token", which the token login
 * sends.
 */
public class FcmPush {

    public static void getToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.error("FCM", "fetching the messaging token failed");
                    return;
                }
                // This runs when the task completes, so the value is not stored yet when getToken
                // returns.
                PrefsStore.getInstance(context).putString("fcm_token", task.getResult());
            }
        });
    }
}
