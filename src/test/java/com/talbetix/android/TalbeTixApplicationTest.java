package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talbetix.TestHost;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalbeTixApplicationTest.HomeGeocoder.class)
public class TalbeTixApplicationTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private String token;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Read once so every URL and server lookup in a test uses the same token.
        token = app.getBridgeToken();
    }

    @Test
    public void locationFixGivesGeoTextAndHomeStateThatEveryUrlCarries() {
        // adsOptOut set to true shows up as optout=true in the status query.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsOptOut", true).commit();
        locatedIn(38.5816, -121.4944, "California");

        assertEquals("38.5816,-121.4944", app.getLocationText());
        // The full name "California" is saved locally, while the server receives the code "CA"
        // some time later.
        TestHost.runUntil(() -> "CA".equals(server.userState(token)));
        assertEquals("California", app.getSavedUserState());

        // Uri.encode percent-encodes the commas joining brand, manufacturer and model; userState
        // carries the code, not the name.
        String status = "?optout=true&osVersion=" + Build.VERSION.RELEASE
                + "&hardwareVersion=" + Uri.encode(Build.BRAND + "," + Build.MANUFACTURER + "," + Build.MODEL)
                + "&samsungpay=false&userState=CA";
        // The cart URL puts the status query first, then ud and geo as extra query parameters.
        assertEquals(server.base() + "/app/accounts/android-3.1/key/YOUR_API_KEY/cart" + status
                + "&ud=" + token + "&geo=38.5816,-121.4944", ApiUrls.getCartUrl(app));
        // The check URL instead carries ud and geo as path segments before /check, with the status
        // query last.
        assertEquals(server.base() + "/app/takeover/android-3.1/key/YOUR_API_KEY/ud/" + token
                + "/geo/38.5816,-121.4944/check" + status, ApiUrls.getCheckUrl(app));
    }

    @Test
    public void withoutPermissionOrFixNoStateAndAChosenStateOutlivesLaterFixes() {
        assertNull(app.getLocationText());
        // With no permission the text is null, so the URL holds the literal geo=null and
        // userState=N/A.
        assertTrue(ApiUrls.getCartUrl(app).endsWith("&userState=N/A&ud=" + token + "&geo=null"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once permission is granted but no fix exists, both location text and state read "none",
        // and the server is sent N/A.
        assertEquals("none", app.getLocationText());
        assertEquals("none", app.getSavedUserState());
        TestHost.runUntil(() -> "N/A".equals(server.userState(token)));

        // The state chosen here survives the California fix: Oregon stays saved and yields the
        // code OR.
        app.saveUserState("Oregon");
        locatedIn(38.5816, -121.4944, "California");
        assertEquals("38.5816,-121.4944", app.getLocationText());
        assertEquals("Oregon", app.getSavedUserState());
        assertEquals("OR", app.getUserStateCode());
        TestHost.runUntil(() -> "OR".equals(server.userState(token)));
    }

    private void locatedIn(double lat, double lng, String state) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy 10 and a current timestamp make the fix look fresh and precise.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HomeGeocoder.state = state;
    }

    /** The device's geocoding service (the app makes a new Geocoder each time): every fix lies in one state. */
    @Implements(Geocoder.class)
    public static class HomeGeocoder {
        /**
         * Static, because the shadow is applied to every Geocoder instance. It holds whatever
         * locatedIn last set, across tests too.
         */
        static String state;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns one Locale.US address whose only field set is the admin area. Coordinates
            // and maxResults are ignored.
            Address address = new Address(Locale.US);
            address.setAdminArea(state);
            return Collections.singletonList(address);
        }
    }
}
