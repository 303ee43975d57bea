/*
 * Covers the For You profile screen, opened directly with Robolectric and with colour, style and
 * price tiles tapped like a finger. The first test builds a red profile, checks the flavour grid,
 * and checks the payload that VarietalJsonUtils builds from the saved preference. The second walks
 * through every incomplete choice that must bring up the "select" dialog, including when styles
 * change with the colour and when a flavour is toggled twice. The third points the backend at a
 * closed port and checks that the screen still shows built-in default choices.
 */
package com.talbetix.android;

import static com.talbetix.android.ForYouSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talbetix.TestHost;
import com.talbetix.android.utils.VarietalJsonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ForYouProfileTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.server();
    }

    private ForYouProfile open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any tap.
        return Robolectric.buildActivity(ForYouProfile.class, new Intent(app, ForYouProfile.class)).setup().get();
    }

    @Test
    public void buildsARedProfileWithTwoFlavoursAndLeadsToRecommendations() throws Exception {
        ForYouProfile profile = open();
        pickProfile(profile, "RED", "RICH, BOLD", "$20 TO $30");
        ForYouFlavors flavours = TestHost.follow(profile, ForYouFlavors.class);
        // The header is built from the chosen style and colour in their title-case spelling.
        assertEquals("Rich, Bold Red flavors", ((TextView) flavours.findViewById(R.id.fragment_hdr_question)).getText().toString());
        RecyclerView grid = flavours.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("BLACKBERRY", "BLUEBERRY", "BLACK CHERRY", "PLUM", "MOCHA", "LICORICE", "SPICES", "EARTHY", "NUTTY"), labels(grid));

        Intent next = pickFlavours(flavours, "BLACKBERRY", "PLUM");
        assertEquals(TalbeTixViewManager.class.getName(), next.getComponent().getClassName());
        assertEquals("OPEN_FORYOU_RECOMMENDATIONS", next.getAction());
        // The profile saved on the way to recommendations is read back from default shared
        // preferences.
        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("foryouPreferences", null);
        JSONObject sent = new JSONObject(VarietalJsonUtils.buildRequestPayload((TalbeTixApplication) app, saved));
        // Tiles show upper-case labels, while the payload carries "Red", "Rich, Bold" and "$20 to
        // $30" in their stored casing.
        assertEquals("Red", sent.getString("varietalColor"));
        assertEquals("Rich, Bold", sent.getString("varietalType"));
        // Flavour tags stay upper case and keep the order in which they were tapped.
        assertEquals("[\"BLACKBERRY\",\"PLUM\"]", sent.getJSONArray("varietalTags").toString());
        assertEquals("$20 to $30", sent.getString("priceRange"));
    }

    @Test
    public void buttonsAskUntilColourStyleUnderItPriceAndAFlavourArePicked() {
        ForYouProfile profile = open();
        RecyclerView colours = profile.findViewById(R.id.recyclerViewColor);
        RecyclerView styles = profile.findViewById(R.id.recyclerViewStyle);
        TestHost.runUntil(() -> colours.getChildCount() > 0);
        String pick = app.getString(R.string.for_you_select);
        profile.findViewById(R.id.fab).performClick();
        // dialogMessage dismisses each dialog, so every following press is checked against a newly
        // shown dialog.
        assertEquals(pick, dialogMessage());
        tap(colours, "RED");
        profile.findViewById(R.id.fab).performClick();
        assertEquals(pick, dialogMessage());
        tap(styles, "RICH, BOLD");
        profile.findViewById(R.id.fab).performClick();
        assertEquals(pick, dialogMessage());
        // A price with a style of the other colour is not enough.
        tap(colours, "WHITE");
        // Switching to white swaps the style list for the white styles, so the rich, bold pick
        // made under red is no longer offered.
        assertEquals(Arrays.asList("LIGHT, CRISP", "MEDIUM, SOFT", "RICH, CREAMY"), labels(styles));
        tap(profile.findViewById(R.id.recyclerViewPrice), "$20 TO $30");
        profile.findViewById(R.id.fab).performClick();
        assertEquals(pick, dialogMessage());
        tap(colours, "RED");
        // Switching back to red is enough to go on, so the red style picked earlier is kept while
        // white was showing.
        profile.findViewById(R.id.fab).performClick();

        ForYouFlavors flavours = TestHost.follow(profile, ForYouFlavors.class);
        String flavour = app.getString(R.string.for_you_select_flavor);
        // With no flavour tapped, no screen is started and pickFlavours returns null.
        assertNull(pickFlavours(flavours));
        assertEquals(flavour, dialogMessage());
        // Tapping PLUM twice toggles it on and back off, leaving no flavour picked.
        assertNull(pickFlavours(flavours, "PLUM", "PLUM"));
        assertEquals(flavour, dialogMessage());
        assertEquals("OPEN_FORYOU_RECOMMENDATIONS", pickFlavours(flavours, "MOCHA").getAction());
    }

    @Test
    public void unreachableServerLeavesTheBuiltInDefaultProfile() throws Exception {
        int closed;
        // Port 0 lets the system choose a free loopback port, and the socket closes at the end of
        // the try block, so nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The talbetix.backend property sends the app's requests to the closed port, so every
        // request fails to connect.
        System.setProperty("talbetix.backend", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed);
        try {
            ForYouProfile profile = open();
            RecyclerView prices = profile.findViewById(R.id.recyclerViewPrice);
            TestHost.runUntil(() -> prices.getChildCount() > 0);
            assertEquals(Arrays.asList("UNDER $10", "$10 TO $15", "$15 TO $20", "$20 TO $30", "OVER $30"), labels(prices));
            // The defaults list white first, and white's styles are the ones shown.
            assertEquals(Arrays.asList("WHITE", "RED"), labels(profile.findViewById(R.id.recyclerViewColor)));
            assertEquals(Arrays.asList("LIGHT, CRISP", "MEDIUM, SOFT", "RICH, CREAMY"), labels(profile.findViewById(R.id.recyclerViewStyle)));
            profile.findViewById(R.id.fab).performClick();
            assertEquals(app.getString(R.string.for_you_select), dialogMessage());
        } finally {
            // Called in finally so it runs whether or not the assertions pass, after the backend
            // property was pointed at the closed port.
            TestHost.server();
        }
    }
}
