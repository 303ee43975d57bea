/*
 * Covers logging in and out from the main screen's drawer and the errors the login screen shows.
 * An account is first registered on the server under another hvToken, as if made on another phone.
 * The first test reaches the tabs the way a new user does, saves a wine locally, logs in, and
 * checks that the wine reaches the server under this app's bridge token. It then logs out, which
 * ends only the local session, and checks the prefilled form and the forgot-password page. The
 * second test checks the error dialog for a wrong password, an empty password and no network, and
 * that the app stays logged out.
 */
package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.EditText;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.TestHost;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.payments.inapppurchase.google.RestorePurchaseInventory;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // TestHost installs the Play Store on the application before each test.
        TestHost.installPlayStore(app);
    }

    /** The main screen as a new user reaches it: splash, intro, then the tabs. */
    private static TalbeTixViewManager mainScreen() {
        // The splash screen starts both the default database load and purchase restore; each is
        // followed in turn to reach the intro.
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        TestHost.follow(splash, MyWinesLoadDefaultDB.class);
        TalbeTixWelcome intro = TestHost.follow(TestHost.follow(splash, RestorePurchaseInventory.class), TalbeTixWelcome.class);
        // Three presses of Next take the intro through to the tabs.
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.btn_next).performClick();
        }
        TalbeTixViewManager main = TestHost.follow(intro, TalbeTixViewManager.class);
        // Waits for the My Wines sync that the main screen starts on opening.
        TestHost.myWinesSynced();
        return main;
    }

    /** Opens the drawer from the toolbar, taps its Login / Logout item and returns the title it showed. */
    private static String drawerLogin(TalbeTixViewManager main) {
        // Home on the toolbar opens the navigation drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The title is read before the item is performed, because logging in or out changes it to
        // the other label.
        String shown = nav.getMenu().findItem(R.id.login_register).getTitle().toString();
        nav.getMenu().performIdentifierAction(R.id.login_register, 0);
        return shown;
    }

    /** Registers an account the way another phone would. */
    static void accountOnAnotherPhone(TalbeTixApplication app, String email, String pw) throws Exception {
        // The registration carries its own hvToken, so the account exists on the server without
        // being tied to this app's token.
        new HttpUtils().postRequest(ApiUrls.getRegisterUrl(app), new FormEncodingBuilder()
                .add("hvToken", "another-phone").add("email", email).add("pw", pw)
                .add("state", "Ohio").add("dob", "1/2/80").add("syncWines", "1"));
    }

    /**
     * Fills both fields and taps Login; the result arrives asynchronously and callers wait for it.
     */
    private static void login(LoginRegister screen, String email, String pw) {
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(pw);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInFromTheDrawerSyncsMyWinesThenLogOutIsLocal() throws Exception {
        accountOnAnotherPhone(app, "ann@example.com", "s3cret");
        TalbeTixViewManager main = mainScreen();
        // A wine saved before login must be sent to the server once the login succeeds.
        MyWinesDatabase.saveWine(app, 0, new JSONObject().put("brandid", "1006")
                .put("brandtitle", "Willow Lane Pinot Noir").put("brandprice", "19.99"), "1600000000000", 0, 0);

        assertEquals(app.getString(R.string.login_register), drawerLogin(main));
        LoginRegister login = TestHost.follow(main, LoginRegister.class);
        assertEquals("", ((EditText) login.findViewById(R.id.email_address)).getText().toString());
        login(login, "ann@example.com", "s3cret");
        // The login screen finishes only after a successful login, so waiting on isFinishing waits
        // for the server's answer.
        TestHost.runUntil(login::isFinishing);

        String token = app.getBridgeToken();
        TestHost.runUntil(() -> server.savedWines(token).size() == 1);
        assertEquals("1006", server.savedWines(token).get(0).get("brandid"));
        assertTrue(server.loggedIn(token));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("s3cret"));

        // The drawer now offers Logout; choosing it logs out on this phone only.
        assertEquals(app.getString(R.string.logout), drawerLogin(main));
        assertFalse(app.isLoggedIn());
        // After logout the server still counts the token as logged in, because the logout is
        // local.
        assertTrue(server.loggedIn(token));

        assertEquals(app.getString(R.string.login_register), drawerLogin(main));
        login = TestHost.follow(main, LoginRegister.class);
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.email_address)).getText().toString());
        assertEquals("s3cret", ((EditText) login.findViewById(R.id.password)).getText().toString());
        login.findViewById(R.id.forgot_password).performClick();
        TalbeTixWebView page = TestHost.follow(login, TalbeTixWebView.class);
        assertEquals(ApiUrls.getPasswordUrl(app),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void wrongPasswordMissingFieldOrNoNetworkShowAnErrorAndStayLoggedOut() throws Exception {
        accountOnAnotherPhone(app, "bob@example.com", "right");
        LoginRegister login = Robolectric.buildActivity(LoginRegister.class).setup().get();

        // A wrong password and an empty password give the same error title.
        assertEquals(app.getString(R.string.login_error), errorAfterLogin(login, "bob@example.com", "wrong"));
        assertEquals(app.getString(R.string.login_error), errorAfterLogin(login, "bob@example.com", ""));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.internet_required), errorAfterLogin(login, "bob@example.com", "right"));

        assertFalse(login.isFinishing());
        assertFalse(app.isLoggedIn());
        assertNull(app.getEmailAddress());
        // Nothing was sent to the server as a successful login for this app's token.
        assertFalse(server.loggedIn(app.getBridgeToken()));
    }

    /** Taps Login and returns the title of the dialog the app shows next. */
    private static String errorAfterLogin(LoginRegister screen, String email, String pw) {
        Dialog before = ShadowAlertDialog.getLatestDialog();
        login(screen, email, pw);
        // The wait is for a different dialog object rather than a new title, so two errors in a
        // row with the same title are still told apart.
        TestHost.runUntil(() -> ShadowAlertDialog.getLatestDialog() != before);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }
}
