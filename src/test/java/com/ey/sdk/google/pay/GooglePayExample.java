/*
 * Runs every GooglePay job once against a local verification server and a BillingStore holding two
 * in-app products and a subscription, printing each callback and result so the whole flow can be
 * read from the output. It plays the host's role: it builds an Activity, registers a listener that
 * prints, calls onCreate and then init with the server's base_url. After each call it advances the
 * main looper so the answers from the store, the server and Play Games are delivered. Payment
 * checking is not skipped here, but no flow is set to succeed, so both purchases end unpaid.
 */
package com.ey.sdk.google.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import verification.VerificationServer;

/**
 * The start: does the host's part (an Activity, the plug-in's listener and settings, the lifecycle) and
 * calls each job once, printing what comes back. Nothing is set to paid, so its purchases end unpaid.
 * Run with: mvn -q test -Dtest=GooglePayExample
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayExample {
    private Activity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server answers on its own thread; its baseUrl is passed to init below.
        VerificationServer server = VerificationServer.start("YOUR_SIGN_SECRET");
        BillingStore.addInAppProduct("coins", "Coins", "100 coins", "$0.99", "USD");
        BillingStore.addInAppProduct("gems", "Gems", "10 gems", "$1.99", "USD");
        // Thirty days in milliseconds is the period, the list holds the offer tag, and the last
        // two strings are the intro and regular prices.
        BillingStore.addSubscription("vip", "VIP", "Monthly VIP", Duration.ofDays(30).toMillis(),
                Arrays.asList("intro"), "USD", "$0.49", "$4.99");

        GooglePay pay = new GooglePay();
        pay.setChannelListener(new IChannelListener() {
            @Override
            public void onLoginResult(UserInfo userInfo) {
                print("onLoginResult " + userInfo);
            }

            @Override
            public void onPaySuccess(EasyOrder order) {
                print("onPaySuccess " + order);
            }

            @Override
            public void onPayFailed(EasyOrder order, String msg) {
                print("onPayFailed " + order + " " + msg);
            }

            @Override
            public void onQueryResult(String type, boolean result) {
                print("onQueryResult " + type + " " + result);
            }

            @Override
            public void onSnapshotLoaded(String snapshot) {
                print("onSnapshotLoaded " + snapshot);
            }
        });
        // onCreate comes before init, in the order of an Activity's lifecycle.
        pay.onCreate(activity);
        print("init (base_url " + server.baseUrl() + ")");
        // save_game turns on saved games, and auto_data loads the save right after login.
        pay.init(activity, new EasyParams().put("base_url", server.baseUrl()).put("productInapp", "coins,gems")
                .put("productSub", "vip").put("save_game", "true").put("auto_data", "true"));
        // Duration.ZERO runs only tasks that are already due, so delayed work waits for the longer
        // idles further down.
        idle(Duration.ZERO);

        print("queryProducts");
        pay.queryProducts();
        idle(Duration.ZERO);
        print("getProductInfo = " + pay.getProductInfo());

        print("pay coins");
        // With no payNextFlow, each flow ends as a user cancel, so both orders report onPayFailed.
        pay.pay(order("coins"));
        idle(Duration.ZERO);
        print("pay vip");
        pay.pay(order("vip"));
        idle(Duration.ZERO);

        print("querySubStatus");
        pay.querySubStatus();
        // Six seconds lets the delayed subscription status answer arrive before getAllSubInfo is
        // read.
        idle(Duration.ofSeconds(6));
        print("getAllSubInfo = \"" + pay.getAllSubInfo() + "\"");

        print("onResume, and 20 s later the unfinished purchases are queried");
        pay.onResume();
        // The unfinished-purchase query after onResume needs twenty seconds of looper time to run.
        idle(Duration.ofSeconds(20));

        print("saveSnapshot before login");
        // Before login the save does not go through; the latest toast is printed to show the
        // sign-in request.
        pay.saveSnapshot("level=1");
        print("toast: " + ShadowToast.getTextOfLatestToast());

        print("login");
        pay.login();
        idle(Duration.ZERO);
        print("saveSnapshot level=3, then loadSnapshot");
        pay.saveSnapshot("level=3");
        idle(Duration.ZERO);
        pay.loadSnapshot();
        idle(Duration.ZERO);
        print("showSnapshot");
        pay.showSnapshot();
        idle(Duration.ZERO);
        // The picker that showSnapshot started is read from the shadow activity; passing null
        // data, as when the player closes it, loads nothing.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        print("started " + picker.intent + " requestCode=" + picker.requestCode + "; the player closes it");
        pay.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);

        print("shareText");
        pay.shareText("Come play");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent, and the printed EXTRA_TEXT is the store text it
        // carries.
        print("started " + chooser + " with " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

        print("showReviewAlert");
        pay.showReviewAlert();
        // The review flow answers off the main thread, so the loop idles and sleeps until a
        // showReviewAlert log that does not end in "try" appears, giving up after 100 rounds of
        // about 20 ms.
        for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("showReviewAlert")
                && !log.msg.endsWith("try")); i++) {
            idle(Duration.ZERO);
            Thread.sleep(20);
        }
        ShadowLog.getLogs().stream().filter(log -> log.msg.contains("showReviewAlert")).forEach(log -> print("log: " + log.msg));

        print("skipSub");
        pay.skipSub();
        printStarted();
        print("startAppStore \"\" and \"com.other.game\"");
        // An empty package name opens this app's own store page.
        pay.startAppStore("");
        printStarted();
        pay.startAppStore("com.other.game");
        printStarted();
        server.stop();
    }

    /**
     * Prints the action, the data URI and the target package of the next activity started on the
     * shadow activity.
     */
    private void printStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        print("started " + intent.getAction() + " " + intent.getDataString() + " package=" + intent.getPackage());
    }

    private static EasyOrder order(String productId) {
        EasyOrder order = new EasyOrder();
        order.setProductID(productId);
        order.setCpOrderID("order-" + productId);
        return order;
    }

    /**
     * idleFor advances the looper clock by the given time and runs the tasks that fall due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
