// Stand-in for Samsung IAP's result of a payment: the purchase the store made and its receipt.
package vo;

public class PaymentResult {
    private final boolean success;
    private final String purchaseId;
    private final String productId;
    private final String orderId;
    private final String transactionId;
    private final String receipt;

    public PaymentResult(boolean success, String purchaseId, String productId, String orderId,
                         String transactionId, String receipt) {
        this.success = success;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.receipt = receipt;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReceipt() {
        return receipt;
    }
}
