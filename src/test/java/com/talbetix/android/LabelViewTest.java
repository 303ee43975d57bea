/*
 * Checks the full-screen label screen from three kinds of source. The first is the wine detail's
 * own image, tapped to open LabelView. The second is a local photo file passed by path. The third
 * is a photo uploaded through the network service and then loaded from the server by URL. Each
 * case waits for the image view to receive a drawable, and the last also checks that Home finishes
 * the screen.
 */
package com.talbetix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.talbetix.DevicePictures;
import com.talbetix.TestHost;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkService;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkServiceLauncher;
import com.talbetix.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LabelViewTest {

    @Test
    public void labelIsShownFullScreenFromTheWineDetailALocalFileOrAUrl() throws Exception {
        StandInServer server = TestHost.server();
        // Creating and destroying MyWinesLoadDefaultDB runs its database load before the detail is
        // opened from search.
        Robolectric.buildActivity(MyWinesLoadDefaultDB.class).create().destroy();
        WineDetail detail = WineDetailTest.openFromSearch("Meadow Ridge");
        ImageView label = detail.findViewById(R.id.wine_image);
        TestHost.runUntil(() -> label.getDrawable() != null);
        label.performClick();
        ImageView full = TestHost.follow(detail, LabelView.class).findViewById(R.id.wine_logo);
        TestHost.runUntil(() -> full.getDrawable() != null);

        // DevicePictures writes a red photo into the temp file and returns it, giving a real file
        // on disk to load.
        File photo = DevicePictures.photo(File.createTempFile("label", ".jpg"), Color.RED);
        ImageView local = show(photo.getPath()).findViewById(R.id.wine_logo);
        TestHost.runUntil(() -> local.getDrawable() != null);

        // The upload goes to the "hvphotos" bucket under the given key.
        NetworkServiceLauncher.sendToNetworkService(RuntimeEnvironment.getApplication(), Uri.parse(photo.getPath()), "hvphotos", "1500000000010");
        // Started services are not run by themselves here, so NetworkService is run explicitly to
        // perform the upload.
        TestHost.runStartedServices(RuntimeEnvironment.getApplication(), NetworkService.class);
        TestHost.runUntil(() -> server.s3Object("hvphotos", "1500000000010.jpg") != null);
        LabelView remote = show(server.base() + "/hvphotos/1500000000010.jpg");
        ImageView image = remote.findViewById(R.id.wine_logo);
        TestHost.runUntil(() -> image.getDrawable() != null);

        // android.R.id.home is the toolbar's up button, which must finish the screen.
        shadowOf(remote).clickMenuItem(android.R.id.home);
        assertTrue(remote.isFinishing());
    }

    /** Opens the label screen as WineDetail and MyWinesEdit do. */
    private static LabelView show(String imageUrl) {
        // The image is passed only as the "imageURL" extra, which accepts either a file path or an
        // http address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelView.class).putExtra("imageURL", imageUrl);
        return Robolectric.buildActivity(LabelView.class, intent).setup().get();
    }
}
