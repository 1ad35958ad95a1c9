// Stand-in for ONE store IAP's ConsumeListener: hears the outcome of a consume.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
