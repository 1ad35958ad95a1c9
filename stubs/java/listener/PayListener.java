// Stand-in for Samsung IAP's listener of a payment.
package listener;

import vo.BillingResult;
import vo.PaymentResult;

public interface PayListener {
    void onPayment(BillingResult billingResult, PaymentResult paymentResult);
}
