/*
 * Bare, untitled activity that starts a ONE store purchase for the product named in its intent
 * extras, caches the matching order and closes itself when the purchase succeeds or fails. It
 * reads the extras "sku", "extraData", "extInfo" and "price", registers itself as the billing
 * callback and passes extraData as the developer payload, which also becomes the cached order id.
 */
package com.syrelia.sdk.onestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import model.OrderCache;

import sdk.api.SdkConfig;

import util.Logger;

public class OneStorePay extends Activity implements OneStoreBilling.PurchaseCallback {
  private String sku = "";
  private String extraData = "";
  private OneStoreBilling billing;

  /**
   * Closes the screen on success and on error alike; a consume result changes nothing.
   */
  @Override public void onPurchaseSuccess(String s) {
    finish();
  }

  @Override public void onPurchaseError(String errMsg) {
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 标题
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    final LinearLayout container = new LinearLayout(this);
    container.setGravity(Gravity.LEFT | Gravity.BOTTOM);
    container.setBackgroundDrawable(null);
    container.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so taps on the empty layout do nothing.
        return true;
      }
    });
    setContentView(container);

    sku = getIntent().getStringExtra("sku");
    extraData = getIntent().getStringExtra("extraData");
    String extInfo = getIntent().getStringExtra("extInfo");
    String price = getIntent().getStringExtra("price");
    // May return an existing instance still tied to an earlier activity.
    billing = OneStoreBilling.getInstance(this);
    billing.setCallback(this);
    billing.launchPurchase(sku, extraData);

    // notifyPurchase reads this cached order when the purchase comes back, to check the user and
    // take the price. Without it, a new entry is built from the purchase payload and the current
    // SdkConfig.productPrice.
    OneStoreBilling.getInstance(this).saveOrder(sku,
        new OrderCache.OrderCacheBuilder().setProductId(sku)
            .setOrderId(extraData)
            .setExtInfo(extInfo)
            .setChannel("OneStore")
            .setUuid(SdkConfig.uuid)
            .setPrice(price)
            .build());
    Logger.d("OneStorePay",
        "WriteOrderInfo:" + OneStoreBilling.getInstance(this).getOrder(sku));
  }

  @Override public void onConsumeSuccess(PurchaseData purchaseData, IapResult consumeResult) {

  }
}
