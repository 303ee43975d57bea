/*
 * Robolectric tests of deep links. Each test builds the VIEW intent a link would produce, checks
 * that the manifest resolves it to the expected app-index activity, starts that activity, and
 * follows it to the screen it opens. setUp makes the device look like a returning user by clearing
 * the first-launch flag and letting the startup screen run until it starts the main screen.
 * AppIndex.reported is cleared in setUp, so a test sees only the reports made after that point. An
 * unknown grape or dish, or a failing server, falls back to the main screen.
 */
package com.talbetix.android.appindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.talbetix.TestHost;
import com.talbetix.android.ForYouProfile;
import com.talbetix.android.ForYouRecommendations;
import com.talbetix.android.R;
import com.talbetix.android.ScanSearch;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixStartup;
import com.talbetix.android.TalbeTixViewManager;
import com.talbetix.android.VarietalStyle;
import com.talbetix.android.VinoChildren;
import com.talbetix.android.WineDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppIndexTest {

    private TalbeTixApplication app;

    /** A returning user's device: the app was installed and started once, so its data is in place. */
    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        TestHost.server();
        AppIndex.reported.clear();
        // Written with commit so the flag is on disk before the startup activity reads it.
        app.getSharedPreferences("android-welcome", 0).edit().putBoolean("IsFirstTimeLaunch", false).commit();
        TalbeTixStartup splash = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        // Polling for this intent shows the startup screen has finished and handed off to the main
        // screen.
        TestHost.runUntil(() -> {
            Intent next = shadowOf(splash).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(TalbeTixViewManager.class.getName());
        });
        waitForBackgroundWork();
    }

    @Test
    public void eachKindOfLinkOpensItsScreenAndIsReported() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Set to 2 so the later check shows that a search reached by link leaves the count
        // unchanged.
        prefs.edit().putInt("imageRecognitionCount", 2).commit();

        // Notes links name a wine by its words; this one reaches Meadow Ridge's detail page.
        WinesAppIndex notes = open("http://com.talbetix.android/wines/notes/Meadow+Ridge+Cabernet+2016", WinesAppIndex.class);
        WineDetail detail = TestHost.follow(notes, WineDetail.class);
        assertEquals("Meadow Ridge Cabernet Sauvignon", text(detail, R.id.title));

        WinesAppIndex term = open("http://com.talbetix.android/wines/pinot+noir", WinesAppIndex.class);
        ScanSearch search = TestHost.follow(term, ScanSearch.class);
        assertEquals("pinot noir", ((EditText) search.findViewById(R.id.search_text)).getText().toString());
        RecyclerView results = search.findViewById(R.id.recyclerView);
        // The adapter is set only once results arrive, hence the null check inside the wait.
        TestHost.runUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        assertEquals(2, prefs.getInt("imageRecognitionCount", 0));

        WineGuideAppIndex guide = open("http://com.talbetix.android/wine-guide/cabernet-sauvignon", WineGuideAppIndex.class);
        VarietalStyle style = TestHost.follow(guide, VarietalStyle.class);
        assertEquals("Cabernet Sauvignon", text(style, R.id.title));
        // The guide page for this varietal lists two items.
        assertEquals(2, ((RecyclerView) style.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        WinePairingAppIndex pairing = open("http://com.talbetix.android/wine/pairing/seafood", WinePairingAppIndex.class);
        VinoChildren question = TestHost.follow(pairing, VinoChildren.class);
        assertEquals("What kind of seafood?", text(question, R.id.subtitle));

        // For You links use a different host from the other kinds; with no saved choices, this one
        // opens the profile screen.
        ForYouAppIndex forYou = open("http://app.example/for-you/picks/today", ForYouAppIndex.class);
        TestHost.follow(forYou, ForYouProfile.class);

        WineGuideAppIndex unknown = open("http://com.talbetix.android/wine-guide/no-such-grape", WineGuideAppIndex.class);
        // A grape the guide does not know sends the user to the main screen instead.
        assertEquals(TalbeTixViewManager.class.getName(), nextStarted(unknown));

        // Links are reported in a re-encoded form: plus signs become %20. The notes link is
        // reported under wines with its vintage dropped, so notes/Meadow+Ridge+Cabernet+2016
        // becomes wines/Meadow%20Ridge%20Cabernet%20, keeping the trailing space.
        assertTrue(AppIndex.reported.contains("start http://com.talbetix.android/wines/Meadow%20Ridge%20Cabernet%20"));
        assertTrue(AppIndex.reported.contains("start http://com.talbetix.android/wines/pinot%20noir"));
        assertTrue(AppIndex.reported.contains("start http://com.talbetix.android/wine-guide/cabernet-sauvignon"));
        assertTrue(AppIndex.reported.contains("start http://com.talbetix.android/wine/pairing/seafood"));
        assertTrue(AppIndex.reported.contains("start http://app.example/for-you/picks/today"));
    }

    @Test
    public void forYouWithSavedChoicesOpensRecommendations() {
        // Saved For You choices as JSON text. When they are present, the link skips the profile
        // and passes the same string unchanged as the foryouPreferences extra.
        String saved = "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 1 } ] }";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foryouPreferences", saved).commit();

        ForYouAppIndex forYou = open("http://app.example/for-you/picks/today", ForYouAppIndex.class);
        Intent next = shadowOf(forYou).getNextStartedActivity();
        assertEquals(ForYouRecommendations.class.getName(), next.getComponent().getClassName());
        assertEquals(saved, next.getStringExtra("foryouPreferences"));
    }

    @Test
    public void wineNotesLinkOpensMainViewOnlyWhenTheServerFails() {
        // With a working server, an unknown wine starts nothing once background work is done.
        WinesAppIndex unknownWine = open("http://com.talbetix.android/wines/notes/zinfandel", WinesAppIndex.class);
        waitForBackgroundWork();
        assertNull(shadowOf(unknownWine).getNextStartedActivity());

        // The property is set before the activity is built, so its lookup uses the /down path;
        // finally calls TestHost.server() again even when the assert fails.
        System.setProperty("talbetix.backend", TestHost.server().base() + "/down");
        try {
            WinesAppIndex failed = open("http://com.talbetix.android/wines/notes/merlot", WinesAppIndex.class);
            assertEquals(TalbeTixViewManager.class.getName(), nextStarted(failed));
        } finally {
            TestHost.server();
        }
    }

    @Test
    public void unknownPairingOpensMainView() {
        WinePairingAppIndex pairing = open("http://com.talbetix.android/wine/pairing/no-such-dish", WinePairingAppIndex.class);
        assertEquals(TalbeTixViewManager.class.getName(), nextStarted(pairing));
    }

    /** Opens the link as the device would: the activity the manifest picks for it, given the VIEW intent. */
    private <T extends Activity> T open(String uri, Class<T> expected) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Fails if the manifest routes the link elsewhere, before any activity is built.
        assertEquals(expected.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(expected, view).setup().get();
    }

    /** The class of the next screen the activity starts, once it has started one. */
    private static String nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the one found
        // on the call that ends the wait.
        TestHost.runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the app's background tasks queued so far have all run. */
    private static void waitForBackgroundWork() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestHost.runUntil(done::get);
        TestHost.runUntil(() -> true);
    }
}
