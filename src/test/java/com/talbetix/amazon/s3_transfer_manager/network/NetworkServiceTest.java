package com.talbetix.amazon.s3_transfer_manager.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;

import com.talbetix.DevicePictures;
import com.talbetix.TestHost;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.server();
    }

    @Test
    public void photoFromAPathOrAContentUriIsPutIntoTheBucket() throws Exception {
        File photo = DevicePictures.photo(File.createTempFile("label", ".jpg"), Color.RED);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        NetworkServiceLauncher.sendToNetworkService(app, Uri.parse(photo.getPath()), "hvphotos", "1500000000001");
        NetworkServiceLauncher.sendToNetworkService(app, DevicePictures.addToGallery(photo), "hvscans", "1500000000002");
        assertEquals(2, TestHost.runStartedServices(app, NetworkService.class).size());

        // Each object is keyed by the name given to the launcher plus .jpg.
        TestHost.runUntil(() -> server.s3Object("hvphotos", "1500000000001.jpg") != null
                && server.s3Object("hvscans", "1500000000002.jpg") != null);
        assertArrayEquals(bytes, server.s3Object("hvphotos", "1500000000001.jpg"));
        assertArrayEquals(bytes, server.s3Object("hvscans", "1500000000002.jpg"));
    }
}
