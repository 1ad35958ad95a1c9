/*
 * Runs one Samsung in-app purchase inside a title-less activity whose full-screen layout consumes
 * every touch. onCreate reads the sku, extraData, extInfo and price extras and stores them as an
 * OrderCache keyed by the sku through SamSungPayManager. It then hands the purchase to that
 * manager, with this activity as the PayCallback, so onSuccess and onFailed report to MSSdk's
 * listener and close the activity. The class also implements the billing listeners itself:
 * onOwnedProducts, onPayment and onConsumed drive verifyPurchase and pay() through its own
 * PayHelper. ownedProductFound links a matching owned product to a fresh purchase once that
 * product has been consumed.
 */
package com.syrelia.sdk.samsung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import analytics.Analytics;

import iap.PayHelper;

import listener.BillingListener;
import listener.PayListener;
import listener.PaymentListener;

import vo.BillingResult;
import vo.ConsumedProduct;
import vo.OwnedProduct;
import vo.PaymentResult;

import java.util.ArrayList;

import model.OrderCache;

import response.ResponseCallback;

import sdk.api.SdkConfig;

import purchase.PurchaseApi;

import util.Logger;

public class SamSungPayActivity extends Activity implements
        PayListener, PaymentListener, BillingListener, SamSungPayManager.PayCallback {

    private static final String TAG = "SamSungPayActivity";

    /**
     * These defaults are replaced in onCreate, and getStringExtra returns null for a missing
     * extra, so each of these can end up null.
     */
    private String productSku = "";
    private String extraData = "";
	private String extInfo = "";
    private String price = "0.00";

    private PayHelper payHelper;
    /**
     * Set when onOwnedProducts finds this sku already purchased; onConsumed then buys again and
     * clears it.
     */
    private boolean ownedProductFound = false;

    /**
     * Reports a PAY failure to the global listener, logs the message with the code appended (for
     * example "SamSungGetOwnedProductsError" and 3 give "SamSungGetOwnedProductsError3"), and
     * closes the activity.
     */
    private void handleError(int code, String message) {
        MSSdk.mfContext.listener.onFailed(IMSListener.PAY, code, message);
        Logger.e(TAG, message + code);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        mLinearLayout.setBackgroundDrawable(null);
        // Returning true consumes every touch on the layout, so taps on it have no effect.
        mLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setContentView(mLinearLayout);
        Intent intent = getIntent();
        productSku = intent.getStringExtra("sku");
        extraData = intent.getStringExtra("extraData");
		extInfo = intent.getStringExtra("extInfo");
        price = intent.getStringExtra("price");

        // The order is cached before payment starts so the manager's verifyAndSaveOrder can find
        // it by sku, compare the uuid and take the price.
        SamSungPayManager.getInstance(this).saveOrder(productSku,
                new OrderCache.OrderCacheBuilder()
                        .setProductId(productSku)
                        .setOrderId(extraData)
						.setExtInfo(extInfo)
                        .setChannel("SamSung")
                        .setUuid(SdkConfig.uuid)
                        .setPrice(price).build());

        Logger.i(TAG, SamSungPayManager.getInstance(this).getOrder(productSku).toString());

        // startPayment stores this activity as the manager's callback, so the manager's success
        // and failure notices come back through onSuccess and onFailed here.
        SamSungPayManager.getInstance(this).startPayment(productSku, extraData, this);

    }

    /**
     * Called by the manager after server verification; reports a fixed "success" to the listener
     * and closes.
     */
    @Override
    public void onSuccess(String s) {
        MSSdk.mfContext.listener.onSuccess(IMSListener.PAY, "success");
        finish();
    }

    /**
     * The PayHelper is fetched on first use and kept; the purchase results come back to this
     * activity's onPayment.
     */
    private void pay() {
        if (payHelper == null)
            payHelper = PayHelper.getInstance(this);

        payHelper.purchase(productSku, extraData, true, this);
    }

    /**
     * Billing code 0 means the query worked. Each owned product with this sku that is purchased is
     * verified, so two matches mean two verifications; with no match or a null list a new purchase
     * starts. Any other code ends with handleError.
     */
    @Override
    public void onOwnedProducts(BillingResult billingResult,
                                ArrayList<OwnedProduct> ownedProducts) {
        if (billingResult.getCode() == 0) {
            if (ownedProducts != null) {
                Logger.i(TAG, ownedProducts.toString());
                for (OwnedProduct ownedProduct : ownedProducts) {
                    if (ownedProduct.getSku().equals(productSku)
                            && ownedProduct.isPurchased()) {
                        ownedProductFound = true;
                        verifyPurchase(ownedProduct.getPurchaseId(),ownedProduct.getProductId());
                    }
                }
                if (!ownedProductFound)
                    pay();
            } else {
                pay();
            }
        } else {
            handleError(billingResult.getCode(), "SamSungGetOwnedProductsError");
        }
    }

    /**
     * A null billingResult is ignored. Code 0 with a successful payment goes to verification; code
     * 0 with no payment result only logs. Any other code is reported through handleError with the
     * billing message.
     */
    @Override
    public void onPayment(BillingResult billingResult, PaymentResult paymentResult) {
        if (billingResult != null) {
            if (billingResult.getCode() == 0) {
                if (paymentResult != null) {
                    if (paymentResult.isSuccess()) {
                        verifyPurchase(paymentResult.getPurchaseId(),paymentResult.getProductId());
                    }
                } else {
                    Logger.e(TAG, "onPayment > ErrorCode [" + billingResult.getCode() + "]");
                    String errorString = billingResult.getMessage();
                    if (errorString != null) {
                        Logger.e(TAG, "onPayment > ErrorString[" + errorString + "]");
                    }
                }
            } else {
                handleError(billingResult.getCode(), billingResult.getMessage());
            }
        }
    }

    /**
     * Only the exact server message "ok" counts as verified; any other message ends with
     * handleError(-1, ...). The Object overload of onSuccess does nothing.
     */
    private void verifyPurchase(final String purchaseId,final String productId) {
        PurchaseApi.verify(purchaseId, productId, new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onSuccess(String message) {
                if (message.equals("ok")) {
                    // SdkConfig.productPrice is read as the price. A value of 0 skips the
                    // analytics purchase event but still reports success.
                    double price = Double.valueOf(SdkConfig.productPrice);
                    if(price != 0){
                        Analytics.getInstance().logPurchase(productId,price);
                    }
                    MSSdk.mfContext.listener.onSuccess(IMSListener.PAY, "success");
                    // Consumption reports to this activity's onConsumed, which decides whether to
                    // buy again or finish.
                    payHelper.consume(purchaseId, SamSungPayActivity.this);
                } else {
                    handleError(-1, "SamSungVerifyPurchaseFailed");
                }
            }
        });
    }

    /**
     * A non-zero code fails the flow. After consuming a product found among the owned ones, a new
     * purchase starts and the flag is reset; otherwise the activity closes.
     */
    @Override
    public void onConsumed(BillingResult billingResult,
                           ArrayList<ConsumedProduct> consumedProducts) {
        if (billingResult.getCode() != 0) {
            handleError(billingResult.getCode(), "SamSungConsumePurchasedFailed");
        } else {
            if (ownedProductFound) {
                pay();
                ownedProductFound = false;
            } else {
                finish();
            }
        }
    }

    /**
     * PayCallback failure from the manager: forwards the code and message, logs them and closes.
     */
    @Override
    public void onFailed(int error_type, String error_msg) {
        MSSdk.mfContext.listener.onFailed(IMSListener.PAY, error_type, error_msg);
        Logger.e(TAG, error_type + error_msg);
        finish();
    }
}
