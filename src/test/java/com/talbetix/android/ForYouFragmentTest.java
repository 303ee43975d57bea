/*
 * Covers the For You tab on the main screen across two paths. The first is a new user who sees the
 * empty profile card, builds a profile through ForYouProfile and ForYouFlavors, gets a
 * recommendations carousel and opens a wine, then changes the profile from the menu and sees the
 * carousel follow. The second starts with a saved profile and checks that the subscription card
 * opens its web page while online and shows an internet dialog while offline. The shared
 * ForYouSteps helpers do the picking, tapping and reading of rows.
 */
package com.talbetix.android;

import static com.talbetix.android.ForYouSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talbetix.TestHost;
import com.talbetix.android.utils.ApiUrls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ForYouFragmentTest {

    @Before
    public void setUp() {
        // Called before each test, ahead of any screen being opened.
        TestHost.server();
    }

    @Test
    public void invitesANewUserThenRecommendsWinesForTheProfileAndFollowsItsChanges() throws Exception {
        TalbeTixViewManager main = TestHost.mainScreen();
        View page = forYouPage(main);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The tab fills in after the main screen opens, so the test waits for the button layout
        // before it checks the empty state.
        TestHost.runUntil(() -> page.findViewById(R.id.button_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.profile_preferences).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Opening the tab on this empty state brings up the profile screen; so does the card.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        TestHost.follow(main, ForYouProfile.class);
        page.findViewById(R.id.profile_preferences).performClick();
        ForYouProfile profile = TestHost.follow(main, ForYouProfile.class);
        pickProfile(profile, "RED", "RICH, BOLD", "$20 TO $30");
        Intent done = pickFlavours(TestHost.follow(profile, ForYouFlavors.class), "BLACKBERRY", "PLUM");
        // The flavour screen's result intent targets the main screen, so it is handed back to main
        // as a new intent, as the system would deliver it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, done);
        TestHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // Each entry is a varietal heading followed by its card count, so this means a single
        // Cabernet Sauvignon row holding one wine.
        assertEquals(Collections.singletonList("Cabernet Sauvignon 1"), carousel(list));
        assertEquals(View.GONE, page.findViewById(R.id.profile_preferences).getVisibility());

        cards(list.getChildAt(0)).get(0).performClick();
        WineDetail detail = TestHost.follow(main, WineDetail.class);
        JSONObject wine = new JSONObject(detail.getIntent().getStringExtra("wineJson"));
        assertEquals("Meadow Ridge Cabernet Sauvignon", wine.getString("brandtitle"));
        // The comingFrom extra is checked for the exact value 24 that the card sets.
        assertEquals(24, detail.getIntent().getIntExtra("comingFrom", 0));

        // Changing the profile from the menu: the screen shows the saved choice, red styles.
        shadowOf(main).clickMenuItem(R.id.foryou);
        profile = TestHost.follow(main, ForYouProfile.class);
        RecyclerView styles = profile.findViewById(R.id.recyclerViewStyle);
        TestHost.runUntil(() -> styles.getChildCount() > 0);
        // Only red styles are listed because the saved profile is red.
        assertEquals(Arrays.asList("LIGHT, SOFT", "MEDIUM, SMOOTH", "RICH, BOLD"), labels(styles));
        // The colour is null, so no colour tile is tapped and the saved red is kept.
        pickProfile(profile, null, "MEDIUM, SMOOTH", "$15 TO $20");
        done = pickFlavours(TestHost.follow(profile, ForYouFlavors.class), "CHERRY");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, done);
        // The carousel reloads asynchronously after the new intent, so the test polls until it
        // shows the single Merlot row.
        TestHost.runUntil(() -> carousel(list).equals(Collections.singletonList("Merlot 1")));
    }

    @Test
    public void subscriptionCardOpensItsPageOnlineAndAsksForInternetOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // With a saved red profile the tab skips the empty state and shows the subscription card.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foryouPreferences", RED_BOLD_PROFILE).commit();
        TalbeTixViewManager main = TestHost.mainScreen();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        View card = main.findViewById(R.id.fab_card);
        TestHost.runUntil(() -> card.getVisibility() == View.VISIBLE);
        drain(main);

        card.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(TalbeTixWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.getSubscriptionUrl((TalbeTixApplication) app), page.getStringExtra("url"));

        // A null active network makes the app see no connection, so the second click shows a
        // dialog instead of starting a screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        card.performClick();
        assertEquals(app.getString(R.string.internet_try_again), dialogMessage());
    }
}
