/*
 * Holds device, user and location state that the app's screens read through the shared Application
 * object. On startup it sets up crash reporting and the Facebook SDK, reads the package version,
 * picks a best last-known location and asks the Samsung Pay SDK whether payment is available. User
 * fields such as email, dates, login state, user state, sync flag and bridge token are stored in
 * default shared preferences and read back on each call. Location, version, password and payment
 * availability live only in fields. updateLocation turns a location into a region name only while
 * no user state is saved, and saveUserState stores a changed state and reports it to the server on
 * a background task. getStatusQuery and getQueryParams build query strings from these values.
 */
package com.talbetix.android;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class TalbeTixApplication extends Application {

    /**
     * bestAccuracy and bestLocationTime carry the chosen fix across updateLocation calls;
     * MIN_VALUE time means no fix has been chosen yet, and MAX_VALUE accuracy means no recent fix
     * is held.
     */
    private float bestAccuracy = Float.MAX_VALUE;
    private long bestLocationTime = Long.MIN_VALUE;

    private String locationText;
    private Location lastLocation;

    /**
     * Degrees scaled by 1,000,000, so a latitude of 40.5 is stored as 40500000.0; set by
     * updateLocation together with the plain degree fields below.
     */
    private double latitudeMicro;
    private double longitudeMicro;
    private double latitude;
    private double longitude;

    /**
     * Set by loadVersionInfo with an "android-" prefix added to the package's version name.
     */
    private String versionName;
    private int versionCode;
    /**
     * Region name from the geocoder, or "none"; the same value is written to the "userState"
     * preference by saveUserState.
     */
    private String userState;
    /** Kept in memory only, never in the preferences. */
    private String password;

    /**
     * Null until initSamsungPay runs, then false until the SDK status callback sets it; it is
     * concatenated into the query strings, so null appears as the text "null".
     */
    private Boolean samsungPayAvailable;
    private PartnerInfo partnerInfo;

    private JSONObject jsonObject;

    /**
     * Implements AsyncTask for separate thread to send
     * the saved user state to the server
     */
    private class UserStateSendTask extends AsyncTask<TalbeTixApplication, Integer, Void> {

        /**
         * Requests the user state URL for the given application
         */
        protected Void sendUserState(TalbeTixApplication... talbetix) {
            // Only the first argument is used; saveUserState passes the application itself.
            TalbeTixApplication talbetixApp = talbetix[0];
            try {
                // The response text is discarded. An IOException is only printed, and nothing
                // retries the request.
                new HttpUtils().getText(ApiUrls.getUserStateUrl(talbetixApp));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onSendDone(Void result) {

        }

        @Override
        protected Void doInBackground(TalbeTixApplication[] params) {
            return sendUserState(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSendDone(result);
        }
    }

    /**
     * Returns the stored token, or creates a random UUID on the first call and saves it, so later
     * calls and later launches return the same value.
     */
    public String getBridgeToken() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        String token = sharedPref.getString("bridgeToken", null);
        if (null == token || token.length() < 0) {
            token = UUID.randomUUID().toString();
            editor.putString("bridgeToken", token);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the token, so an immediate second call reads it.
            editor.apply();
        }
        return token;
    }

    /**
     * Stored as an int; getSyncWines returns 1 when this was never called.
     */
    public void setSyncWines(int syncWines) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("syncWines", syncWines);
        editor.apply();
    }

    public void setSamsungPayAvailable(Boolean payAvailable) {
        this.samsungPayAvailable = payAvailable;
    }

    /**
     * isLoggedIn treats only the exact string "loggedIn" as logged in; any other value reads as
     * logged out.
     */
    public void setLogInState(String logInState) {
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("logInState", logInState);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setJsonObject(JSONObject json) {
        this.jsonObject = json;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    public String getOsVersion() {
        String osVersion;
        if (Build.VERSION.RELEASE == null) {
            osVersion = "none";
        } else {
            osVersion = Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    public void setEmailAddress(String emailAddress) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("emailAddress", emailAddress);
        editor.apply();
    }

    /**
     * Joins brand, manufacturer and model with commas and URL-encodes the result so it fits in a
     * query string; for "acme", "Acme Co" and "X1" the commas become %2C and the space becomes
     * %20.
     */
    public String getHardwareInfo() {
        String model;
        if (Build.BRAND != null && Build.MANUFACTURER != null && Build.MODEL != null) {
            model = Build.BRAND + "," + Build.MANUFACTURER + "," + Build.MODEL;
            model = Uri.encode(model);
        } else {
            model = "none";
        }
        return model;
    }

    /**
     * Keeps the password in the field and removes any "password" key from the preferences.
     */
    public void setPassword(String password) {
        this.password = password;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("password");
        editor.apply();
    }

    /**
     * Starts an asynchronous status query; availability reads false from here on until the
     * callback arrives.
     */
    public void initSamsungPay() {
        try {
            partnerInfo = new PartnerInfo("YOUR_SAMSUNG_PAY_SERVICE_ID");
            SamsungPay paymentSession = new SamsungPay(this, partnerInfo);
            samsungPayAvailable = false;
            StatusListener paymentCallback = new StatusListener() {
                @Override
                public void onSuccess(int status, Bundle bundle) {
                    // Status 1 or 2 sets availability to true, SPAY_NOT_SUPPORTED sets it to
                    // false, and any other status leaves the current value.
                    switch (status) {
                        case SamsungPay.SPAY_NOT_SUPPORTED:
                            samsungPayAvailable = false;
                            break;
                        case 1:
                            samsungPayAvailable = true;
                            break;
                        case 2:
                            samsungPayAvailable = true;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFail(int errorCode, Bundle bundle) {
                    samsungPayAvailable = false;
                }
            };
            // The result arrives later, so query strings built right after onCreate can still
            // report false.
            paymentSession.getSamsungPayStatus(paymentCallback);
        } catch (Exception e) {
            // Any exception while creating the partner info or the SDK session also counts as
            // unavailable.
            samsungPayAvailable = false;
        }
    }

    /**
     * Compares the class's canonical name, ignoring case, with each running task's base activity,
     * so only activities at the root of a task are found.
     */
    public Boolean isActivityRunning(Class activityClass) {
        Boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public void setRegisterDate(String registerDate) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("registerDate", registerDate);
        editor.apply();
    }

    /**
     * Package info is read again on every call.
     */
    public String getAppVersion() {
        loadVersionInfo();
        return versionName;
    }

    public void setBirthDate(String birthDate) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor
                .putString("birthDate", birthDate);
        editor.apply();
    }

    /**
     * Each call runs updateLocation first, which reads every location provider and, while no state
     * is saved, may geocode on the calling thread.
     */
    public String getLocationText() {
        updateLocation();
        return locationText;
    }

    /**
     * Writes and sends the state only when none is saved or it differs from the saved one. With
     * "Ohio" saved, passing "Ohio" does nothing, while passing "none" stores it and starts one
     * send task.
     */
    public void saveUserState(String userState) {
        String savedState = getSavedUserState();
        if (savedState == null) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor
                    .putString("userState", userState);
            editor.apply();
            this.userState = userState;
            new UserStateSendTask().execute(this);
        } else {
            if (savedState.equals(userState)) {
                //do nothing
            } else {
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor
                        .putString("userState", userState);
                editor.apply();
                this.userState = userState;
                new UserStateSendTask().execute(this);
            }
        }
    }

    /**
     * Returns the field, not the preference. When a state is already saved, updateLocation does
     * not set this field, so it keeps whatever saveUserState last assigned in this process.
     */
    public String getUserState() {
        updateLocation();
        return userState;
    }

    /**
     * Returns true whenever the system reports an active network; its connection state is not
     * examined.
     */
    public boolean isNetworkAvailable() {

        boolean networkIsAvailable = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            networkIsAvailable = true;
        }

        return networkIsAvailable;
    }

    /**
     * Same parameters as getQueryParams but prefixed with "?" to start a query, for example
     * "?optout=false&osVersion=9&hardwareVersion=...&samsungpay=true&userState=N/A".
     */
    public String getStatusQuery() {

        return "?optout=" + (this.isAdsOptOut()) + "&osVersion=" + this.getOsVersion()
                + "&hardwareVersion=" + this.getHardwareInfo() + "&samsungpay=" + this.getSamsungPayStatus() + "&userState=" + getUserStateCode();

    }

    /**
     * Prefixed with "&" so it can be appended to a URL that already has a query.
     */
    public String getQueryParams() {
        return "&optout=" + (this.isAdsOptOut()) + "&osVersion=" + this.getOsVersion()
                + "&hardwareVersion=" + this.getHardwareInfo() + "&samsungpay=" + this.getSamsungPayStatus() + "&userState=" + getUserStateCode();
    }

    /**
     * False when the preference was never set.
     */
    public boolean isPushEnabled() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("pushPreference", false);

    }

    public boolean isStoreNotificationsEnabled() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("storeNotificationsPreference", false);

    }

    public File getBrandsFile() {
        String packageName = (String) this.getText(R.string.package_name);
        return getDatabasePath("brands");
    }

    public int getScreenWidth() {

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        return metrics.widthPixels;

    }

    public int getScreenHeight() {

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        return metrics.heightPixels;

    }

    /**
     * Crash reporting is set up first so failures in the later steps are reported; version info is
     * then loaded before location and payment.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.loadVersionInfo();
        this.updateLocation();
        this.initSamsungPay();
    }

    /**
     * Resolves the theme's actionBarSize attribute to a dimension resource and converts it to
     * whole pixels.
     */
    public int getActionBarHeight() {

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);

    }

    /**
     * Can be null before initSamsungPay has run.
     */
    private Boolean getSamsungPayStatus() {
        return samsungPayAvailable;
    }

    private Boolean isAdsOptOut() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("adsOptOut", false);

    }

    /**
     * If the package lookup fails, the fields keep their previous values: null and 0 on a fresh
     * start.
     */
    private void loadVersionInfo() {

        try {
            this.versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            this.versionName = "android-" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without fine-location permission. Both branches pick a fix the same way, but
     * only the branch with no saved state geocodes the fix and saves a state.
     */
    private void updateLocation() {


        long now;
        long bestLocationThreshold;
        LocationManager locationManager;
        if (getSavedUserState() == null) {
            //runtime permission check
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                now = System.currentTimeMillis();
                bestLocationThreshold = now - (1000 * 60 * 6); // 6 minutes ago
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Once the kept fix is more than six minutes old, or none is kept, the accuracy
                // bar is reset. A fix kept at 10 m accuracy that is now 8 minutes old can then be
                // replaced by a 50 m fix taken 1 minute ago.
                if (((now - this.bestLocationTime) > (1000 * 60 * 6)) || (bestLocationTime < 0)) {
                    this.bestAccuracy = Float.MAX_VALUE;
                }

                for (String provider : locationManager.getAllProviders()) {

                    Location location = locationManager.getLastKnownLocation(provider);

                    if (location != null) {

                        float accuracy = location.getAccuracy();

                        long time = location.getTime();
                        long testTime = now - time;

                        // A fix from the last six minutes wins if it is more accurate than the
                        // best so far. An older fix is taken only while no recent fix is held and
                        // it is newer than the kept one, so among stale fixes the latest one is
                        // kept.
                        if (time > bestLocationThreshold && accuracy < bestAccuracy) {
                            this.lastLocation = location;
                            this.bestAccuracy = accuracy;
                            this.bestLocationTime = time;
                        } else if (time < bestLocationThreshold && bestAccuracy == Float.MAX_VALUE && time > bestLocationTime) {
                            this.lastLocation = location;
                            this.bestLocationTime = time;
                        }
                    }
                }

                // No fix from any provider saves "none" as the state, which sends later calls to
                // the branch that only refreshes coordinates.
                if (this.lastLocation == null) {
                    this.locationText = "none";
                    this.userState = "none";
                    this.saveUserState(this.userState);
                } else {
                    this.locationText = Double.toString(lastLocation.getLatitude()) + "," + Double.toString(lastLocation.getLongitude());
                    this.latitudeMicro = lastLocation.getLatitude() * 1000000;
                    this.longitudeMicro = lastLocation.getLongitude() * 1000000;
                    this.latitude = lastLocation.getLatitude();
                    this.longitude = lastLocation.getLongitude();
                    try {
                        Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                        List<Address> addresses = null;
                        // Asks the platform geocoder for at most one address and uses its
                        // administrative area as the state.
                        addresses = gcd.getFromLocation(this.latitude, this.longitude, 1);
                        if (addresses.size() > 0) {
                            this.userState = addresses.get(0).getAdminArea();
                            this.saveUserState(this.userState);
                        } else {
                            this.userState = "none";
                            this.saveUserState(this.userState);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else  {
            //runtime permission check
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                now = System.currentTimeMillis();
                bestLocationThreshold = now - (1000 * 60 * 6); // 6 minutes ago
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (((now - this.bestLocationTime) > (1000 * 60 * 6)) || (bestLocationTime < 0)) {
                    this.bestAccuracy = Float.MAX_VALUE;
                }

                for (String provider : locationManager.getAllProviders()) {

                    Location location = locationManager.getLastKnownLocation(provider);

                    if (location != null) {

                        float accuracy = location.getAccuracy();
                        long time = location.getTime();
                        long testTime = now - time;

                        if (time > bestLocationThreshold && accuracy < bestAccuracy) {
                            this.lastLocation = location;
                            this.bestAccuracy = accuracy;
                            this.bestLocationTime = time;
                        } else if (time < bestLocationThreshold && bestAccuracy == Float.MAX_VALUE && time > bestLocationTime) {
                            this.lastLocation = location;
                            this.bestLocationTime = time;
                        }
                    }
                }

                if (this.lastLocation == null) {
                    this.locationText = "none";
                } else {
                    this.locationText = Double.toString(lastLocation.getLatitude()) + "," + Double.toString(lastLocation.getLongitude());
                    this.latitudeMicro = lastLocation.getLatitude() * 1000000;
                    this.longitudeMicro = lastLocation.getLongitude() * 1000000;
                    this.latitude = lastLocation.getLatitude();
                    this.longitude = lastLocation.getLongitude();
                }
            }
        }
    }

    public boolean isLoggedIn() {

        boolean isLoggedIn = false;
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference defaults to "loggedOut", which reads as not logged in.
            if (sharedPref.getString("logInState", "loggedOut").equals("loggedIn")) {
                isLoggedIn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isLoggedIn;

    }

    public String getEmailAddress() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("emailAddress", null);

    }

    public String getPassword() {

        return password;

    }

    public String getRegisterDate() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("registerDate", null);

    }

    public String getBirthDate() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("birthDate", null);

    }

    public String getSavedUserState() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("userState", null);

    }

    /**
     * Finds the saved state name in state_array and returns the entry at the same index in
     * state_code_array. "N/A" is returned when the name is null or not listed, and also for a
     * match at index 0, since only positions above 0 are mapped.
     */
    public String getUserStateCode() {
        String userStateCode = "N/A";
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String userState = sharedPref.getString("userState", null);
        String[] states = getResources().getStringArray(R.array.state_array);
        // indexOf gives -1 for a null or unknown name, which fails the range test.
        int position = Arrays.asList(states).indexOf(userState);
        if(position > 0 && position <= states.length) {
            String[] stateCodes = getResources().getStringArray(R.array.state_code_array);
            userStateCode = stateCodes[position];
        }
        return userStateCode;

    }

    public int getSyncWines() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 1 when setSyncWines was never called.
        return sharedPref.getInt("syncWines", 1);
    }
}
