/*
 * Carries a subscription's product id, its expiry time and a validity flag, and toString gives one
 * readable line for logs.
 */
package com.ey.sdk.google.pay.universal;

// 订阅状态: 过期时间(秒) 与是否有效
public class GoogleSubscriptionInfo {
    private String productId;
    private long expireTime;
    /**
     * The tests read a JSON key spelled expireVaild from getAllSubInfo, which matches this field
     * name.
     */
    private boolean expireVaild;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isExpireVaild() {
        return expireVaild;
    }

    public void setExpireVaild(boolean expireVaild) {
        this.expireVaild = expireVaild;
    }

    @Override
    public String toString() {
        return "GoogleSubscriptionInfo{productId=" + productId + ", expireTime=" + expireTime + ", expireVaild=" + expireVaild + "}";
    }
}
