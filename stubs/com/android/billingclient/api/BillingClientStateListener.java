// Stand-in for the Play Billing library (not served by any registry): only the members GooglePay calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
