/*
 * Wires a game activity to the MSSdk singleton. onCreate registers the activity, sets the currency
 * with AppInit and starts MFInit with the app's id, key and listener, and the later lifecycle
 * callbacks are handed on to the SDK. Results come back only through the listener. A success with
 * tag 1 chains into Login, so login waits on that callback rather than following MFInit directly.
 */
package com.syrelia.example;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

/**
 * A game's part in using the SDK, and no more: the lifecycle calls, AppInit, MFInit with the app
 * id and key the SDK's server knows, a listener that prints every callback, and Login once init
 * succeeds.
 */
public class ExampleGameActivity extends Activity {
    static final String APP_ID = "100001";
    static final String APP_KEY = "7fd2aea96aa910e7";

    private final IMSListener listener = new IMSListener() {
        @Override
        public void onSuccess(int tag, String data) {
            System.out.println("onSuccess tag=" + tag + " data=" + data);
            // Only tag 1 starts Login; every other success is just printed.
            if (tag == 1) {
                MSSdk.getInstance().Login(ExampleGameActivity.this);
            }
        }

        @Override
        public void onFailed(int tag, int code, String message) {
            System.out.println("onFailed tag=" + tag + " code=" + code + " message=" + message);
        }

        @Override
        public void onQuit(int tag, String data) {
            System.out.println("onQuit tag=" + tag + " data=" + data);
        }

        @Override
        public void onPurchasesUpdate(Purchase purchase) {
            System.out.println("onPurchasesUpdate " + purchase.getProducts());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK gets the activity before AppInit and MFInit, and AppInit runs before MFInit.
        MSSdk.getInstance().onCreate(this);
        MSSdk.getInstance().AppInit(this, "USD");
        MSSdk.getInstance().MFInit(this, APP_ID, APP_KEY, listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is paused and destroyed before the framework's own step, the reverse of onCreate
        // and onResume where super goes first.
        MSSdk.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MSSdk.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
