package com.talbetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayStoreBillingService;
import com.talbetix.android.MyWinesLoadDefaultDB;
import com.talbetix.android.TalbeTixStartup;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device's part in the tests: the stand-in backend on loopback, the Play Store's billing
 * service, and a main looper run until the app's background work has answered.
 */
public final class TestHost {

    private static StandInServer server;

    private TestHost() {
    }

    /** The stand-in server (one per test JVM), with the app's settings pointed at it. */
    public static StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
        }
        server.pointAppAtMe();
        return server;
    }

    /** Puts the Play Store's billing service on this device, as the store app would. */
    public static void installPlayStore(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
                new PlayStoreBillingService(app));
    }

    /**
     * Runs the main looper, letting the clock move on in small steps, until done answers true.
     * Background tasks run on their own threads meanwhile.
     */
    public static void runUntil(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not get there in time");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the app starts an activity of the expected class (the device records every
     * start; others started meanwhile are passed over), then runs it as the device would.
     */
    public static <T extends Activity> T follow(final Activity from, final Class<T> expected) {
        final Intent[] next = new Intent[1];
        runUntil(() -> {
            Intent started;
            while ((started = shadowOf(from).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && expected.getName().equals(started.getComponent().getClassName())) {
                    next[0] = started;
                    return true;
                }
            }
            return false;
        });
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]).create();
        // As on a device, an activity that finishes in onCreate is destroyed at once, never resumed.
        if (controller.get().isFinishing()) {
            return controller.destroy().get();
        }
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * Runs each start of the given service the app has asked for, as the device would (starts of
     * other services are passed over), and returns their intents.
     */
    public static List<Intent> runStartedServices(Application app, Class<? extends Service> service) {
        List<Intent> run = new ArrayList<Intent>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(service, started).create().startCommand(0, 1);
                run.add(started);
            }
        }
        return run;
    }

    /**
     * The user allows the oldest permission request the activity still has open; the device then
     * hands the answer back to it as the framework does.
     */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
            if (asked == null) {
                throw new AssertionError("the app asked for no permission");
            }
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction()));
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    /**
     * A returning user's start (the intro seen on an earlier start): the launcher's splash, the
     * default My Wines install on a fresh device, then the main screen once its My Wines sync
     * has ended.
     */
    public static TalbeTixViewManager mainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("android-welcome", 0).edit().putBoolean("IsFirstTimeLaunch", false).commit();
        boolean installed = app.getDatabasePath("talbetix.sqlite").exists();
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        if (!installed) {
            follow(splash, MyWinesLoadDefaultDB.class);
        }
        TalbeTixViewManager main = follow(splash, TalbeTixViewManager.class);
        myWinesSynced();
        return main;
    }

    /**
     * Waits until the main screen's My Wines sync has ended (its last step stamps today's date).
     * The sync merges the server's wines into My Wines, so My Wines is read only after this.
     */
    public static void myWinesSynced() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        runUntil(() -> today.equals(prefs.getString("mywinesSyncDate", "")));
    }
}
