// Stand-in for Amazon IAP's Receipt: the record of one purchase.
package com.amazon.device.iap.model;

public class Receipt {
    private final String receiptId;

    public Receipt(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
