// Stand-in for ONE store IAP's PurchasesListener: hears the owned purchases a query found.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchaseDataList);
}
