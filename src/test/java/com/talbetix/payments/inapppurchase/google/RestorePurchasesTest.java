/*
 * Tests the restore item in the main screen's drawer. With the billing service installed and
 * nothing owned, the restore clears a stale adsOptOut and shows iap_restored under
 * iap_restore_title. It also posts removeAds false and zero scans to StandInServer, and the
 * alert's neutral button finishes the screen. Without the billing service, the restore shows
 * iap_restore_problem under iap_error_title, posts nothing and leaves the screen open.
 */
package com.talbetix.payments.inapppurchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Unlike the other purchase tests, setUp does not install the billing service: the first
        // test installs it itself and the second runs without it.
        PlayStoreBillingService.reset();
    }

    @Test
    public void restoreFromTheDrawerShowsRestoredAndPostsTheInventoryFlags() {
        TestHost.installPlayStore(app);
        // A stale true value with nothing owned must be turned back to false by the restore.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsOptOut", true).commit();
        RestorePurchases restore = openFromDrawer();

        AlertDialog dialog = PlayStoreScreen.dialogWith(app.getString(R.string.iap_restored));
        assertEquals(app.getString(R.string.iap_restore_title), shadowOf(dialog).getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("adsOptOut", true));
        TestHost.runUntil(() -> server.lastRestore(app.getBridgeToken()) != null);
        Map<String, String> form = server.lastRestore(app.getBridgeToken());
        assertEquals("false", form.get("removeAds"));
        assertEquals("0", form.get("scans"));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restore.isFinishing());
    }

    @Test
    public void withoutThePlayStoreTheRestoreFailsWithAnErrorAndNothingIsPosted() {
        RestorePurchases restore = openFromDrawer();

        AlertDialog dialog = PlayStoreScreen.dialogWith(app.getString(R.string.iap_restore_problem));
        assertEquals(app.getString(R.string.iap_error_title), shadowOf(dialog).getTitle().toString());
        // Waits long enough that a post, had one been sent, would already have reached the server.
        PlayStoreScreen.settle();
        assertEquals(null, server.lastRestore(app.getBridgeToken()));
        // The error alert is still showing, so the screen must not have finished yet.
        assertFalse(restore.isFinishing());
    }

    private RestorePurchases openFromDrawer() {
        TalbeTixViewManager main = PlayStoreScreen.mainScreen();
        PlayStoreScreen.drawer(main, R.id.restore_in_app_purchases);
        return TestHost.follow(main, RestorePurchases.class);
    }
}
