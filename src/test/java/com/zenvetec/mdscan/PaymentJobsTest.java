/*
 * Checks through Robolectric that Home's buy flow, its rewarded-video ad opt-out and the return
 * intent from the payment app each change what Home shows or what StoreConfig holds. Each test
 * starts from home(), which builds a fresh Home and requires the buy button to be visible, so a
 * later GONE result shows a real change. The tests then set the purchase flag for the full-version
 * product through StoreBilling and click through the dialogs. The @After method clears that flag
 * again so the next test starts unpaid.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.StoreBilling;

/** Buying the full version from Home (J63) and the return from the payment app (J71). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Runs after every test, including failed ones, so a paid flag set in one test cannot make the
     * next test's home() precondition fail.
     */
    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /**
     * Every test needs this shared start: a fresh app, a set-up Home with pending main-thread work
     * run, and the buy button visible.
     */
    private static ActivityController<MainActivity> home() {
        TestApp.fresh();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.buy_button).getVisibility());
        return home;
    }

    @Test
    public void buyingFromHomeUnlocksItOrSaysItIsNotDone() {
        ActivityController<MainActivity> home = home();
        // Unpaid runs first, because the button only exists to be clicked a second time while Home
        // is still locked; paid second leaves the final state unlocked.
        for (boolean paid : new boolean[]{false, true}) {
            StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, paid);
            // Each pass opens the buy dialog and confirms it, so the store result seen is the flag
            // set just above.
            home.get().findViewById(R.id.buy_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle();
        }
        // the store ended the first purchase unpaid, the second paid: Home is rebuilt unlocked
        assertEquals(home.get().getString(R.string.buy_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.get().findViewById(R.id.buy_button).getVisibility());
    }

    /**
     * The opt-out link appears only after the video loads, and assertTrue makes the test fail if
     * it never does; the two confirmations are the offer and then the watched video.
     */
    @Test
    public void aWatchedVideoTakesTheAdsAwayForADay() {
        ActivityController<MainActivity> home = home();
        View link = home.get().findViewById(R.id.opt_out_ads);
        assertTrue(TestApp.idleUntil(() -> link.getVisibility() == View.VISIBLE)); // once a video is loaded
        link.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // watched
        TestApp.idle();
        // Both flags are read straight from StoreConfig, so the video result must have reached
        // that state and not only the screen.
        assertTrue(StoreConfig.optedOutOfAds);
        assertFalse(StoreConfig.watermarkEnabled);
    }

    @Test
    public void theReturnFromThePaymentAppUnlocksHomeAtOnce() {
        ActivityController<MainActivity> home = home();
        // The flag is set before the intent arrives, so Home's handling of the intent sees a paid
        // state without any dialog.
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true); // paid in the payment app
        // newIntent delivers the VIEW intent with the app's scheme URI to the Home that is already
        // running, as the payment app's return would.
        home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mdscanscheme://iamback")));
        TestApp.idle();
        assertEquals(View.GONE, home.get().findViewById(R.id.buy_button).getVisibility());
    }
}
