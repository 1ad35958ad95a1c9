// Stand-in for ONE store IAP's IapResultListener: hears the end of the store's login or update flow.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
