// Stand-in for Amazon IAP's PurchaseUpdatesResponse: the answer to PurchasingService.getPurchaseUpdates.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(List<Receipt> receipts) {
        this.receipts = receipts;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
