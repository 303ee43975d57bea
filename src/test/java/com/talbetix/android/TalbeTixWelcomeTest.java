/*
 * Robolectric tests of the first-launch intro, which swipe a real ViewPager with synthesized touch
 * events. They check the location permission request on the second page, the state spinner on the
 * last page, and how the intro ends. A chosen state is checked both in the app's saved state and
 * on the server under the bridge token, and finishing leads to TalbeTixViewManager. swipeToNext is
 * static and not private, so other tests in the package can call it.
 */
package com.talbetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.talbetix.TestHost;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TalbeTixWelcomeTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
    }

    @Test
    public void newUserSwipesThroughIntroChoosesStateAndGetsStarted() {
        // The token is fetched before the intro is built so that the server's user state can be
        // looked up for this same user.
        String token = app.getBridgeToken();
        TalbeTixWelcome intro = Robolectric.buildActivity(TalbeTixWelcome.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        Button next = intro.findViewById(R.id.btn_next);

        swipeToNext(pager);
        assertEquals(1, pager.getCurrentItem());
        // Reaching the second page asks for fine location only; the shadow records the request
        // without showing any dialog.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);

        swipeToNext(pager);
        assertEquals(app.getString(R.string.get_started), next.getText().toString());
        Spinner states = intro.findViewById(R.id.location_spinner);
        states.setSelection(stateIndex("Oregon"));
        // A Spinner delivers its selection through a posted callback, so the main looper is
        // drained before the state save can start.
        shadowOf(Looper.getMainLooper()).idle();
        // The server copy arrives asynchronously and holds the two-letter code OR, while the app
        // keeps the full state name.
        TestHost.runUntil(() -> "OR".equals(server.userState(token)));
        assertEquals("Oregon", app.getSavedUserState());

        next.performClick();
        assertEquals(TalbeTixViewManager.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // After Get started, WelcomePrefs no longer reports a first launch.
        assertFalse(new WelcomePrefs(app).isFirstTimeLaunch());
    }

    @Test
    public void introOffersTheSavedStateAndASecondSwipeOnTheLastPageEndsIt() {
        // Saved before the activity is built so the spinner can preselect it on creation.
        app.saveUserState("Texas");
        TalbeTixWelcome intro = Robolectric.buildActivity(TalbeTixWelcome.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        swipeToNext(pager);
        swipeToNext(pager);
        assertEquals(stateIndex("Texas"), ((Spinner) intro.findViewById(R.id.location_spinner)).getSelectedItemPosition());
        assertFalse(intro.isFinishing());

        // A third swipe cannot move past the last page, so the pager stays on index 2, but the
        // intro finishes and starts the main screen.
        swipeToNext(pager);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(intro.isFinishing());
        TalbeTixViewManagerTest.started(intro, TalbeTixViewManager.class);
    }

    @Test
    public void introAsksForLocationWhenOnlyStorageIsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TalbeTixWelcome intro = Robolectric.buildActivity(TalbeTixWelcome.class).setup().get();
        swipeToNext(intro.findViewById(R.id.view_pager));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Position of the state in the string array behind the spinner; -1 if the name is absent,
     * which matches no spinner position.
     */
    private int stateIndex(String state) {
        return Arrays.asList(app.getResources().getStringArray(R.array.state_array)).indexOf(state);
    }

    /** A finger dragged from right to left across the pager. */
    static void swipeToNext(View pager) {
        // All events share one down time t, as one gesture must. The pager's own size places the
        // drag from 90% to 10% of its width, along its vertical middle.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves, 10 ms apart, step evenly toward the target. On a 1000-px pager, x runs 820,
        // 740 and so on down to 100, which gives the pager a leftward velocity to settle on.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Advances the main looper's clock by one second, so the page-settle scroll and any posted
        // callbacks complete before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
