// Stand-in for the Play Billing library (not served by any registry): only the members GooglePay calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
