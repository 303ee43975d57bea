/*
 * Tests the Scan tab (tab 1), where a wine is named, rated, given a label picture from the camera
 * or the gallery, and saved into My Wines. Each picture taken or picked starts a NetworkService,
 * and runStartedServices runs it. The picture is uploaded to hvscans under the service intent's
 * timestamp. A saved label also goes to hvphotos under the wine's entry id. With the logged-in
 * state set, the wine also reaches the server; without it, the wine stays only on the device.
 */
package com.talbetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talbetix.DevicePictures;
import com.talbetix.TestHost;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkService;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private TalbeTixViewManager main;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Mounted external storage lets photo files be written and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void wineWithNameRatingAndPhotoIsSavedToMyWinesAndTheServer() throws Exception {
        // Only this test sets the logged-in state, which lets the saved wine reach the server.
        app.setLogInState("loggedIn");
        openScanTab();
        TestHost.allowPermissions(main); // location, asked on opening
        ((EditText) main.findViewById(R.id.brandtitle)).setText("Garage Red");
        ((RatingBar) main.findViewById(R.id.rating)).setRating(3.5f);
        // The first camera press only asks for permissions; the second press, after they are
        // granted, takes the photo.
        main.findViewById(R.id.fab_camera).performClick();
        TestHost.allowPermissions(main); // camera, then storage
        TestHost.allowPermissions(main);
        main.findViewById(R.id.fab_camera).performClick();
        File photo = DevicePictures.takePhoto(main, Color.RED);
        // The image_path view shows the path of the file just taken.
        assertEquals(photo.getPath(), ((TextView) main.findViewById(R.id.image_path)).getText().toString());
        ImageView label = main.findViewById(R.id.wine_image);
        TestHost.runUntil(() -> label.getDrawable() != null);

        main.findViewById(R.id.fab).performClick();
        // After the save the pager moves to index 2 and the name field is cleared.
        TestHost.runUntil(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 2);
        assertEquals("", ((EditText) main.findViewById(R.id.brandtitle)).getText().toString());
        RecyclerView list = myWines().getView().findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> list.getChildCount() == 1);
        assertEquals("Garage Red", ((TextView) list.getChildAt(0).findViewById(R.id.brandtitle)).getText().toString());
        assertEquals(3.5f, ((RatingBar) list.getChildAt(0).findViewById(R.id.winerank)).getRating(), 0f);

        String token = app.getBridgeToken();
        TestHost.runUntil(() -> server.savedWines(token).size() == 1);
        Map<String, String> saved = server.savedWines(token).get(0);
        assertEquals("Garage Red", saved.get("brandtitle"));
        assertEquals("3.5", saved.get("winerank"));
        // the row on the device carries the same entryid, so the daily sync finds it instead of adding a copy
        assertEquals(saved.get("entryid"), new JSONObject((String) new MyWinesDatabase(app).getWineList(0, 0).get(0)).getString("entryid"));
        // The hvscans key is the timestamp extra of the first NetworkService intent plus ".jpg".
        String scanKey = TestHost.runStartedServices(app, NetworkService.class).get(0).getStringExtra("timestamp") + ".jpg";
        TestHost.runUntil(() -> server.s3Object("hvphotos", saved.get("entryid") + ".jpg") != null);
        // The hvphotos object must hold exactly the bytes of the photo file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.s3Object("hvphotos", saved.get("entryid") + ".jpg"));
        TestHost.runUntil(() -> server.s3Object("hvscans", scanKey) != null);
    }

    @Test
    public void nameIsRequiredAndLoggedOutWineStaysOnTheDevice() throws Exception {
        openScanTab();
        // With an empty name, saving shows the wine_name prompt and stores nothing.
        main.findViewById(R.id.fab).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wine_name), shadowOf(prompt).getMessage().toString());
        assertEquals(0, new MyWinesDatabase(app).getWineList(0, 0).size());

        ((EditText) main.findViewById(R.id.brandtitle)).setText("Porch Rose");
        main.findViewById(R.id.fab).performClick();
        TestHost.runUntil(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 2);
        JSONObject wine = new JSONObject((String) new MyWinesDatabase(app).getWineList(0, 0).get(0));
        assertEquals("Porch Rose", wine.getString("brandtitle"));
        // Without the logged-in state, the server gets no wine and no upload service starts.
        assertTrue(server.savedWines(app.getBridgeToken()).isEmpty());
        assertTrue(TestHost.runStartedServices(app, NetworkService.class).isEmpty());
    }

    @Test
    public void galleryPictureIsShownAndUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openScanTab();
        // Writes a yellow picture into a new temporary file and picks it through the gallery.
        File picture = DevicePictures.photo(File.createTempFile("gallery", ".jpg"), Color.YELLOW);
        main.findViewById(R.id.fab_gallery).performClick();
        DevicePictures.pickFromGallery(main, picture);
        assertEquals(picture.getPath(), ((TextView) main.findViewById(R.id.image_path)).getText().toString());
        ImageView label = main.findViewById(R.id.wine_image);
        TestHost.runUntil(() -> label.getDrawable() != null);
        String key = TestHost.runStartedServices(app, NetworkService.class).get(0).getStringExtra("timestamp") + ".jpg";
        TestHost.runUntil(() -> server.s3Object("hvscans", key) != null);
    }

    @Test
    public void pictureWithNoPathFromItsAppIsPassedOver() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openScanTab();
        main.findViewById(R.id.fab_gallery).performClick();
        // A picked picture with no file path leaves image_path empty and starts no upload.
        DevicePictures.pickFromOtherApp(main);
        assertEquals("", ((TextView) main.findViewById(R.id.image_path)).getText().toString());
        assertTrue(TestHost.runStartedServices(app, NetworkService.class).isEmpty());
    }

    /** Starts the app as a returning user does (the splash leads to the main screen) and opens the Scan tab. */
    private void openScanTab() {
        main = TestHost.mainScreen();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
    }

    /**
     * Returns the first MyWinesFragment the manager holds, or fails the test if there is none.
     */
    private Fragment myWines() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyWinesFragment) {
                return f;
            }
        }
        throw new AssertionError("no My Wines tab");
    }
}
