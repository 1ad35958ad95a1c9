// Stand-in for ONE store IAP's ProductDetailsParams: the product ids and type a query asks for.
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsParams {
    final String productType;
    final List<String> productIdList;

    private ProductDetailsParams(String productType, List<String> productIdList) {
        this.productType = productType;
        this.productIdList = productIdList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;
        private final List<String> productIdList = new ArrayList<>();

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList.clear();
            this.productIdList.addAll(productIdList);
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(productType, new ArrayList<>(productIdList));
        }
    }
}
