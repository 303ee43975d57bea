/*
 * Walks one launch along a chain of TestHost.follow calls, each taking an activity that an earlier
 * one started. The splash starts MyWinesLoadDefaultDB and RestorePurchaseInventory, the latter
 * opens the welcome pager, and tapping its next button three times reaches TalbeTixViewManager.
 * Native graphics mode makes each view.draw paint real pixels, so the saved PNGs show the rendered
 * screens.
 */
package com.talbetix.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.talbetix.TestHost;
import com.talbetix.android.MyWinesLoadDefaultDB;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixStartup;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.android.TalbeTixWelcome;
import com.talbetix.payments.inapppurchase.google.RestorePurchaseInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in its host as a device would, from the launcher activity through the
 * first-launch screens to the main screen, and writes a PNG of each screen to target/screens/.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server and billing service are set up first, because the restore screen reached
        // during launch talks to both.
        TestHost.server();
        TestHost.installPlayStore(RuntimeEnvironment.getApplication());

        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        screen(splash, "1-splash");
        TestHost.follow(splash, MyWinesLoadDefaultDB.class);
        // Followed from the splash rather than from the loader, so this takes the restore screen
        // the splash started.
        RestorePurchaseInventory restore = TestHost.follow(splash, RestorePurchaseInventory.class);
        TalbeTixWelcome intro = TestHost.follow(restore, TalbeTixWelcome.class);
        Button next = intro.findViewById(R.id.btn_next);
        for (int page = 0; page < 3; page++) {
            // Gives each intro page a second of main-looper time, so posted and timed work runs
            // before the snapshot is taken.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screen(intro, "2-intro-" + (page + 1));
            next.performClick();
        }
        screen(TestHost.follow(intro, TalbeTixViewManager.class), "3-main");
    }

    private static void screen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a view with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
