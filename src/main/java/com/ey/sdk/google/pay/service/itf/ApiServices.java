package com.ey.sdk.google.pay.service.itf;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

// 支付校验服务端接口, 返回 {"code":"200","data":{...}}
public interface ApiServices {
    // 参数: packageName, productId, token, timestamp, signature
    @FormUrlEncoded
    @POST("getInAppPurchases")
    Call<Map<String, Object>> getInAppPurchases(@FieldMap Map<String, String> params);

    // 参数: packageName, subscriptionId, token, timestamp, signature
    @FormUrlEncoded
    @POST("getSubscription")
    Call<Map<String, Object>> getSubscription(@FieldMap Map<String, String> params);
}
