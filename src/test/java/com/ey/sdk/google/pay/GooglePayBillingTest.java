/*
 * Drives GooglePay with payment checking skipped and checks the callbacks it records for product
 * queries, purchases, subscriptions and unfinished purchases. Each test starts from the store the
 * base class fills. Tests clear events after setup when only later callbacks matter, then run the
 * main looper so the store's answers arrive. owned() shows which purchases the store still lists,
 * which tells consumed in-app purchases apart from kept subscriptions.
 */
package com.ey.sdk.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.model.EasyParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The store jobs with isSkipPayCheck: products, in-app and subscription purchases, unfinished purchases. */
public class GooglePayBillingTest extends GooglePayTestBase {

    /**
     * Configures two in-app ids and one subscription id, the same three items the base class adds
     * to the store.
     */
    private GooglePay startSkippingCheck() {
        return start("isSkipPayCheck", "true", "productInapp", "coins,gems", "productSub", "vip");
    }

    @Test
    public void initFetchesProductsAndSubscriptionStatus() {
        GooglePay pay = startSkippingCheck();
        // Init queries subscription status before in-app products; with nothing owned at the
        // start, the subscription answer is false.
        assertEquals(Arrays.asList("query sub false", "query inapp true"), events);
        // Two in-app products plus one subscription give three product details.
        assertEquals(3, pay.productDetailsList.size());
    }

    @Test
    public void queryProductsAnswersWhetherTheProductsWereFound() {
        GooglePay pay = startSkippingCheck();
        events.clear();
        pay.queryProducts();
        idle();
        assertEquals(Collections.singletonList("query inapp true"), events);

        // A configured id that the store does not know makes the in-app query answer false.
        GooglePay unknown = start("isSkipPayCheck", "true", "productInapp", "no_such_product");
        events.clear();
        unknown.queryProducts();
        idle();
        assertEquals(Collections.singletonList("query inapp false"), events);
    }

    @Test
    public void getProductInfoDescribesInAppAndSubscriptionProducts() throws Exception {
        JSONArray products = new JSONArray(startSkippingCheck().getProductInfo());
        assertEquals(3, products.length());
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins", coins.getString("id"));
        assertEquals("$0.99", coins.getString("price"));
        assertEquals("Coins", coins.getString("name"));
        assertEquals("100 coins", coins.getString("des"));
        // type is 1 for an in-app product and 2 for a subscription, as the vip checks below show.
        assertEquals(1, coins.getInt("type"));
        assertEquals("USD", coins.getString("priceCurrencyCode"));

        JSONObject vip = products.getJSONObject(2);
        assertEquals("vip", vip.getString("id"));
        assertEquals(2, vip.getInt("type"));
        // For the subscription, price is the intro offer and originalPrice the regular price, the
        // two prices the base class registered for vip.
        assertEquals("$0.49", vip.getString("price"));
        assertEquals("$4.99", vip.getString("originalPrice"));
        assertEquals("intro", vip.getJSONArray("offerTags").getString(0));
    }

