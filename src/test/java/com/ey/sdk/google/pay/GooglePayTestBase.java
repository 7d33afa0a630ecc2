/*
 * Shared setup for the GooglePay tests. Before each test it builds a Robolectric Activity, resets
 * the BillingStore and fills it with coins, gems and the vip subscription, and it provides a
 * listener that turns every callback into one line in events. start builds and inits a GooglePay,
 * then idles the main looper so the connection answers. idle, idleFor and await advance that
 * looper, and owned asks the plug-in's billing client which purchases are still listed. Tests
 * compare events as ordered lists, so the order of callbacks matters.
 */
package com.ey.sdk.google.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** GooglePay as the host drives it, with a listener that records each callback as one line. */
@RunWith(RobolectricTestRunner.class)
public abstract class GooglePayTestBase {
    /**
     * JUnit makes a new instance per test, so the list starts empty; tests clear it after start
     * when init's callbacks should not count.
     */
    protected final List<String> events = new ArrayList<>();
    protected final IChannelListener listener = new IChannelListener() {
        @Override
        public void onLoginResult(UserInfo userInfo) {
            events.add("login " + userInfo);
        }

        @Override
        public void onPaySuccess(EasyOrder order) {
            // The cp order id is null for purchases that pay did not start, giving lines such as
            // "paySuccess coins null".
            events.add("paySuccess " + order.getProductID() + " " + order.getCpOrderID());
        }

        @Override
        public void onPayFailed(EasyOrder order, String msg) {
            events.add("payFailed " + order.getProductID() + " " + msg);
        }

        @Override
        public void onQueryResult(String type, boolean result) {
            events.add("query " + type + " " + result);
        }

        @Override
        public void onSnapshotLoaded(String snapshot) {
            events.add("snapshot " + snapshot);
        }
    };
    protected Activity activity;

    @Before
    public void fillStore() {
        // Reset first so purchases redeemed in one test are not still owned in the next.
        BillingStore.reset();
        BillingStore.addInAppProduct("coins", "Coins", "100 coins", "$0.99", "USD");
        BillingStore.addInAppProduct("gems", "Gems", "10 gems", "$1.99", "USD");
        BillingStore.addSubscription("vip", "VIP", "Monthly VIP", Duration.ofDays(30).toMillis(),
                Arrays.asList("intro"), "USD", "$0.49", "$4.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new GooglePay, inited with the key/value pairs given, once the billing service answered. */
    protected GooglePay start(String... settings) {
        EasyParams params = new EasyParams();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            params.put(settings[i], settings[i + 1]);
        }
        GooglePay pay = new GooglePay();
        // The listener is set before init so callbacks raised during init are recorded.
        pay.setChannelListener(listener);
        pay.init(activity, params);
        // idle runs only tasks already due, so tests that wait for delayed work use idleFor.
        idle();
        return pay;
    }

    protected static EasyOrder order(String productId, String cpOrderId) {
        EasyOrder order = new EasyOrder();
        order.setProductID(productId);
        order.setCpOrderID(cpOrderId);
        return order;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until `done` holds; the verification server answers on its own thread. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most ten seconds, idling and sleeping 20 ms per round; the final assert makes a
        // timeout fail with the events seen so far.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("callbacks so far: " + events, done.getAsBoolean());
    }

    protected static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /** The purchases of a type that the store still lists as owned (not consumed). */
    protected static List<Purchase> owned(GooglePay pay, String type) {
        List<Purchase> owned = new ArrayList<>();
        // The answer arrives through the main looper, so the list is filled only after the idle
        // below.
        pay.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, purchases) -> owned.addAll(purchases));
        idle();
        return owned;
    }
}
