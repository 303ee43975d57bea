/*
 * Drives the label-scan credits screen, PurchaseLabelImageScans, under Robolectric. Before each
 * test the billing service is reset and installed, and TestHost supplies a shared StandInServer.
 * The tests cover a purchase of five scans that buys nothing, and claiming free scans by email:
 * empty or malformed addresses are rejected, and each address is granted only once. They also
 * cover purchases whose signature fails verification and how the scan count is settled when the
 * screen is left. PlayStoreScreen supplies the store's answers and the dialog and button helpers.
 * Outcomes are read from the default shared preferences and from the server's per-token counts.
 */
package com.talbetix.payments.inapppurchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.PlayStoreBillingService;
import com.talbetix.TestHost;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLabelImageScansTest {

    /**
     * Reported as owned in the signature test, with PlayStoreScreen.SIGNATURE, which no key made.
     */
    private static final String UNLIMITED = "android.talbetix.unlimitedscans";

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Clears items owned in an earlier test, since the billing service keeps them in a static
        // map that survives between tests.
        PlayStoreBillingService.reset();
        TestHost.installPlayStore(app);
    }

    @Test
    public void newUserTriesToBuyFiveClaimsFreeScansAndLeavesWithTheServersCount() {
        TalbeTixViewManager main = PlayStoreScreen.mainScreen();
        PurchaseLabelImageScans credits = openFromDrawer(main);
        PlayStoreScreen.button(credits, "Buy 5 label scans").performClick();
        // The store screen returns without a purchase, so the app shows iap_error and the screen
        // finishes once the alert is dismissed.
        PlayStoreScreen.answer(credits);
        PlayStoreScreen.ok(PlayStoreScreen.dialogWith(app.getString(R.string.iap_error)));
        assertTrue(credits.isFinishing());

        PurchaseLabelImageScans again = openFromDrawer(main);
        // The bridge token makes the address unique to this install, so the server cannot have
        // seen it in an earlier test.
        claim(again, "new.user." + app.getBridgeToken() + "@example.com");
        // The email form hides only after the claim is accepted, and the verification view shows
        // in its place.
        TestHost.runUntil(() -> again.findViewById(R.id.email_layout).getVisibility() == View.GONE);
        assertTrue(again.findViewById(R.id.email_verification).isShown());
        assertTrue(prefs().getBoolean("claimedScans", false));

        again.onBackPressed();
        // Going back makes the app fetch the server's count; the test waits until it lands in
        // preferences, where it must equal the server's value.
        TestHost.runUntil(() -> prefs().getInt("imageRecognitionCount", 0) > 0);
        assertEquals(server.scans(app.getBridgeToken()), prefs().getInt("imageRecognitionCount", 0));
    }

    @Test
    public void freeScansNeedAnAddressTheServerAcceptsOncePerAddress() {
        String email = "twice." + app.getBridgeToken() + "@example.com";
        PurchaseLabelImageScans credits = open();
        claim(credits, "");
        PlayStoreScreen.ok(PlayStoreScreen.dialogWith(app.getString(R.string.email_error_text)));
        claim(credits, "not-an-address");
        PlayStoreScreen.ok(PlayStoreScreen.dialogWith(app.getString(R.string.email_error_text)));
        assertEquals(View.VISIBLE, credits.findViewById(R.id.email_layout).getVisibility());
        claim(credits, email);
        TestHost.runUntil(() -> prefs().getBoolean("claimedScans", false));

        prefs().edit().clear().commit(); // the app installed afresh: a new device token, nothing claimed
        PurchaseLabelImageScans again = open();
        assertEquals(View.VISIBLE, again.findViewById(R.id.email_layout).getVisibility());
        claim(again, email);
        // A fresh install sending an address already used is told the scans were claimed, and no
        // scans reach the new token on the server.
        PlayStoreScreen.dialogWith(app.getString(R.string.email_scans_claimed));
        assertEquals(0, server.scans(app.getBridgeToken()));
    }

    @Test
    public void purchasesTheStoreReportsButTheKeyDoesNotSignAreRefused() {
        // Owned before the screen opens, so the inventory query made at start-up already reports
        // it.
        PlayStoreBillingService.ownForTest(UNLIMITED, PlayStoreScreen.purchase(UNLIMITED), PlayStoreScreen.SIGNATURE);
        PurchaseLabelImageScans credits = open();

        // the owned unlimited scans fail the signature check, so buying 5 is not stopped
        PlayStoreScreen.button(credits, "Buy 5 label scans").performClick();
        // The reported 5-scan purchase carries the same unverifiable signature and is refused as
        // well.
        PlayStoreScreen.answer(credits, PlayStoreScreen.purchase("android.talbetix.5scans"), PlayStoreScreen.SIGNATURE);
        PlayStoreScreen.dialogWith(app.getString(R.string.iap_error));

        PlayStoreScreen.button(credits, "Buy unlimited label scans").performClick();
        // Unlimited is still reported owned, so the billing service answers that it is already
        // owned and the app says there is no need to buy.
        PlayStoreScreen.dialogWith(app.getString(R.string.iap_unlimited_no_need));
        PlayStoreScreen.settle();
        // Neither refused purchase adds scans on the device or on the server.
        assertEquals(0, prefs().getInt("imageRecognitionCount", 0));
        assertEquals(0, server.scans(app.getBridgeToken()));
    }

    @Test
    public void leavingKeepsTheLargerOfTheLocalAndTheServersCount() {
        // The server holds 2 and the device holds 7; leaving through the home arrow must keep 7,
        // the larger.
        server.setScans(app.getBridgeToken(), 2);
        prefs().edit().putInt("imageRecognitionCount", 7).commit();
        PurchaseLabelImageScans credits = open();

        credits.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(credits.isFinishing());
        PlayStoreScreen.settle();
        assertEquals(7, prefs().getInt("imageRecognitionCount", 0));
    }

    private static PurchaseLabelImageScans openFromDrawer(TalbeTixViewManager main) {
        PlayStoreScreen.drawer(main, R.id.label_scanner_credits);
        PurchaseLabelImageScans credits = TestHost.follow(main, PurchaseLabelImageScans.class);
        // Waits for the inventory answer, which the billing helper sends from its own thread,
        // before the test acts on the screen.
        PlayStoreScreen.settle();
        return credits;
    }

    /** Opens the screen as PurchaseLabelImageScans.launch does, and lets the store's inventory answer arrive. */
    private PurchaseLabelImageScans open() {
        PurchaseLabelImageScans credits = Robolectric.buildActivity(PurchaseLabelImageScans.class).setup().get();
        PlayStoreScreen.settle();
        return credits;
    }

    private static void claim(PurchaseLabelImageScans credits, String email) {
        ((EditText) credits.findViewById(R.id.email_address)).setText(email);
        // Finds the button by its visible text, so this relies on the English strings.
        PlayStoreScreen.button(credits, "Get free scans").performClick();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
