/*
 * Checks the jobs that open Play Store pages or the share sheet by reading the intents GooglePay
 * starts on the Robolectric activity, and checks that the review flow runs to its end.
 */
package com.ey.sdk.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** shareText, showReviewAlert, skipSub and startAppStore. */
public class GooglePayStoreLinksTest extends GooglePayTestBase {

    @Test
    public void shareTextOpensChooserWithPlayStoreLink() {
        GooglePay pay = start();
        pay.shareText("");
        // An empty text starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pay.shareText("come play");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // EXTRA_TEXT is the store line for this package alone; the caller's text is not part of
        // it.
        assertEquals("Google Play:\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showReviewAlertRunsTheReviewFlowToItsEnd() throws Exception {
        start().showReviewAlert();
        // Under test the review flow ends in its failure branch, so the test waits for that log
        // line on the looper.
        await(() -> logged("showReviewAlertFail"));
    }

    @Test
    public void skipSubAndStartAppStoreOpenPlayStorePages() {
        GooglePay pay = start();
        pay.skipSub();
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(activity).getNextStartedActivity().getDataString());

        pay.startAppStore("");
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), own.getDataString());
        // The intent for the app's own page targets the Play Store app package.
        assertEquals("com.android.vending", own.getPackage());

        pay.startAppStore("com.other.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
