/*
 * Checks the guide's food pairings from the guide tab down to the pairing page. The test edits a
 * stored guide answer so that it holds an HTML entity, opens Merlot's styles from guide tab 4, and
 * taps the pairings text of the "Soft" style. It then checks the Foods screen's subtitle and its
 * food list with the entity decoded. Last, it opens one food and checks the address loaded into
 * its WebView and the page that address serves.
 */
package com.talbetix.android;

import static com.talbetix.android.TabScreens.child;
import static com.talbetix.android.TabScreens.list;
import static com.talbetix.android.TabScreens.tap;
import static com.talbetix.android.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talbetix.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FoodsTest {

    @Test
    public void theFoodsOfAVarietalOpenTheirPairingsPage() throws Exception {
        TalbeTixViewManager main = TabScreens.openMain();
        TabScreens.updateGuide(main, "UPDATE hvAnswers SET answerApp = 'Lamb chops &amp; mint' WHERE ID = 40");
        VarietalStyle merlot = tap(main, TabScreens.tab(main, 4), "Merlot", VarietalStyle.class);
        child(list(merlot), "Soft").findViewById(R.id.parings_text).performClick();
        Foods foods = TestHost.follow(merlot, Foods.class);
        assertEquals("Merlot", texts(foods, R.id.subtitle).get(0));
        assertEquals(Arrays.asList("Grilled steak", "Lamb chops & mint", "Pork tenderloin", "Roast chicken"), texts(list(foods)));

        TalbeTixWebView page = tap(foods, list(foods), "Pork tenderloin", TalbeTixWebView.class);
        // The Robolectric shadow records the last URL handed to the WebView, so the page address
        // can be read without rendering anything.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        String token = ((TalbeTixApplication) foods.getApplication()).getBridgeToken();
        // Only the prefix is asserted: server base, guide path, pairing 41, then the app's bridge
        // token and "/geo/". Nothing after "/geo/" is checked.
        assertTrue(url, url.startsWith(TestHost.server().base() + "/app/guide/android-3.1/pairings/41/ud/" + token + "/geo/"));
        try (Scanner html = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one string.
            String shown = html.useDelimiter("\\A").next();
            assertTrue(shown.contains("Food pairing 41"));
            assertTrue(shown.contains("Twin Oaks Merlot"));
            assertFalse(shown, shown.contains("Cabernet"));
        }
    }
}
