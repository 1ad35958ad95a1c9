// Stand-in for ONE store IAP's PurchaseClientStateListener: hears the end of a connection attempt.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
