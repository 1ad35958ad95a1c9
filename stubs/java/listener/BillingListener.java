// Stand-in for Samsung IAP's listener of an owned-products query.
package listener;

import java.util.ArrayList;

import vo.BillingResult;
import vo.OwnedProduct;

public interface BillingListener {
    void onOwnedProducts(BillingResult billingResult, ArrayList<OwnedProduct> ownedProducts);
}
