package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RatingBar;

import com.talbetix.DevicePictures;
import com.talbetix.TestHost;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWinesEditTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private TalbeTixViewManager main;

    @Before
    public void setUp() throws Exception {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Brand 1010 is seeded with rank 4.0 and entry id 1500000000000. The later checks on the
        // "Twin Oaks Merlot" title, the 4.0 rating and that entry id all depend on these values.
        MyWinesFragmentTest.savedOnServer(app, "1010", "false", "1500000000000");
        main = TestHost.mainScreen();
    }

    /** Opens the saved wine from My Wines and taps Edit in its menu. */
    private MyWinesEdit edit() {
        // Expects exactly one wine in My Wines and taps the row at index 0, which is the wine
        // seeded in setUp.
        WineDetail detail = MyWinesFragmentTest.openFromMyWines(main, 1, 0);
        WineDetailTest.openMenu(detail.findViewById(R.id.fam_mywines));
        detail.findViewById(R.id.fab_mwedit).performClick();
        return TestHost.follow(detail, MyWinesEdit.class);
    }

    /**
     * Parses the first row of the local wine list as JSON. With a single saved wine, this row is
     * the wine under edit.
     */
    private JSONObject row() throws Exception {
        return new JSONObject((String) new MyWinesDatabase(app).getWineList(0, 0).get(0));
    }

    @Test
    public void notesAndRatingAreSavedHereAndOnTheServer() throws Exception {
        MyWinesEdit edit = edit();
        assertEquals("Twin Oaks Merlot", ((EditText) edit.findViewById(R.id.brandtitle)).getText().toString());
        // The 4.0 shown here is the winerank posted in setUp.
        assertEquals(4.0f, ((RatingBar) edit.findViewById(R.id.rating)).getRating(), 0f);

        ((EditText) edit.findViewById(R.id.my_notes)).setText("Soft cherry, good with lasagna");
        ((RatingBar) edit.findViewById(R.id.rating)).setRating(4.5f);
        // The fab view is the save button on this screen.
        edit.findViewById(R.id.fab).performClick();

        MyWinesFragmentTest.backToMyWines(edit, main);
        assertEquals("Soft cherry, good with lasagna", row().getString("tastingnotes"));
        assertEquals("4.5", row().getString("winerank"));
        // The local row is checked at once, but the server's copy is only read after its winerank
        // has turned into "4.5".
        TestHost.runUntil(() -> "4.5".equals(server.savedWines(app.getBridgeToken()).get(0).get("winerank")));
        Map<String, String> onServer = server.savedWines(app.getBridgeToken()).get(0);
        assertEquals("Soft cherry, good with lasagna", onServer.get("tastingnotes"));
        // The server entry keeps the entry id it was seeded with, so the edit went to that same
        // entry.
        assertEquals("1500000000000", onServer.get("entryid"));
    }

    @Test
    public void cameraButtonTakesTheLabelPhotoAndOpensNoGallery() throws Exception {
        // Storage permission is granted up front, so only the camera request is left to be
        // answered below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyWinesEdit edit = edit();
        edit.findViewById(R.id.fab_camera).performClick();
        TestHost.allowPermissions(edit); // camera
        // The red photo is taken first and the green one second; the stored brandimg must be the
        // path of the second photo.
        DevicePictures.takePhoto(edit, Color.RED);
        edit.findViewById(R.id.fab_camera).performClick();
        File photo = DevicePictures.takePhoto(edit, Color.GREEN);
        ShadowActivity.IntentForResult started;
        // Drains every activity started for a result and fails if any of them was an
        // ACTION_GET_CONTENT picker.
        while ((started = shadowOf(edit).getNextStartedActivityForResult()) != null) {
            assertNotEquals("no gallery besides", Intent.ACTION_GET_CONTENT, started.intent.getAction());
        }
        edit.findViewById(R.id.fab).performClick();
        MyWinesFragmentTest.backToMyWines(edit, main);
        assertEquals(photo.getPath(), row().getString("brandimg"));
    }

    @Test
    public void titleIsRequiredAndOfflineEditsStayOnTheDevice() throws Exception {
        MyWinesEdit edit = edit();
        ((EditText) edit.findViewById(R.id.brandtitle)).setText("");
        // With an empty title, saving shows the wine_not_added message and leaves the stored title
        // unchanged.
        edit.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.wine_not_added),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals("Twin Oaks Merlot", row().getString("brandtitle"));

        // A null active network makes the device look offline for the second save.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) edit.findViewById(R.id.brandtitle)).setText("Twin Oaks Reserve Merlot");
        edit.findViewById(R.id.fab).performClick();
        MyWinesFragmentTest.backToMyWines(edit, main);
        assertEquals("Twin Oaks Reserve Merlot", row().getString("brandtitle"));
        // The local row takes the new title while the server still holds the old one.
        assertEquals("Twin Oaks Merlot", server.savedWines(app.getBridgeToken()).get(0).get("brandtitle"));
    }
}
