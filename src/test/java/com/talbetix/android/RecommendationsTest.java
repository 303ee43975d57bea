/*
 * Tests the Recommendations screen. Wines are split into badge cards, one ViewGroup for each id in
 * CARDS. The round button and the varietal buttons fetch the list again, and a tapped wine opens
 * WineDetail with its JSON. When the device is offline, the backend can't be reached or no wines
 * come back, every card stays empty. Server changes such as blanked fields or sold-out flags are
 * undone in finally blocks, so later tests see the usual data.
 */
package com.talbetix.android;

import static com.talbetix.android.TabScreens.child;
import static com.talbetix.android.TabScreens.list;
import static com.talbetix.android.TabScreens.tap;
import static com.talbetix.android.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.talbetix.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    /**
     * Lists every badge card; assertNoWines checks that each one has no children.
     */
    private static final int[] CARDS = {R.id.recommendations_acclaim, R.id.recommendations_fanfav, R.id.recommendations_love,
        R.id.recommendations_popular, R.id.recommendations_random, R.id.recommendations_sponsor,
        R.id.recommendations_value, R.id.recommendations_vino};

    private TalbeTixViewManager main;

    @Before
    public void setUp() {
        main = TabScreens.openMain();
    }

    @Test
    public void winesComeInBadgeCardsAnotherVarietalRefetchesAndAWineOpens() throws Exception {
        VinoChildren food = tap(main, TabScreens.tab(main, 0), "With food", VinoChildren.class);
        // The path With food, then Red meat, leads to Cabernet Sauvignon.
        Recommendations wines = TestHost.follow(tap(food, list(food), "Red meat", VinoChildren.class), Recommendations.class);
        assertEquals("Cabernet Sauvignon", texts(wines, R.id.title).get(0));
        TestHost.runUntil(() -> !texts(wines, R.id.recommendations_acclaim).isEmpty());
        assertEquals(Arrays.asList("Meadow Ridge Cabernet Sauvignon"), texts(wines, R.id.recommendations_acclaim));
        assertEquals(Arrays.asList("Stone Creek Reserve Cabernet"), texts(wines, R.id.recommendations_sponsor));

        wines.findViewById(R.id.fab).performClick(); // the round button fetches the list again
        // The acclaim card is empty right after the press, because the cards are cleared before
        // the new results arrive.
        assertEquals(Collections.emptyList(), texts(wines, R.id.recommendations_acclaim));
        TestHost.runUntil(() -> !texts(wines, R.id.recommendations_sponsor).isEmpty());
        assertEquals(Arrays.asList("Meadow Ridge Cabernet Sauvignon"), texts(wines, R.id.recommendations_acclaim));
        assertEquals(Arrays.asList("Stone Creek Reserve Cabernet"), texts(wines, R.id.recommendations_sponsor));

        // The varietal3 button shows Merlot. Pressing it loads Merlot wines, and among them none
        // has the acclaim badge.
        Button merlot = wines.findViewById(R.id.varietal3);
        assertEquals("Merlot", merlot.getText().toString());
        merlot.performClick();
        TestHost.runUntil(() -> !texts(wines, R.id.recommendations_popular).isEmpty());
        assertEquals("Merlot", texts(wines, R.id.title).get(0));
        assertEquals(Collections.emptyList(), texts(wines, R.id.recommendations_acclaim));
        assertEquals(Arrays.asList("Red Barn Merlot"), texts(wines, R.id.recommendations_value));

        child(wines.findViewById(R.id.recommendations_popular), "Twin Oaks Merlot").performClick();
        WineDetail detail = TestHost.follow(wines, WineDetail.class);
        // The wineJson extra carries the wine's fields, including varietal 501 and its title.
        JSONObject wine = new JSONObject(detail.getIntent().getStringExtra("wineJson"));
        assertEquals("1010", wine.getString("brandid"));
        assertEquals("Twin Oaks Merlot", wine.getString("brandtitle"));
        assertEquals("501", wine.getString("varietalid"));
        assertEquals("Merlot", wine.getString("varietaltitle"));
        // Opening a wine records brand 1010 in the server's brand tracks.
        TestHost.runUntil(() -> TestHost.server().brandTracks().contains("1010"));
    }

    @Test
    public void aWineWithAnEmptyFieldIsListedAndTheNextDoesNotTakeItsValue() throws Exception {
        // Blanks brandbadge for wine 1001 and brandrank for wine 1002 on the server.
        TestHost.server().blank("1001", "brandbadge", true);
        TestHost.server().blank("1002", "brandrank", true);
        try {
            Recommendations wines = boldWines(tap(main, TabScreens.tab(main, 4), "Cabernet Sauvignon", VarietalStyle.class));
            TestHost.runUntil(() -> !texts(wines, R.id.recommendations_vino).isEmpty() && !texts(wines, R.id.recommendations_sponsor).isEmpty());
            // Wine 1001, which has no badge, is listed in the vino card.
            assertEquals(Arrays.asList("Meadow Ridge Cabernet Sauvignon"), texts(wines, R.id.recommendations_vino));
            child(wines.findViewById(R.id.recommendations_sponsor), "Stone Creek Reserve Cabernet").performClick();
            JSONObject wine = new JSONObject(TestHost.follow(wines, WineDetail.class).getIntent().getStringExtra("wineJson"));
            assertEquals("sponsor", wine.getString("brandbadge"));
            // Wine 1002 keeps its own sponsor badge and has no brandrank key at all, rather than a
            // value carried over from the wine before it.
            assertFalse(wine.has("brandrank"));
        } finally {
            TestHost.server().blank("1001", "brandbadge", false);
            TestHost.server().blank("1002", "brandrank", false);
        }
    }

    @Test
    public void offlineServerDownOrNoWinesEndWithoutWinesOrCrash() throws Exception {
        VarietalStyle cabernet = tap(main, TabScreens.tab(main, 4), "Cabernet Sauvignon", VarietalStyle.class);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the offline case.
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, opening the list shows the internet_required title and fills no cards.
        Recommendations offline = boldWines(cabernet);
        AlertDialog said = latestDialog();
        assertEquals(main.getString(R.string.internet_required), shadowOf(said).getTitle().toString());
        assertNoWines(offline);
        shadowOf(cm).setActiveNetworkInfo(network);

        // Opening a loopback socket on port 0 and closing it gives a port that nothing listens on,
        // so requests to it fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("talbetix.backend", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        Recommendations down = boldWines(cabernet);
        // Waits until the AsyncTask pool has no running or queued tasks. Then it runs the main
        // looper, so their results have been handled before the cards are checked.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestHost.runUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNoWines(down);
        // A failed connection shows no new dialog and leaves the screen open.
        assertSame(said, latestDialog());
        assertFalse(down.isFinishing());

        TestHost.server().setSoldOut("101", true); // server() also points the app back at the stand-in
        try {
            Recommendations none = boldWines(cabernet);
            // Waits for a dialog other than the earlier offline one.
            TestHost.runUntil(() -> latestDialog() != said);
            assertEquals(main.getString(R.string.no_wines), shadowOf(latestDialog()).getMessage().toString());
            // Pressing the positive button of the no_wines dialog finishes the screen.
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(none.isFinishing());
        } finally {
            TestHost.server().setSoldOut("101", false);
        }
    }

    private static Recommendations boldWines(VarietalStyle style) {
        // Taps the guide_text view inside the row labelled "Bold", not the row itself.
        child(list(style), "Bold").findViewById(R.id.guide_text).performClick();
        return TestHost.follow(style, Recommendations.class);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void assertNoWines(Recommendations wines) {
        for (int card : CARDS) {
            assertEquals(0, ((ViewGroup) wines.findViewById(card)).getChildCount());
        }
    }
}
