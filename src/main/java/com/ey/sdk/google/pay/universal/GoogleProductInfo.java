/*
 * Holds one configured product, its id and its type string, behind plain accessors that do no
 * checks.
 */
package com.ey.sdk.google.pay.universal;

// 开发者配置的商品: 商品id 与类型 (inapp / subs)
public class GoogleProductInfo {
    private String productId;
    private String productType;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
