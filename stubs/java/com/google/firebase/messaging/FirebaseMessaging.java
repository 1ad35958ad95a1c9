// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken gives this install's
// registration token (made once, then kept in the app's own preferences), completing later on
// the main looper.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * This stub gives a new instance on each call, unlike Firebase, whose getInstance gives the
     * one instance of the default app.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        final TokenTask task = new TokenTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String token = prefs.getString(KEY_TOKEN, null);
                if (token == null) {
                    // Firebase gets the token from the FCM service, while this stub makes a random
                    // UUID without dashes on the device.
                    token = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
                task.complete(token);
            }
        });
        return task;
    }

    private static final class TokenTask extends Task<String> {
        private boolean complete;
        private String result;
        private final List<OnCompleteListener<String>> listeners = new ArrayList<>();

        void complete(String token) {
            result = token;
            complete = true;
            for (OnCompleteListener<String> listener : listeners) {
                listener.onComplete(this);
            }
            listeners.clear();
        }

        @Override
        public Task<String> addOnCompleteListener(final OnCompleteListener<String> listener) {
            if (complete) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(TokenTask.this);
                    }
                });
            } else {
                listeners.add(listener);
            }
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return complete;
        }

        @Override
        public String getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            return result;
        }
    }
}