    @Test
    public void payInAppConsumesAndReportsTheOrder() {
        GooglePay pay = startSkippingCheck();
        events.clear();
        // payNextFlow makes the next purchase flow succeed; without it the flow ends as a user
        // cancel, as the next test shows.
        BillingStore.payNextFlow();
        pay.pay(order("gems", "cp-1"));
        idle();
        assertEquals(Collections.singletonList("paySuccess gems cp-1"), events);
        // The in-app purchase is consumed, so the store no longer lists it as owned.
        assertTrue(owned(pay, BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void payThatTheUserCancelsFails() {
        GooglePay pay = startSkippingCheck();
        events.clear();
        pay.pay(order("coins", "cp-2"));
        idle();
        // A cancel reports payFailed with a JSON message carrying code -100 and msg userCanceled.
        assertEquals(Collections.singletonList("payFailed coins {\"code\":\"-100\",\"msg\":\"userCanceled\"}"), events);
    }

    @Test
    public void payFetchesProductDetailsBeforeTheFlow() {
        // Built without start(), so the looper has not run and no product details are loaded; pay
        // has to fetch them before it launches the flow.
        GooglePay pay = new GooglePay();
        pay.setChannelListener(listener);
        pay.init(activity, new EasyParams().put("isSkipPayCheck", "true").put("productInapp", "coins"));
        assertTrue(pay.productDetailsList.isEmpty());
        BillingStore.payNextFlow();
        pay.pay(order("coins", "cp-3"));
        idle();
        // contains rather than equals, because init's own query callbacks also arrive during this
        // idle.
        assertTrue(events.contains("paySuccess coins cp-3"));
    }

    @Test
    public void paySubscriptionRecordsAndReportsIt() throws Exception {
        GooglePay pay = startSkippingCheck();
        events.clear();
        BillingStore.payNextFlow();
        pay.pay(order("vip", "cp-4"));
        idle();
        assertEquals(Collections.singletonList("paySuccess vip cp-4"), events);
        assertTrue(new JSONObject(pay.getAllSubInfo()).getJSONObject("vip").getBoolean("expireVaild"));
        // Unlike an in-app purchase, the subscription is recorded as valid and stays owned.
        assertEquals(1, owned(pay, BillingClient.ProductType.SUBS).size());
    }

    @Test
    public void querySubStatusHandlesOwnedSubscriptionsThenAnswers() {
        GooglePay pay = startSkippingCheck();
        // redeem adds an owned vip purchase without a purchase flow, so there is no cp order id
        // and the report shows null.
        BillingStore.redeem("vip");
        events.clear();
        pay.querySubStatus();
        idle();
        assertEquals(Collections.singletonList("paySuccess vip null"), events);
        idleFor(Duration.ofSeconds(6));
        // The owned purchase is reported at once, but the subscription status answer comes only
        // after six more seconds of looper time.
        assertEquals(Arrays.asList("paySuccess vip null", "query sub true"), events);
    }

    @Test
    public void getAllSubInfoStartsAQueryWhileNothingIsKnown() throws Exception {
        GooglePay pay = startSkippingCheck();
        BillingStore.redeem("vip");
        // Nothing is known yet, so the first call returns an empty string and starts a query whose
        // result is read after idling.
        assertEquals("", pay.getAllSubInfo());
        idle();
        JSONObject vip = new JSONObject(pay.getAllSubInfo()).getJSONObject("vip");
        assertEquals("vip", vip.getString("productId"));
        assertTrue(vip.getBoolean("expireVaild"));
    }

    @Test
    public void unfinishedPurchasesAreHandledAfterInitAndOnResume() {
        // Redeemed before start, so the purchase already exists when init runs.
        BillingStore.redeem("coins");
        GooglePay pay = startSkippingCheck();
        events.clear();
        pay.onResume();
        idle();
        // The first onResume reports nothing right away; the unfinished coins purchase is handled
        // only after twenty seconds of looper time.
        assertTrue(events.isEmpty());
        idleFor(Duration.ofSeconds(20));
        assertEquals(Collections.singletonList("paySuccess coins null"), events);

        BillingStore.redeem("gems");
        pay.onResume();
        idle();
        // A later onResume handles the newly redeemed gems purchase within a single idle, and both
        // purchases end consumed.
        assertEquals(Arrays.asList("paySuccess coins null", "paySuccess gems null"), events);
        assertTrue(owned(pay, BillingClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void aTokenAlreadyReportedIsNotReportedAgain() {
        GooglePay pay = startSkippingCheck();
        Purchase purchase = BillingStore.redeem("coins");
        events.clear();
        pay.handlePurchase(purchase);
        // Handling the same purchase token twice yields a single report.
        pay.handlePurchase(purchase);
        idle();
        assertEquals(Collections.singletonList("paySuccess coins null"), events);
    }
}
