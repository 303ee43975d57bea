package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.talbetix.TestHost;
import com.talbetix.payments.inapppurchase.google.RestorePurchaseInventory;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TalbeTixStartupTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.server();
        TestHost.installPlayStore(app);
    }

    @Test
    public void firstStartInstallsDataRestoresPurchasesShowsIntroThenMainScreen() {
        // setup() runs the splash activity through create, start and resume before the follow
        // chain begins.
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();

        // The splash screen first starts the default-database loader and then purchase restore.
        // The intro is started from the restore screen.
        TestHost.follow(splash, MyWinesLoadDefaultDB.class);
        RestorePurchaseInventory restore = TestHost.follow(splash, RestorePurchaseInventory.class);
        TalbeTixWelcome intro = TestHost.follow(restore, TalbeTixWelcome.class);
        Button next = intro.findViewById(R.id.btn_next);
        next.performClick();
        next.performClick();
        // After two taps the intro's button reads get_started, so the third tap leaves the intro.
        assertEquals(app.getString(R.string.get_started), next.getText().toString());
        next.performClick();

        TalbeTixViewManager main = TestHost.follow(intro, TalbeTixViewManager.class);
        assertTabs(main);
        // The my-wines database file must exist once the main screen is up.
        assertTrue(app.getDatabasePath("hellovinomywines.sqlite").exists());
        // the bundled database is in place, and the update check fetched the stand-in's copy of it
        final long bundled = new java.io.File("src/main/assets/talbetix.sqlite").length();
        TestHost.runUntil(() -> app.getDatabasePath("talbetix.sqlite").length() == bundled);

        // The second start goes directly to the main screen, with no intro or restore step.
        TalbeTixStartup second = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        assertTabs(TestHost.follow(second, TalbeTixViewManager.class));
    }

    @Test
    public void databaseUpdateThatFailedIsFetchedAgainOnTheNextStart() {
        // A baseline count, so requests from earlier starts in the shared server do not affect the
        // +1 and +2 checks.
        int asked = server.sqliteAsked();
        server.setSqliteDown(true);
        try {
            TestHost.mainScreen();
            TestHost.runUntil(() -> server.sqliteAsked() == asked + 1);
        } finally {
            server.setSqliteDown(false);
        }
        TestHost.mainScreen();
        // A second main-screen start asks once more, which shows the failed update was not treated
        // as done.
        TestHost.runUntil(() -> server.sqliteAsked() == asked + 2);
    }

    @Test
    public void offlineStartShowsConnectionErrorAndOkLeadsOn() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.connection_error), shadowOf(dialog).getTitle().toString());
        // After OK the start-up carries on to the database loader and purchase restore as if
        // online.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.follow(splash, MyWinesLoadDefaultDB.class);
        TestHost.follow(splash, RestorePurchaseInventory.class);
    }

    private static void assertTabs(TalbeTixViewManager main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The tab titles are looked up by resource name in order vino, scan, mywines, foryou,
        // guide, and each must match its position.
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"vino", "scan", "mywines", "foryou", "guide"};
        for (int i = 0; i < titles.length; i++) {
            int id = main.getResources().getIdentifier(titles[i], "string", main.getPackageName());
            assertEquals(main.getString(id), tabs.getTabAt(i).getText().toString());
        }
        assertNotNull(main.findViewById(R.id.drawer_layout));
        // The pager adapter must also report 5 pages, matching the tab count.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
    }
}
