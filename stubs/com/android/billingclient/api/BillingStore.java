// Stand-in for the Play Store behind the Play Billing library (not served by any registry).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The store that BillingClient talks to: a catalog of products, and the purchases made on this device,
 * by token. Tests and the example fill the catalog. It answers unpaid: a billing flow ends in
 * USER_CANCELED unless a test has called payNextFlow().
 */
public final class BillingStore {
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Long> subscriptionPeriods = new HashMap<>();
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();
    private static boolean payNextFlow = false;

    private BillingStore() {
    }

    public static synchronized void reset() {
        catalog.clear();
        subscriptionPeriods.clear();
        purchases.clear();
        owned.clear();
        payNextFlow = false;
    }

    public static synchronized void addInAppProduct(String id, String name, String description, String price, String currency) {
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(new ProductDetails.PricingPhase(price, currency));
        catalog.put(id, new ProductDetails(id, BillingClient.ProductType.INAPP, name, description, offer, null));
    }

    /** One offer whose pricing phases have the given prices in order (an introductory one, then the regular one). */
    public static synchronized void addSubscription(String id, String name, String description, long periodMillis,
                                                    List<String> offerTags, String currency, String... phasePrices) {
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        for (String price : phasePrices) {
            phases.add(new ProductDetails.PricingPhase(price, currency));
        }
        // The offer token is the readable id plus "-offer", not an opaque token as the Play Store
        // issues.
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                id + "-offer", offerTags, new ProductDetails.PricingPhases(phases));
        catalog.put(id, new ProductDetails(id, BillingClient.ProductType.SUBS, name, description, null, Collections.singletonList(offer)));
        subscriptionPeriods.put(id, periodMillis);
    }

    /** Only a test calls this: the next billing flow is paid. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    public static synchronized Purchase findPurchase(String purchaseToken) {
        JSONObject json = purchases.get(purchaseToken);
        return json == null ? null : purchase(json);
    }

    public static synchronized boolean isConsumed(String purchaseToken) {
        return purchases.containsKey(purchaseToken) && !owned.contains(purchaseToken);
    }

    public static synchronized long subscriptionPeriod(String productId) {
        return subscriptionPeriods.getOrDefault(productId, 0L);
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                result.add(details);
            }
        }
        return result;
    }

    /** Only a test calls this: a purchase made outside the app (a redeemed promo code), owned and not yet consumed. */
    public static synchronized Purchase redeem(String productId) {
        return addPurchase(productId, null, null);
    }

    /** The end of a billing flow: a new purchase when paid, else null. */
    static synchronized Purchase completeFlow(BillingFlowParams params) {
        // A flow ends unpaid unless payNextFlow() was called, and each paid flow uses up that
        // flag, so two paid flows need two calls. With the Play Store, the user decides whether a
        // flow is paid.
        if (!payNextFlow) {
            return null;
        }
        payNextFlow = false;
        return addPurchase(params.productDetailsParamsList.get(0).productDetails.getProductId(),
                params.obfuscatedAccountId, params.obfuscatedProfileId);
    }

    /**
     * Purchases here are always PURCHASED and unsigned, since Purchase gets an empty signature;
     * none of the pending states or signatures the Play Store gives appear.
     */
    private static Purchase addPurchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject()
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", token)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId);
            purchases.put(token, json);
            owned.add(token);
            return purchase(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken);
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        JSONObject json = purchases.get(purchaseToken);
        if (json == null) {
            return false;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Subscriptions stay owned whatever their period, whereas the Play Store lists only active
     * subscriptions in a purchase query.
     */
    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (String token : owned) {
            Purchase purchase = purchase(purchases.get(token));
            ProductDetails details = catalog.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    private static Purchase purchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
