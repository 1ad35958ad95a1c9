// Stand-in for Samsung IAP's listener of a consume.
package listener;

import java.util.ArrayList;

import vo.BillingResult;
import vo.ConsumedProduct;

public interface PaymentListener {
    void onConsumed(BillingResult billingResult, ArrayList<ConsumedProduct> consumedProducts);
}
