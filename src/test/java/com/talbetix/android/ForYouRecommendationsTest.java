/*
 * Covers the recommendations screen that a For You picks link opens. picks() saves a profile,
 * starts ForYouAppIndex with a VIEW intent for the link, and follows it to ForYouRecommendations.
 * One test checks the carousel and the subscription card: logged out it asks for a login and leads
 * to LoginRegister, and logged in its button opens the subscription page. The other scrolls a long
 * carousel to its end and checks that each row holds only one card strip.
 */
package com.talbetix.android;

import static com.talbetix.android.ForYouSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.talbetix.TestHost;
import com.talbetix.android.appindex.ForYouAppIndex;
import com.talbetix.android.utils.ApiUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForYouRecommendationsTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    /** Opens the picks link with this profile saved and returns the screen it leads to. */
    private static ForYouRecommendations picks(String profile) {
        // commit() writes the profile synchronously, so it is saved before the link screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("foryouPreferences", profile).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/for-you/picks/tonight"));
        ForYouAppIndex index = Robolectric.buildActivity(ForYouAppIndex.class, link).setup().get();
        return TestHost.follow(index, ForYouRecommendations.class);
    }

    @Test
    public void linkShowsPicksAndSubscriptionCardWantsALoginFirst() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ForYouRecommendations recs = picks(RED_BOLD_PROFILE);
        RecyclerView list = recs.findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> list.getChildCount() > 0);
        assertEquals(Collections.singletonList("Cabernet Sauvignon 1"), carousel(list));

        recs.findViewById(R.id.fab_card).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_required), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's action is posted to the main looper, so the looper is idled before
        // the started screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginRegister.class.getName(), shadowOf(recs).getNextStartedActivity().getComponent().getClassName());

        // Setting logInState to "loggedIn" is enough for the card button to skip the login prompt.
        prefs.edit().putString("logInState", "loggedIn").commit();
        recs.findViewById(R.id.fab_card_button).performClick();
        Intent page = shadowOf(recs).getNextStartedActivity();
        assertEquals(TalbeTixWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.getSubscriptionUrl((TalbeTixApplication) app), page.getStringExtra("url"));
    }

    @Test
    public void aRowScrolledIntoViewShowsOnlyItsOwnWines() {
        // A colour is listed but none is picked, so every varietal comes back, one row each.
        RecyclerView list = picks("{\"priceRanges\":[],\"varietalColors\":[{\"varietalColor\":\"Red\",\"varietalColorFlag\":0,\"varietalTypes\":[]}]}")
                .findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> list.getChildCount() > 0);
        // The large offset scrolls the list to its last row, so recycled row views are checked
        // with new data.
        list.scrollBy(0, 100000);
        List<String> rows = carousel(list);
        // The last row is Riesling with two cards.
        assertEquals("Riesling 2", rows.get(rows.size() - 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            // label_list must hold exactly one child, the card strip that cards() reads, so a
            // recycled row cannot keep another varietal's strip beside its own.
            assertEquals(rows.get(i), 1, ((ViewGroup) list.getChildAt(i).findViewById(R.id.label_list)).getChildCount());
        }
    }
}
