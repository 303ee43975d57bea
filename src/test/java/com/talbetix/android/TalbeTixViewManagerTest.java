/*
 * Exercises the main screen: tab switching by swipe, tab and intent action; fab and credit-card
 * visibility; rebuilding after a rotation; the navigation drawer online and offline; and the timed
 * takeover page. The takeover helper and its general form, started, wait for a given screen start
 * and drop all others recorded so far. Most drawer tests call takeover first, so the next started
 * activity they read is the one the drawer item started.
 */
package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talbetix.TestHost;
import com.talbetix.payments.inapppurchase.google.PurchaseLabelImageScans;
import com.talbetix.payments.inapppurchase.google.PurchaseRemoveAds;
import com.talbetix.payments.inapppurchase.google.RestorePurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TalbeTixViewManagerTest {

    /**
     * ONLINE_ITEMS and ONLINE_SCREENS are matched by index: each item must open the screen at the
     * same position.
     */
    private static final int[] ONLINE_ITEMS = {R.id.login_register, R.id.cart_pending_orders, R.id.my_profile,
            R.id.upgrade_remove_ads, R.id.label_scanner_credits, R.id.restore_in_app_purchases};
    private static final Class<?>[] ONLINE_SCREENS = {LoginRegister.class, CartWebView.class, TalbeTixWebView.class,
            PurchaseRemoveAds.class, PurchaseLabelImageScans.class, RestorePurchases.class};

    private TalbeTixApplication app;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        TestHost.server();
        TestHost.installPlayStore(app);
        app.getBridgeToken();
    }

    @Test
    public void tabsFollowSwipesAndActionsWithTheFabOnScanAndMyWines() {
        TalbeTixViewManager main = TestHost.mainScreen();
        ViewPager pager = main.findViewById(R.id.viewpager);
        View fab = main.findViewById(R.id.fab);
        View scanCredits = main.findViewById(R.id.image_count_card);
        // Tabs 1 to 4 in order. The fab shows only on tabs 1 and 2, and the credit card only on
        // tab 1.
        for (int tab = 1; tab < 5; tab++) {
            // On For You the wine carousel takes the swipe, so Guide is reached by its tab.
            if (tab < 4) {
                TalbeTixWelcomeTest.swipeToNext(pager);
            } else {
                ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
            }
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(tab == 1 || tab == 2, fab.getVisibility() == View.VISIBLE);
            assertEquals(tab == 1, scanCredits.getVisibility() == View.VISIBLE);
        }

        // Each action's index is the tab it must select, from OPEN_VINO at 0 to OPEN_GUIDE at 4.
        String[] actions = {"OPEN_VINO", "OPEN_SCAN", "OPEN_MYWINES", "OPEN_FORYOU_RECOMMENDATIONS", "OPEN_GUIDE"};
        for (int tab = 0; tab < actions.length; tab++) {
            main.onNewIntent(new Intent(main, TalbeTixViewManager.class).setAction(actions[tab]));
            assertEquals(tab, pager.getCurrentItem());
        }

        // On My Wines the fab sends the user to Scan through the running screen.
        main.onNewIntent(new Intent(main, TalbeTixViewManager.class).setAction("OPEN_MYWINES"));
        fab.performClick();
        // The fab starts the main screen again with OPEN_SCAN. The test delivers that intent by
        // hand, because Robolectric does not run it.
        Intent toScan = started(main, TalbeTixViewManager.class);
        assertEquals("OPEN_SCAN", toScan.getAction());
        main.onNewIntent(toScan);
        assertEquals(1, pager.getCurrentItem());
        // An unknown action falls back to tab 0.
        main.onNewIntent(new Intent(main, TalbeTixViewManager.class).setAction("SOMETHING_ELSE"));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void startAsksNoPermissionOnceLocationIsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location already allowed, starting the screen requests no permission at all.
        assertNull(shadowOf(TestHost.mainScreen()).getLastRequestedPermission());
    }

    @Test
    public void aScreenRebuiltAfterARotationOnForYouStillTakesTabActions() {
        TalbeTixViewManager main = TestHost.mainScreen();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        Bundle state = new Bundle();
        // Saves state as a rotation would, with the For You tab (3) selected.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // Rebuilt from the same intent and saved bundle. Page 3 must come back, and tab actions
        // must still switch pages.
        TalbeTixViewManager rebuilt = Robolectric.buildActivity(TalbeTixViewManager.class, main.getIntent()).setup(state).get();
        ViewPager pager = rebuilt.findViewById(R.id.viewpager);
        assertEquals(3, pager.getCurrentItem());
        rebuilt.onNewIntent(new Intent(rebuilt, TalbeTixViewManager.class).setAction("OPEN_MYWINES"));
        assertEquals(2, pager.getCurrentItem());
        rebuilt.onNewIntent(new Intent(rebuilt, TalbeTixViewManager.class).setAction("OPEN_FORYOU_RECOMMENDATIONS"));
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void everyDrawerItemOpensItsScreenOnline() {
        TalbeTixViewManager main = TestHost.mainScreen();
        // Takes the takeover page off the started list, so the next started activity below is the
        // drawer item's.
        takeover(main);
        shadowOf(main).clickMenuItem(android.R.id.home);

        Menu menu = drawer(main);
        assertEquals("Upgrade - Remove Ads", menu.findItem(R.id.upgrade_remove_ads).getTitle().toString());
        for (int i = 0; i < ONLINE_ITEMS.length; i++) {
            // getNextStartedActivity removes each intent it returns, so every check sees only the
            // latest item's start.
            menu.performIdentifierAction(ONLINE_ITEMS[i], 0);
            assertEquals(ONLINE_SCREENS[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.welcome_screen, 0);
        assertEquals(TalbeTixWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheOnlineItemsShowInternetRequiredWhileIntroStillOpens() {
        TalbeTixViewManager main = TestHost.mainScreen();
        takeover(main);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Menu menu = drawer(main);
        for (int item : ONLINE_ITEMS) {
            // Cleared each time so the latest dialog belongs to the item just tapped.
            ShadowAlertDialog.reset();
            menu.performIdentifierAction(item, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app.getString(R.string.internet_required), shadowOf(dialog).getTitle().toString());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        menu.performIdentifierAction(R.id.welcome_screen, 0);
        assertEquals(TalbeTixWelcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUpgradedUserLogsOutOfflineAndIsNotSoldAdsRemoval() {
        // A logged-in user who opted out of ads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("logInState", "loggedIn").putBoolean("adsOptOut", true).commit();
        TalbeTixViewManager main = TestHost.mainScreen();
        takeover(main);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Menu menu = drawer(main);
        assertEquals(app.getString(R.string.logout), menu.findItem(R.id.login_register).getTitle().toString());
        assertEquals("Upgraded - No More Ads", menu.findItem(R.id.upgrade_remove_ads).getTitle().toString());
        menu.performIdentifierAction(R.id.login_register, 0);
        // Logging out works offline and relabels the item to login_register.
        assertFalse(app.isLoggedIn());
        assertEquals(app.getString(R.string.login_register), menu.findItem(R.id.login_register).getTitle().toString());
        menu.performIdentifierAction(R.id.upgrade_remove_ads, 0);
        assertEquals("Upgraded - No More Ads", menu.findItem(R.id.upgrade_remove_ads).getTitle().toString());
        // Tapping the upgraded item starts no screen and shows no dialog, even offline.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void takeoverOpensOnceAndNotAgainWithinThreeMinutes() {
        TalbeTixViewManager main = TestHost.mainScreen();
        TalbeTixWebView page = Robolectric.buildActivity(TalbeTixWebView.class, takeover(main)).setup().get();
        // The first takeover URL has 7 in the path after the version. The later one has 8.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl()
                .startsWith(TestHost.server().base() + "/app/takeover/android-3.1/7/key/YOUR_API_KEY/ud/" + app.getBridgeToken()));

        ViewPager pager = main.findViewById(R.id.viewpager);
        TalbeTixWelcomeTest.swipeToNext(pager);
        AtomicBoolean drained = new AtomicBoolean();
        // A task queued on the serial executor runs only after the tasks queued before it. Once
        // drained is true, any check the swipe queued has finished, and idling the looper runs
        // what it posted back.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        TestHost.runUntil(drained::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("takeoverCheck", (int) (System.currentTimeMillis() - 181000)).commit();
        TalbeTixWelcomeTest.swipeToNext(pager);
        assertTrue(takeover(main).getStringExtra("url").contains("/app/takeover/android-3.1/8/key/"));
    }


    /** Waits for the takeover page the main screen opens, and takes it from the started list. */
    static Intent takeover(Activity main) {
        return started(main, TalbeTixWebView.class);
    }

    /** Waits until main starts an activity of that class; every other start so far is passed over. */
    static Intent started(Activity main, Class<?> cls) {
        // A one-element array so the lambda can set the found intent.
        Intent[] found = new Intent[1];
        TestHost.runUntil(() -> {
            // Drains every recorded start on each check. Only the first match is kept, and starts
            // without a component are skipped.
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (found[0] == null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Menu drawer(Activity main) {
        // The drawer items are items of the navigation view's menu.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }
}
