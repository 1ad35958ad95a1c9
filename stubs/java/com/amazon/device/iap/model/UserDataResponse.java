// Stand-in for Amazon IAP's UserDataResponse: the answer to PurchasingService.getUserData.
package com.amazon.device.iap.model;

public class UserDataResponse {
    private final UserData userData;

    public UserDataResponse(UserData userData) {
        this.userData = userData;
    }

    public UserData getUserData() {
        return userData;
    }
}
