/*
 * Runs RestorePurchaseInventory, the first-launch screen that reads what the billing service
 * reports as owned, posts it to StandInServer and opens TalbeTixWelcome. The tests cover two
 * cases: nothing owned, and both SKUs owned but signed with PlayStoreScreen.SIGNATURE. In both,
 * the posted form must report no ad removal, zero scans and NULL order data. adsOptOut must be
 * stored as false, and no scans may be credited on the device or the server.
 */
package com.talbetix.payments.inapppurchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayStoreBillingService;
import com.talbetix.TestHost;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixWelcome;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestorePurchaseInventoryTest {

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
    public void firstLaunchWithNothingOwnedPostsTheRestoreAndShowsTheIntro() {
        Map<String, String> form = restoreThenIntro();

        assertEquals("false", form.get("removeAds"));
        assertEquals("0", form.get("scans"));
        // Missing order IDs and receipts are sent as the text NULL rather than left out of the
        // form.
        assertEquals("NULL", form.get("removeAdsOrderId"));
        assertEquals("NULL", form.get("unlimitedReceipt"));
        // The key must actually be written, not just fall back to a default, so later reads find
        // an explicit false.
        assertTrue(prefs().contains("adsOptOut"));
        assertFalse(prefs().getBoolean("adsOptOut", true));
    }

    @Test
    public void ownedPurchasesThatFailTheSignatureCheckAreNotRestored() {
        // Both SKUs are reported owned, but with an unverifiable signature, so the restore must
        // treat them as not owned.
        for (String sku : new String[] {"android.talbetix.removeads", "android.talbetix.unlimitedscans"}) {
            PlayStoreBillingService.ownForTest(sku, PlayStoreScreen.purchase(sku), PlayStoreScreen.SIGNATURE);
        }
        Map<String, String> form = restoreThenIntro();

        assertEquals("false", form.get("removeAds"));
        assertEquals("0", form.get("scans"));
        assertEquals("NULL", form.get("unlimitedOrderId"));
        assertFalse(prefs().getBoolean("adsOptOut", true));
        assertEquals(0, prefs().getInt("imageRecognitionCount", 0));
        assertEquals(0, server.scans(app.getBridgeToken()));
    }

    /** Starts the screen as the first launch does, and waits for the intro and the restore request. */
    private Map<String, String> restoreThenIntro() {
        RestorePurchaseInventory restore = Robolectric.buildActivity(RestorePurchaseInventory.class).setup().get();
        // The intro can open before the restore post reaches the server, so the test then waits on
        // the server separately.
        TestHost.follow(restore, TalbeTixWelcome.class);
        // lastRestore stays null until the server has recorded a restore for this token.
        TestHost.runUntil(() -> server.lastRestore(app.getBridgeToken()) != null);
        return server.lastRestore(app.getBridgeToken());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
