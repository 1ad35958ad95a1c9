// Stand-in for ONE store IAP's ProductDetail: a product the store sells.
package com.gaa.sdk.iap;

public class ProductDetail {
    private final String productId;

    ProductDetail(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetail{productId='" + productId + "'}";
    }
}
