// Stand-in for Samsung IAP's record of an item the account owns (bought and not yet consumed).
package vo;

public class OwnedProduct {
    private final String sku;
    private final boolean purchased;
    private final String purchaseId;
    private final String orderId;
    private final String receipt;

    public OwnedProduct(String sku, boolean purchased, String purchaseId, String orderId, String receipt) {
        this.sku = sku;
        this.purchased = purchased;
        this.purchaseId = purchaseId;
        this.orderId = orderId;
        this.receipt = receipt;
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return sku;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "OwnedProduct{sku='" + sku + "', purchaseId='" + purchaseId + "', orderId='" + orderId + "'}";
    }
}
