// Stand-in for Amazon IAP's ProductDataResponse: the answer to PurchasingService.getProductData.
package com.amazon.device.iap.model;

import java.util.Set;

/**
 * Unlike Amazon's class, this stub has no request status.
 */
public class ProductDataResponse {
    private final Set<String> availableSkus;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(Set<String> availableSkus, Set<String> unavailableSkus) {
        this.availableSkus = availableSkus;
        this.unavailableSkus = unavailableSkus;
    }

    public Set<String> getAvailableSkus() {
        return availableSkus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
