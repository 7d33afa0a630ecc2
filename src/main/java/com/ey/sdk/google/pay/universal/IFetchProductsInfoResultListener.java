/*
 * Callback that reports whether fetching product information succeeded.
 */
package com.ey.sdk.google.pay.universal;

public interface IFetchProductsInfoResultListener {
    void onFetchProductsInfoResult(boolean result);
}
