/*
 * Tests the remove-ads purchase that the main screen's drawer opens. A purchase that does not
 * complete shows iap_error under iap_error_title and leaves adsOptOut false. The screen finishes
 * once that alert's neutral button is tapped. A purchase carrying PlayStoreScreen.SIGNATURE is
 * refused on the device, and the server never records it. The drawer item starts nothing while ads
 * are already off, and it shows internet_try_again when there is no active network. Each test
 * resets and reinstalls the billing service first.
 */
package com.talbetix.payments.inapppurchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayStoreBillingService;
import com.talbetix.TestHost;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRemoveAdsTest {

    private static final String REMOVE_ADS = "android.talbetix.removeads";

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        PlayStoreBillingService.reset();
        TestHost.installPlayStore(app);
    }

    @Test
    public void removeAdsFromTheDrawerStartsThePurchaseAtOnceAndACancelLeavesAdsOn() {
        TalbeTixViewManager main = PlayStoreScreen.mainScreen();
        PlayStoreScreen.drawer(main, R.id.upgrade_remove_ads);
        // Picking the drawer item starts the purchase at once, so there is no button to press
        // before the store answers.
        PurchaseRemoveAds removeAds = TestHost.follow(main, PurchaseRemoveAds.class);

        PlayStoreScreen.answer(removeAds);

        AlertDialog dialog = PlayStoreScreen.dialogWith(app.getString(R.string.iap_error));
        assertEquals(app.getString(R.string.iap_error_title), shadowOf(dialog).getTitle().toString());
        assertFalse(prefs().getBoolean("adsOptOut", false));
        // This alert's dismiss button is the neutral one; idling the main looper afterwards lets
        // the finish take effect.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(removeAds.isFinishing());
    }

    @Test
    public void aPurchaseNotSignedWithTheAppsKeyIsRefused() {
        TalbeTixViewManager main = PlayStoreScreen.mainScreen();
        PlayStoreScreen.drawer(main, R.id.upgrade_remove_ads);
        PurchaseRemoveAds removeAds = TestHost.follow(main, PurchaseRemoveAds.class);

        PlayStoreScreen.answer(removeAds, PlayStoreScreen.purchase(REMOVE_ADS), PlayStoreScreen.SIGNATURE);

        PlayStoreScreen.dialogWith(app.getString(R.string.iap_error));
        assertFalse(prefs().getBoolean("adsOptOut", false));
        // Gives any request sent after the refusal time to reach the server before the test checks
        // that nothing was recorded.
        PlayStoreScreen.settle();
        assertFalse(server.adsRemoved(app.getBridgeToken()));
    }

    @Test
    public void theDrawerOpensRemoveAdsOnlyOnlineAndWhileAdsAreOn() {
        TalbeTixViewManager main = PlayStoreScreen.mainScreen();
        // A true adsOptOut means ads are already removed, so picking the item must start no
        // purchase screen.
        prefs().edit().putBoolean("adsOptOut", true).commit();
        PlayStoreScreen.drawer(main, R.id.upgrade_remove_ads);
        assertFalse(started(main, PurchaseRemoveAds.class));

        prefs().edit().putBoolean("adsOptOut", false).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app has to show internet_try_again instead of opening the
        // screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayStoreScreen.drawer(main, R.id.upgrade_remove_ads);
        PlayStoreScreen.dialogWith(app.getString(R.string.internet_try_again));
        assertFalse(started(main, PurchaseRemoveAds.class));
    }

    private static boolean started(Activity from, Class<?> screen) {
        boolean found = false;
        // Drains the queue of started activities, so the second call in a test sees only
        // activities started after the first call.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            // An intent without a component never counts, and one match is enough to make the
            // result true.
            found |= i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
