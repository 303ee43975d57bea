/*
 * Tests the My Wines tab and its sync with the server, and holds static helpers that the other
 * test classes reuse. The helpers seed a server entry, open a wine from the list, hand the main
 * screen its OPEN_MYWINES intent, select the tab and read the titles on screen. Setting the
 * mywinesSyncDate preference to an old date makes the next start of the main screen sync again. A
 * sync sends device-only wines up and brings server-only wines down. The helpers lay the
 * RecyclerView out at a fixed size before reading its children.
 */
package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.TestHost;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyWinesFragmentTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
    }


    /** Saves a catalogue wine for this device on the server, as another install of it did earlier. */
    static void savedOnServer(TalbeTixApplication app, String brandId, String favorite, String entryId) throws Exception {
        // Posts the same form fields as a wine save to the URL from ApiUrls, with timestamp and
        // entryid set to the same value and winerank fixed at 4.0.
        new HttpUtils().postRequest(ApiUrls.getSaveWineGeoUrl(app), new FormEncodingBuilder()
                .add("myWines", "false").add("brandid", brandId).add("favorite", favorite).add("wishlist", "false")
                .add("winerank", "4.0").add("tastingnotes", "").add("ratewine", "false")
                .add("timestamp", entryId).add("entryid", entryId));
    }

    /** Waits for My Wines to hold count wines, then opens the My Wines tab and taps the one at index. */
    static WineDetail openFromMyWines(TalbeTixViewManager main, int count, int index) {
        // The count must be reached before the list is read; otherwise the row at index may not
        // exist yet.
        TestHost.runUntil(() -> new MyWinesDatabase(main).getWineList(0, 0).size() == count);
        RecyclerView list = myWinesList(main);
        // The return value is ignored; the call is made for its measure and layout, so that the
        // row at index exists as a child view.
        titles(list);
        list.getChildAt(index).performClick();
        return TestHost.follow(main, WineDetail.class);
    }

    /** Hands the main screen the intent that from starts for it, as the device does for CLEAR_TOP | SINGLE_TOP. */
    static void backToMyWines(Activity from, TalbeTixViewManager main) {
        // A one-element array lets the lambda store the matching intent for use after runUntil
        // returns.
        Intent[] back = new Intent[1];
        TestHost.runUntil(() -> {
            // Takes the started intents one at a time and skips any not aimed at
            // TalbeTixViewManager. Returning false when the queue is empty lets runUntil try again
            // later.
            while ((back[0] = shadowOf(from).getNextStartedActivity()) != null)
                if (back[0].getComponent() != null && back[0].getComponent().getClassName().equals(TalbeTixViewManager.class.getName()))
                    return true;
            return false;
        });
        assertEquals("OPEN_MYWINES", back[0].getAction());
        assertTrue(from.isFinishing());
        main.onNewIntent(back[0]);
    }

    @Test
    public void syncBringsTheServersWinesOnceAndTheListsShowThem() throws Exception {
        // On the first start, one server-only wine with favorite "true" is brought down to the
        // device.
        savedOnServer(app, "1005", "true", "1500000000000");
        TestHost.mainScreen();
        TestHost.runUntil(() -> new MyWinesDatabase(app).getWineList(0, 0).size() == 1);

        // Saved on this device, then the app is opened again the next day.
        MyWinesDatabase.saveWine(app, 0, new JSONObject().put("brandid", "1001")
                .put("brandtitle", "Meadow Ridge Cabernet Sauvignon").put("brandprice", "$24.99"), "1600000000000", 0, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // An old sync date makes the next start sync again. The wait below for the date to change
        // shows that the sync ran.
        prefs.edit().putString("mywinesSyncDate", "01-01-2000").commit();
        TalbeTixViewManager main = TestHost.mainScreen();
        TestHost.runUntil(() -> !prefs.getString("mywinesSyncDate", "").equals("01-01-2000"));
        // The device-only wine reaches the server, which then has 2 entries, and the device also
        // ends with 2, not 3. This shows the wine synced earlier was not copied a second time.
        TestHost.runUntil(() -> server.savedWines(app.getBridgeToken()).size() == 2);
        TestHost.runUntil(() -> new MyWinesDatabase(app).getWineList(0, 0).size() == 2);

        RecyclerView list = myWinesList(main);
        // The wine with the later entry id (1600000000000) is listed before the one with
        // 1500000000000.
        assertEquals(List.of("Meadow Ridge Cabernet Sauvignon", "Golden Oak Chardonnay"), titles(list));
        // The favorites filter leaves only the wine seeded with favorite "true".
        main.findViewById(R.id.favorites).performClick();
        assertEquals(List.of("Golden Oak Chardonnay"), titles(list));

        list.getChildAt(0).performClick();
        WineDetail detail = TestHost.follow(main, WineDetail.class);
        assertEquals("Golden Oak Chardonnay", WineDetailTest.text(detail, R.id.title));
        // Opened from My Wines, the detail screen shows the fam_mywines menu and hides fam.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fam_mywines).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.fam).getVisibility());
    }

    @Test
    public void aRowScrolledIntoViewShowsItsOwnWinesRating() throws Exception {
        TalbeTixViewManager main = TestHost.mainScreen();
        // Saves eight wines with brand ids 901 to 908 and entry ids 1600000000001 to
        // 1600000000008. Only Wine 1 has rank "0"; the others have 4.0.
        for (int i = 1; i <= 8; i++)
            MyWinesDatabase.saveWine(app, 0, new JSONObject().put("brandid", "90" + i).put("brandtitle", "Wine " + i).put("brandprice", "$10")
                    .put("winerank", i == 1 ? "0" : "4.0"), "160000000000" + i, 0, 0);
        RecyclerView list = myWinesList(main);
        // A list 150 px tall holds only a few rows, so scrolling to the end reuses row views. The
        // last row, Wine 1 with the smallest entry id, must show its own 0 rating, not a 4.0 left
        // over from a reused row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 150);
        list.scrollBy(0, 100000);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Wine 1", ((TextView) last.findViewById(R.id.brandtitle)).getText().toString());
        assertEquals(0f, ((RatingBar) last.findViewById(R.id.winerank)).getRating(), 0f);
    }

    /** Selects the My Wines tab and gives its list. */
    static RecyclerView myWinesList(TalbeTixViewManager main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // The fragment is found by its type among those the manager holds, not by its pager
        // position.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyWinesFragment)
                return f.getView().findViewById(R.id.recyclerView);
        throw new AssertionError("no My Wines tab");
    }

    static List<String> titles(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED with size 0. The 1080x1920 layout then creates child
        // views only for the rows that fit, and only those rows are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.brandtitle)).getText().toString());
        return titles;
    }
}
