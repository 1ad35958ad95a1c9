/*
 * Hosts one purchase on a full-screen layout that swallows every touch. It reads the product id
 * from the launching intent, registers itself as the billing callback and starts the purchase.
 * Purchases, verification success and errors are forwarded to the SDK listener, and the activity
 * finishes on an error or once a consume succeeds.
 */
package com.syrelia.sdk.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.billingclient.api.Purchase;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import java.util.List;

public class GPBridgeActivity extends Activity implements BillingManager.BillingCallback {
    /**
     * sku is the product id passed to startPurchase; both values come from intent extras.
     */
    private String sku,extraData;
    @Override
    public void finish() {
        super.finish();
        MSSdk.getInstance().hideNav(MSSdk.mContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        linearLayout.setBackgroundDrawable(null);
        // Returning true consumes every touch on the layout.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setContentView(linearLayout);
        super.onCreate(savedInstanceState);
        sku = getIntent().getStringExtra("sku");
        extraData = getIntent().getStringExtra("extraData");

        // getInstance creates the manager with this activity only on first use; otherwise the
        // manager keeps the activity it was first given.
        if (BillingManager.getInstance(this) != null) {
            BillingManager.getInstance(this)
                    .setCallback(this)
                    .startPurchase(sku);
        }
    }

    @Override
    public void onError(int code,String message) {
        MSSdk.mfContext.listener.onFailed(IMSListener.PAY, code, message);
        finish();
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            MSSdk.mfContext.listener.onPurchasesUpdate(purchase);
        }
    }

    @Override
    public void onConsumeFinished(String token, int result,String productId) {
        finish();
    }

    @Override
    public void onVerifySuccess(String m) {
        MSSdk.mfContext.listener.onSuccess(IMSListener.PAY, m);
    }
}
