package com.talbetix.amazon.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talbetix.TestHost;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixStartup;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivingServiceTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        stored = app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);
    }

    @Test
    public void mainScreenRegistersPushTokenAndPushIsStoredAndShown() throws Exception {
        // A returning user: the intro was seen on an earlier start.
        app.getSharedPreferences("android-welcome", Context.MODE_PRIVATE).edit().putBoolean("IsFirstTimeLaunch", false).commit();
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        TalbeTixViewManager main = TestHost.follow(splash, TalbeTixViewManager.class);
        // The main screen's first service start must be MessageReceivingService; Robolectric only
        // records the start, so the next line runs it.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MessageReceivingService.class, started).create().startCommand(0, 1);

        // The token is sent from background work, so poll until the server holds one for this app.
        TestHost.runUntil(() -> server.pushToken(app.getBridgeToken()) != null);
        // Registering again for the same project number is expected to return the token the
        // service already sent.
        String gcmToken = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sns_project_number));
        assertEquals(gcmToken, server.pushToken(app.getBridgeToken()));

        push("gcm.notification.title", "New wines", "gcm.notification.body", "Summer reds are in");

        Notification n = notifications()[0];
        assertEquals("New wines", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Summer reds are in", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TalbeTixViewManager.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // One push counts as one missed message and stores one line per extra as key=value; extras
        // have no fixed order, so the lines are compared as a set.
        assertEquals(1, stored.getInt("MissedMessageCount", 0));
        assertEquals(2, stored.getInt("LinesOfMessageCount", 0));
        assertEquals(new HashSet<>(Arrays.asList("gcm.notification.title=New wines", "gcm.notification.body=Summer reds are in")),
                new HashSet<>(Arrays.asList(stored.getString("MessageLine0", ""), stored.getString("MessageLine1", ""))));
    }

    @Test
    public void tokenIsPostedOnlyWhenItDiffersFromTheStoredOne() throws Exception {
        // Running AsyncTasks on the calling thread lets create() finish its token post before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String gcmToken = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sns_project_number));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // A stored token equal to the registered one means nothing is posted.
        prefs.edit().putString("devicetoken", gcmToken).commit();
        Robolectric.buildService(MessageReceivingService.class).create();
        assertNull(server.pushToken(app.getBridgeToken()));

        // A stored token that differs is posted, and the new token replaces it.
        prefs.edit().putString("devicetoken", "an-older-token").commit();
        Robolectric.buildService(MessageReceivingService.class).create();
        assertEquals(gcmToken, server.pushToken(app.getBridgeToken()));
        assertEquals(gcmToken, prefs.getString("devicetoken", ""));
    }

    @Test
    public void laterPushReplacesTheNotificationAndMissedMessagesAddUp() {
        Robolectric.buildService(MessageReceivingService.class).create();
        push("gcm.notification.title", "New wines", "gcm.notification.body", "Summer reds are in");
        // After this second push with a single extra, one notification is shown,
        // MissedMessageCount adds up to 2, and the lines hold only this message's one line.
        push("gcm.notification.title", "Last call");

        Notification[] shown = notifications();
        assertEquals(1, shown.length);
        assertEquals("Last call", shown[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, stored.getInt("MissedMessageCount", 0));
        assertEquals(1, stored.getInt("LinesOfMessageCount", 0));
        assertEquals("gcm.notification.title=Last call", stored.getString("MessageLine0", ""));
    }

    @Test
    public void pushBeforeAnyScreenOrServiceRanIsStoredAndOpensTheMainScreen() throws Exception {
        // An earlier run installed the app's data; its process has ended. In the new process
        // nothing has created the service yet.
        TestHost.mainScreen().finish();
        // Clearing the service's static preferences mimics a fresh process, so the receiver has to
        // store the push without the service having set that field.
        ReflectionHelpers.setStaticField(MessageReceivingService.class, "preferences", null);
        push("gcm.notification.title", "New wines", "gcm.notification.body", "Summer reds are in");

        assertEquals(1, stored.getInt("MissedMessageCount", 0));
        assertEquals(2, stored.getInt("LinesOfMessageCount", 0));
        Notification n = notifications()[0];
        assertEquals("Summer reds are in", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification starts the main screen, which must then build with its view
        // pager.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TalbeTixViewManager.class.getName(), opened.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(TalbeTixViewManager.class, opened).setup().get().findViewById(R.id.viewpager));
    }

    /** Delivers a push message to the app as the push service does. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments alternate key then value; an odd count would overrun the array at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(message);
        // Idling the main looper lets the broadcast receiver run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification[] notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returned as an array so that tests can count the notifications and read the first one.
        return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
    }
}
