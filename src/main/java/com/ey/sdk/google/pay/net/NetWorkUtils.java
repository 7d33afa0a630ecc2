/*
 * Builds the Retrofit client for the purchase verification server and computes request signatures.
 * createApiService reads baseUrl on every call, so baseUrl must be set before the first request.
 * signature turns a parameter map into a hex HMAC that the server can recompute from the same
 * fields.
 */
package com.ey.sdk.google.pay.net;

import android.os.Handler;
import android.os.Looper;

import com.ey.sdk.google.pay.service.itf.ApiServices;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetWorkUtils {
    // 支付校验服务端地址 (init 的 base_url)
    public static String baseUrl;

    public static ApiServices createApiService() {
        // 回调回到主线程, 与谷歌商店的回调同一线程
        Handler handler = new Handler(Looper.getMainLooper());
        // A new Retrofit instance is built on each call, and Retrofit throws here if baseUrl is
        // null or does not end in '/'.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(handler::post)
                .build()
                .create(ApiServices.class);
    }

    // 参数按 key 排序拼成 k1=v1&k2=v2, 用密钥做 HmacSHA256, 输出小写十六进制
    public static String signature(Map<String, String> params, String secret) throws Exception {
        StringBuilder content = new StringBuilder();
        // The TreeMap copy sorts keys in String order without touching the caller's map, e.g.
        // {token=t, productId=p} becomes productId=p&token=t; an empty map gives empty content,
        // which is still signed.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters; Formatter prints a Byte as unsigned, so -1 becomes ff, and %02x keeps
            // the leading zero, so 10 becomes 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
