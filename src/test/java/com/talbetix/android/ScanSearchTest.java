package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talbetix.DevicePictures;
import com.talbetix.TestHost;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkService;
import com.talbetix.payments.inapppurchase.google.PurchaseLabelImageScans;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScanSearchTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private SharedPreferences prefs;
    /**
     * Set only by openScanTab, so every helper that touches the main screen needs that call first.
     */
    private TalbeTixViewManager main;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Reports external storage as mounted for every test, so the photo and gallery paths see
        // usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void labelPhotoWithCreditsLeftFindsTheWineAndUsesOneCredit() throws Exception {
        // Starts with 3 credits; one recognised photo should leave 2 both locally and on the
        // server.
        openScanTab(3);
        ScanSearch scan = openScanner(DialogInterface.BUTTON_NEGATIVE);
        TestHost.allowPermissions(scan); // camera, then storage
        TestHost.allowPermissions(scan);
        DevicePictures.takePhoto(scan, Color.rgb(160, 20, 30));
        RecyclerView results = awaitRecognisedResults(scan);
        String name = ((EditText) scan.findViewById(R.id.search_text)).getText().toString();
        // The recognised name is written into the search box, and the first result row must show
        // that same name.
        assertEquals(name, ((TextView) results.getChildAt(0).findViewById(R.id.wine_name)).getText().toString());
        assertEquals(2, prefs.getInt("imageRecognitionCount", 0));
        // The local count is asserted at once, while the server's count is polled for because it
        // may be updated later.
        TestHost.runUntil(() -> server.scans(app.getBridgeToken()) == 2);
    }

    @Test
    public void noCreditsLeftOpensThePurchaseScreen() {
        // With 0 credits, tapping the credit card leads to the purchase screen instead of the
        // scanner.
        TestHost.installPlayStore(app);
        openScanTab(0);
        main.findViewById(R.id.image_count_card).performClick();
        assertNotNull(TestHost.follow(main, PurchaseLabelImageScans.class));
    }

    @Test
    public void typedNameSearchUsesNoCreditAndOpensTheChosenWine() {
        openScanTab(3);
        shadowOf(main).clickMenuItem(R.id.search);
        ScanSearch search = TestHost.follow(main, ScanSearch.class);
        EditText box = search.findViewById(R.id.search_text);
        box.setText("Merlot");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView results = search.findViewById(R.id.recyclerView);
        // Waits for exactly two rows. The first row's name must contain the typed text.
        TestHost.runUntil(() -> results.getChildCount() == 2);
        assertTrue(((TextView) results.getChildAt(0).findViewById(R.id.wine_name)).getText().toString().contains("Merlot"));
        // A typed search spends nothing: the count stays at 3 in the preference and on the server.
        assertEquals(3, prefs.getInt("imageRecognitionCount", 0));
        assertEquals(3, server.scans(app.getBridgeToken()));

        results.getChildAt(0).performClick();
        WineDetail detail = TestHost.follow(search, WineDetail.class);
        assertEquals(8, detail.getIntent().getIntExtra("comingFrom", 0));
        // The wineJson extra is asserted to be a server URL under /app/wine/, not JSON text.
        assertTrue(detail.getIntent().getStringExtra("wineJson").startsWith(server.base() + "/app/wine/"));
    }

    @Test
    public void unlimitedCreditsAreNotUsedUp() throws Exception {
        // Storage access is granted up front, so the gallery pick runs without any permission
        // prompt to answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openScanTab(999);
        ScanSearch scan = openScanner(DialogInterface.BUTTON_POSITIVE);
        DevicePictures.pickFromGallery(scan, DevicePictures.photo(File.createTempFile("label", ".jpg"), Color.RED));
        awaitRecognisedResults(scan);
        // With 999 credits a recognised scan leaves the count at 999 rather than 998.
        assertEquals(999, prefs.getInt("imageRecognitionCount", 0));
    }

    @Test
    public void imageHandedToTheScreenIsRecognised() throws Exception {
        openScanTab(3);
        // The image comes straight from a file path handed to the screen, skipping the camera and
        // gallery dialog; it still costs one credit (3 to 2).
        ScanSearch.launchWithImage(main, DevicePictures.photo(File.createTempFile("label", ".jpg"), Color.RED).getPath());
        awaitRecognisedResults(TestHost.follow(main, ScanSearch.class));
        assertEquals(2, prefs.getInt("imageRecognitionCount", 0));
    }

    @Test
    public void pictureWithNoPathFromItsAppIsPassedOver() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openScanTab(3);
        ScanSearch scan = openScanner(DialogInterface.BUTTON_POSITIVE);
        // The picked picture comes back with no file path. The progress indicator must stay
        // hidden, and no network service may be started.
        DevicePictures.pickFromOtherApp(scan);
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.search_progress).getVisibility());
        assertTrue(TestHost.runStartedServices(app, NetworkService.class).isEmpty());
    }

    @Test
    public void recognitionWaitsWithoutHoldingUpTheScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openScanTab(3);
        ScanSearch scan = openScanner(DialogInterface.BUTTON_NEGATIVE);
        DevicePictures.takePhoto(scan, Color.RED);
        // Each wait here fails if any single turn takes 0.9 s or more, so the polling must not
        // block the main thread.
        whileResponsive(() -> latestDialogTitle().equals(app.getString(R.string.hang_in_there)));
        System.setProperty("talbetix.cloudsight", "http://127.0.0.1:1"); // the next poll gets no answer
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Two loopCamfind: log entries show polling went on after the poll that got no answer.
        whileResponsive(() -> ShadowLog.getLogsForTag("loopCamfind:").size() == 2);
        server.pointAppAtMe();
        RecyclerView results = scan.findViewById(R.id.recyclerView);
        whileResponsive(() -> results.getChildCount() > 0);
    }

    @Test
    public void offlineOrUnreachableRecognitionUsesNoCredit() throws Exception {
        openScanTab(3);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be put back after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.image_count_card).performClick();
        // Offline, tapping the card shows the internet-required dialog rather than opening the
        // scanner.
        assertEquals(app.getString(R.string.internet_required), latestDialogTitle());

        shadowOf(cm).setActiveNetworkInfo(network);
        System.setProperty("talbetix.cloudsight", "http://127.0.0.1:1");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DevicePictures.takePhoto(openScanner(DialogInterface.BUTTON_NEGATIVE), Color.RED);
        TestHost.runUntil(() -> latestDialogTitle().equals(app.getString(R.string.scan_no_results)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An unreachable recognition service ends in the no-results dialog with the server
        // message, and the count stays at 3.
        assertEquals(app.getString(R.string.scan_no_results_server), shadowOf(dialog).getMessage().toString());
        assertEquals(3, prefs.getInt("imageRecognitionCount", 0));
    }

    /** Opens the main screen as a returning user with this many scan credits on the server, on the Scan tab. */
    private void openScanTab(int credits) {
        // The server count is set before the main screen opens, so the app fetches this value.
        server.setScans(app.getBridgeToken(), credits);
        main = TestHost.mainScreen();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The -1 default matters for credits of 0: a default of 0 would match before the app had
        // stored anything.
        TestHost.runUntil(() -> prefs.getInt("imageRecognitionCount", -1) == credits);
    }

    /** Taps the scan-credit card and chooses Camera (negative) or Photo (positive). */
    private ScanSearch openScanner(int button) {
        main.findViewById(R.id.image_count_card).performClick();
        ScanSearch scan = TestHost.follow(main, ScanSearch.class);
        // Clicked after following to ScanSearch, because the source/camera choice dialog belongs
        // to that screen.
        clickLatestDialog(button);
        return scan;
    }

    /** Waits out the recognition (OK on "hang in there") until the search results show. */
    private RecyclerView awaitRecognisedResults(ScanSearch scan) {
        // Dialog titles are compared as text. The wait ends once the newest dialog reads
        // hang_in_there.
        TestHost.runUntil(() -> latestDialogTitle().equals(app.getString(R.string.hang_in_there)));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        RecyclerView results = scan.findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> results.getChildCount() > 0);
        return results;
    }

    /** Runs the main looper until done, failing if one turn of it holds the main thread for most of a second. */
    private static void whileResponsive(Callable<Boolean> done) {
        // A one-element array, because the lambda can only capture an effectively final variable
        // yet must update the last time.
        long[] last = {System.nanoTime()};
        TestHost.runUntil(() -> {
            long now = System.nanoTime();
            // 900000000 ns is 0.9 s. This is the gap between two successive checks, so it covers
            // one turn of runUntil plus done.call.
            assertTrue("the main thread was held up", now - last[0] < 900000000L);
            last[0] = now;
            return done.call();
        });
    }

    private static String latestDialogTitle() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown yet, so callers can call equals
        // without a null check.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posted, so the next step sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
