// Stand-in for ONE store IAP's PurchaseFlowParams: the product a purchase flow buys and the payload it carries.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    final String developerPayload;
    final String productType;
    final String productId;

    private PurchaseFlowParams(String developerPayload, String productType, String productId) {
        this.developerPayload = developerPayload;
        this.productType = productType;
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * ONE store IAP's builder also takes a product name and other options, absent here.
     */
    public static class Builder {
        private String developerPayload;
        private String productType;
        private String productId;

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(developerPayload, productType, productId);
        }
    }
}
