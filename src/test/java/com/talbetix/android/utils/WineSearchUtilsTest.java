/*
 * Runs WineSearchUtils against a local StandInServer that the whole class shares. The app is
 * pointed at that server before any test runs. The tests check that a catalogue search returns
 * JSON items whose detail URLs lie under that server's base, and that a query with no match or an
 * unreachable address gives an empty list rather than an exception. They also pin the exact output
 * of the text and currency helpers.
 */
package com.talbetix.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbetix.android.TalbeTixApplication;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WineSearchUtilsTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        // Done before any test calls ApiUrls.getSearchUrl, so the search URL the tests pass
        // resolves to this server.
        server.pointAppAtMe();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void searchFindsCatalogueWinesWithTheirDetailUrls() throws Exception {
        TalbeTixApplication app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        ArrayList<String> results = WineSearchUtils.searchWines(app, "Merlot", "", ApiUrls.getSearchUrl(app));

        assertTrue(results.size() > 0);
        for (String result : results) {
            JSONObject item = new JSONObject(result);
            assertTrue(item.getString("title"), item.getString("title").toLowerCase().contains("merlot"));
            // Each wineJSON must be a path on the same server, so following a result's detail URL
            // stays on the local host.
            assertTrue(item.getString("wineJSON").startsWith(server.base() + "/"));
        }
    }

    @Test
    public void searchWithNoMatchIsEmptyAndUnreachableServerGivesNothing() {
        TalbeTixApplication app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        assertEquals(0, WineSearchUtils.searchWines(app, "Zzyzx Qwerty", "", ApiUrls.getSearchUrl(app)).size());
        // Port 1 on the loopback address refuses the connection, yet the call still returns an
        // empty list instead of throwing.
        assertEquals(0, WineSearchUtils.searchWines(app, "Merlot", "", "http://127.0.0.1:1/app/search").size());
    }

    @Test
    public void sanitizeDropsDigitPairsAndDecodesHtml() {
        // Digits are dropped two at a time while a lone digit stays: 2015 and 50 vanish here,
        // while in the next case 12 goes and 3 is kept.
        assertEquals("Cabernet %", WineSearchUtils.sanitizeText("Cabernet 2015 50%"));
        assertEquals("3 & 4", WineSearchUtils.sanitizeText("123 &amp; 4"));
        // The cents are padded to two places, so 1,234.5 becomes 1,234.50.
        assertEquals("$1,234.50", WineSearchUtils.formatCurrency("$1,234.5"));
    }
}
