/*
 * Declares the callback through which a caller learns whether the billing store connection
 * succeeded.
 */
package com.ey.sdk.google.pay.helper;

import com.android.billingclient.api.BillingClient;

public class GoogleClient {
    // 等待Google商店连接结果的回调
    public interface GoogleClientListener {
        void onConnectFailed();

        void onConnectSuccess(BillingClient client);
    }
}
