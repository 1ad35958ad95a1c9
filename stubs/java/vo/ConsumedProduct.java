// Stand-in for Samsung IAP's record of a consumed item.
package vo;

public class ConsumedProduct {
    private final String sku;

    public ConsumedProduct(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
