/*
 * Drives GooglePay purchases end to end against a local VerificationServer and the BillingStore
 * catalog, and checks the events the plug-in reports. Each test starts a server with a signing
 * secret and starts GooglePay with base_url pointed at it. Most tests then call
 * BillingStore.payNextFlow() so the next billing flow is paid. They call pay() or handlePurchase()
 * and wait with await() until an event arrives. Results are read from the events list, the store's
 * own purchase records, the getAllSubInfo() JSON, and the Robolectric shadows for logs and toasts.
 */
package com.ey.sdk.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import verification.VerificationServer;

/** Purchases verified by the server at base_url. */
public class GooglePayVerificationTest extends GooglePayTestBase {
    private VerificationServer server;

    @Before
    public void startServer() throws Exception {
        // vip_expired is added with a period of 0 ms; it is the catalog entry that
        // expiredSubscriptionFails buys and expects the server to reject.
        BillingStore.addSubscription("vip_expired", "VIP", "Lapsed VIP", 0, Collections.emptyList(), "USD", "$4.99");
        server = VerificationServer.start("YOUR_SIGN_SECRET");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Configures GooglePay with base_url, the in-app product coins and the subscriptions vip and
     * vip_expired. It then clears events, so tests assert only what they trigger themselves.
     */
    private GooglePay startVerifying(String baseUrl) {
        GooglePay pay = start("base_url", baseUrl, "productInapp", "coins", "productSub", "vip,vip_expired");
        events.clear();
        return pay;
    }

    /**
     * Expected event text for a failed purchase, with code -200. For example, failure("coins",
     * "Not Found") gives payFailed coins {"code":"-200","msg":"Not Found"}.
     */
    private static String failure(String productId, String msg) {
        return "payFailed " + productId + " {\"code\":\"-200\",\"msg\":\"" + msg + "\"}";
    }

    @Test
    public void verifiedInAppPurchaseIsConsumedAndReportedOnce() throws Exception {
        GooglePay pay = startVerifying(server.baseUrl());
        BillingStore.payNextFlow();
        pay.pay(order("coins", "cp-1"));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("paySuccess coins cp-1"), events);
        // A verified in-app purchase is consumed, so the store no longer lists it as owned.
        assertTrue(owned(pay, BillingClient.ProductType.INAPP).isEmpty());

        // redeem() makes a purchase outside any flow, with no account identifiers. Handling it
        // twice must report it only once, because the second call is recognised by its token.
        Purchase redeemed = BillingStore.redeem("coins");
        pay.handlePurchase(redeemed);
        pay.handlePurchase(redeemed);
        await(() -> logged("handleINAPPPurchase existPurchasedToken is true"));
        assertEquals(Arrays.asList("paySuccess coins cp-1", "paySuccess coins null"), events);
        assertTrue(BillingStore.findPurchase(redeemed.getPurchaseToken()).isAcknowledged());
    }

    @Test
    public void verifiedSubscriptionIsRecordedAndReported() throws Exception {
        GooglePay pay = startVerifying(server.baseUrl());
        BillingStore.payNextFlow();
        long now = System.currentTimeMillis();
        pay.pay(order("vip", "cp-2"));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("paySuccess vip cp-2"), events);
        JSONObject vip = new JSONObject(pay.getAllSubInfo()).getJSONObject("vip");
        assertTrue(vip.getBoolean("expireVaild"));
        // expireTime is in seconds: the payment time plus 30 days, within 5 s. For example, now =
        // 1,700,000,000,000 ms gives (1,700,000,000,000 + 2,592,000,000) / 1000 = 1,702,592,000.
        assertEquals((now + Duration.ofDays(30).toMillis()) / 1000.0, vip.getLong("expireTime"), 5);
    }

    @Test
    public void expiredSubscriptionFails() throws Exception {
        GooglePay pay = startVerifying(server.baseUrl());
        BillingStore.payNextFlow();
        pay.pay(order("vip_expired", "cp-3"));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList(failure("vip_expired", "Subscription invalid")), events);
        assertFalse(new JSONObject(pay.getAllSubInfo()).getJSONObject("vip_expired").getBoolean("expireVaild"));
    }

    @Test
    public void tokenUnknownToTheServerFails() throws Exception {
        GooglePay pay = startVerifying(server.baseUrl());
        // A purchase the store never issued, with an empty signature and no flow behind it; the
        // server must answer Not Found for its token.
        pay.handlePurchase(new Purchase("{\"productIds\":[\"coins\"],\"purchaseToken\":\"forged\",\"purchaseState\":1}", ""));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList(failure("coins", "Not Found")), events);
    }

    @Test
    public void unreachableServerFailsAfterRetries() throws Exception {
        String baseUrl = server.baseUrl();
        // Stopped before GooglePay starts, so every verification request fails.
        server.stop();
        GooglePay pay = startVerifying(baseUrl);
        BillingStore.payNextFlow();
        pay.pay(order("coins", "cp-4"));
        await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList(failure("coins", "Request for server verification failed, please check the network")), events);
        // Each of the three attempts logs one onFailure line, so a count of exactly three shows
        // the retries ran out before payFailed was reported.
        assertEquals(3, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("getInAppPurchases onFailure=")).count());
        // The unverified purchase is not consumed and stays owned.
        assertEquals(1, owned(pay, BillingClient.ProductType.INAPP).size());
    }

    @Test
    public void emptyBaseUrlShowsToastAndStartsNoFlow() {
        // With an empty base_url, pay() only shows a toast. No payNextFlow() is set up, and idle()
        // is used instead of await() because no event is expected.
        GooglePay pay = startVerifying("");
        pay.pay(order("coins", "cp-5"));
        idle();
        assertEquals("The payment verification address is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }
}
