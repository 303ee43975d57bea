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

@RunWith(RobolectricTestRunner.class)
public class ForYouRecommendationsTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    @Test
    public void linkShowsPicksAndSubscriptionCardWantsALoginFirst() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("foryouPreferences", RED_BOLD_PROFILE).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/for-you/picks/tonight"));
        ForYouAppIndex index = Robolectric.buildActivity(ForYouAppIndex.class, link).setup().get();
        ForYouRecommendations recs = TestHost.follow(index, ForYouRecommendations.class);
        RecyclerView list = recs.findViewById(R.id.recyclerView);
        TestHost.runUntil(() -> list.getChildCount() > 0);
        assertEquals(Collections.singletonList("Cabernet Sauvignon 1"), carousel(list));

        recs.findViewById(R.id.fab_card).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_required), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginRegister.class.getName(), shadowOf(recs).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("logInState", "loggedIn").commit();
        recs.findViewById(R.id.fab_card_button).performClick();
        Intent page = shadowOf(recs).getNextStartedActivity();
        assertEquals(TalbeTixWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.getSubscriptionUrl((TalbeTixApplication) app), page.getStringExtra("url"));
    }
}
