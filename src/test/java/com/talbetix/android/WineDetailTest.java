/*
 * Robolectric tests of the wine detail screen, reached the ways a user reaches it: from search
 * results, from a recommendation's wine JSON, and from My Wines. They read the displayed fields
 * and drive the floating action menu's buy, save and delete buttons and the favourite and
 * wish-list rows. Outcomes are checked in three places: the snackbar text, the local My Wines
 * database, and the server's saved wines for the bridge token. snackbar walks the whole view tree,
 * so callers, including tests in other packages, need no handle on the Snackbar itself.
 */
package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talbetix.TestHost;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.libraries.fab.FloatingActionMenu;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WineDetailTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // The first start installs the empty My Wines database.
        Robolectric.buildActivity(MyWinesLoadDefaultDB.class).create().destroy();
    }

    @Test
    public void wineFromSearchIsShownSavedAndFavourited() throws Exception {
        // The first search result is brand 1001; its title fills in after a background load, hence
        // the wait.
        WineDetail detail = openFromSearch("Meadow Ridge");
        TestHost.runUntil(() -> text(detail, R.id.title).equals("Meadow Ridge Cabernet Sauvignon"));
        assertEquals("2016", text(detail, R.id.vintage));
        assertEquals("$24.99", text(detail, R.id.price));
        assertEquals(app.getString(R.string.wine_details_acclaim_title), text(detail, R.id.badge_text1));
        assertEquals("92 points, Tasting Panel", text(detail, R.id.rating));
        // A delta of 0 works because 4.5 is exact as a float.
        assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.rating_rating)).getRating(), 0f);
        assertEquals("Cabernet Sauvignon", text(detail, R.id.varietal_label));
        assertEquals("Grilled steak, lamb chops, aged cheddar", text(detail, R.id.pairing));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.youtube_layout).getVisibility());
        // The notes section stays hidden for this wine opened from search.
        assertEquals(View.GONE, detail.findViewById(R.id.your_notes_layout).getVisibility());
        assertEquals(app.getString(R.string.fab_buy), label(detail, R.id.fab_buy));
        // The view of brand 1001 is reported to the server asynchronously, so it is polled for.
        TestHost.runUntil(() -> server.brandTracks().contains("1001"));

        FloatingActionMenu menu = detail.findViewById(R.id.fam);
        // The menu is opened first, as a user must, and the click on save collapses it again.
        openMenu(menu);
        detail.findViewById(R.id.fab_save).performClick();
        assertFalse(menu.isExpanded());
        // The snackbar joins the wine title directly to the wine_brand_saved string, with no
        // separator added here.
        TestHost.runUntil(() -> snackbar(detail, "Meadow Ridge Cabernet Sauvignon" + app.getString(R.string.wine_brand_saved)));
        // The server save happens in the background; the entryid it assigns is compared with the
        // local favourite below.
        TestHost.runUntil(() -> server.savedWines(app.getBridgeToken()).size() == 1);
        Map<String, String> onServer = server.savedWines(app.getBridgeToken()).get(0);
        assertEquals("1001", onServer.get("brandid"));

        detail.findViewById(R.id.favorite_layout).performClick();
        TestHost.runUntil(() -> snackbar(detail, "Meadow Ridge Cabernet Sauvignon" + app.getString(R.string.wine_brand_update_favorite)));
        // getWineList(1, 0) reads the favourites. Its single row carries the server's entryid, so
        // both records describe the same save.
        List<String> favourites = new MyWinesDatabase(app).getWineList(1, 0);
        assertEquals(1, favourites.size());
        JSONObject row = new JSONObject(favourites.get(0));
        assertEquals("1001", row.getString("brandid"));
        assertEquals(onServer.get("entryid"), row.getString("entryid"));

        openMenu(menu);
        detail.findViewById(R.id.fab_buy).performClick();
        TalbeTixWebView page = TestHost.follow(detail, TalbeTixWebView.class);
        // The buy button for this wine opens the subscription page in the in-app web screen,
        // passed as the url extra.
        assertEquals(ApiUrls.getSubscriptionUrl(app), page.getIntent().getStringExtra("url"));
    }

    @Test
    public void buyFindAndRequestOpenTheirPagesOnlineAndWishListSavesOffline() throws Exception {
        // Brand 1008's button reads find and brand 1012's reads request; each opens a server path
        // ending in its brand ID.
        WineDetail find = fromRecommendations("1008");
        assertEquals(app.getString(R.string.fab_find), label(find, R.id.fab_buy));
        openMenu(find.findViewById(R.id.fam));
        find.findViewById(R.id.fab_buy).performClick();
        assertEquals(server.base() + "/app/find/1008", TestHost.follow(find, TalbeTixWebView.class).getIntent().getStringExtra("url"));

        WineDetail request = fromRecommendations("1012");
        assertEquals(app.getString(R.string.fab_request), label(request, R.id.fab_buy));
        openMenu(request.findViewById(R.id.fam));
        request.findViewById(R.id.fab_buy).performClick();
        assertEquals(server.base() + "/app/request/1012", TestHost.follow(request, TalbeTixWebView.class).getIntent().getStringExtra("url"));

        // With no active network, the same button shows the internet_required dialog and starts no
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openMenu(request.findViewById(R.id.fam));
        request.findViewById(R.id.fab_buy).performClick();
        assertEquals(app.getString(R.string.internet_required), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertNull(shadowOf(request).getNextStartedActivity());

        // Wish-listing still works offline: the wine goes into the local wish list (2), not into
        // favourites (1), and nothing reaches the server.
        request.findViewById(R.id.wishlist_layout).performClick();
        TestHost.runUntil(() -> snackbar(request, "Alpine Meadow Dry Riesling" + app.getString(R.string.wine_brand_update_wishlist)));
        assertEquals(1, new MyWinesDatabase(app).getWineList(2, 0).size());
        assertEquals(0, new MyWinesDatabase(app).getWineList(1, 0).size());
        assertTrue(server.savedWines(app.getBridgeToken()).isEmpty());
    }

    @Test
    public void deletingASavedWineAsksFirstThenRemovesItHereAndOnTheServer() throws Exception {
        // Brand 1006 is saved on the server before the main screen is built, so My Wines lists it.
        MyWinesFragmentTest.savedOnServer(app, "1006", "false", "1500000000000");
        TalbeTixViewManager main = TestHost.mainScreen();
        WineDetail detail = MyWinesFragmentTest.openFromMyWines(main, 1, 0);
        assertEquals("Willow Lane Pinot Noir", text(detail, R.id.title));

        // Wines opened from My Wines use a separate menu, fam_mywines, which holds the delete
        // button.
        openMenu(detail.findViewById(R.id.fam_mywines));
        detail.findViewById(R.id.fab_mwdelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_wine), shadowOf(confirm).getMessage().toString());
        // Only the positive button deletes; the wine then leaves both the server's list and the My
        // Wines screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MyWinesFragmentTest.backToMyWines(detail, main);
        assertTrue(server.savedWines(app.getBridgeToken()).isEmpty());
        assertTrue(MyWinesFragmentTest.titles(MyWinesFragmentTest.myWinesList(main)).isEmpty());
    }

    /** Opens a wine the way a recommendation card does: its whole wine object as JSON. */
    private WineDetail fromRecommendations(String brandId) throws Exception {
        // The brand value of the server's reply, as text, is what WineDetail.start receives; the
        // other start arguments are the same for every call.
        String brand = new JSONObject(HttpUtils.postForString(server.base() + "/app/wine/android-3.1/brand/" + brandId)).getString("brand");
        // A bare host activity starts the screen, so the started intent can be read back through
        // its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WineDetail.start(host, true, 24, "0", brandId, brand);
        return TestHost.follow(host, WineDetail.class);
    }

    private static String label(Activity activity, int fab) {
        // Each fab here is a ViewGroup whose first child is its text label.
        return ((TextView) ((ViewGroup) activity.findViewById(fab)).getChildAt(0)).getText().toString();
    }

    /** Searches for term and opens the first wine found, as a user does. */
    static WineDetail openFromSearch(String term) {
        // The searchTerm extra makes ScanSearch search on start; results arrive asynchronously, so
        // the list is polled until it has a row.
        ScanSearch search = Robolectric.buildActivity(ScanSearch.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanSearch.class).putExtra("searchTerm", term)).setup().get();
        RecyclerView results = search.findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        return TestHost.follow(search, WineDetail.class);
    }

    static void openMenu(FloatingActionMenu menu) {
        // The menu's own toggle button is its last child; the assert catches a click that did not
        // expand the menu.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertTrue(menu.isExpanded());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True when a snackbar showing this text is on the activity's screen. */
    public static boolean snackbar(Activity activity, String text) {
        return has(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a view with the snackbar_text id whose text matches exactly, stopping
     * at the first match. Any view carrying that id is cast to TextView.
     */
    private static boolean has(View v, String text) {
        if (v.getId() == R.id.snackbar_text && ((TextView) v).getText().toString().equals(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
