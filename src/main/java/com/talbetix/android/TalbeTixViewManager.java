/*
 * Runs the main tabbed screen: a navigation drawer, a five-page view pager, a floating button
 * whose action depends on the current page, and a card showing remaining label-scan credits.
 * onCreate wires every view and listener, and setupTabs builds the pager and the page-change
 * listener that shows or hides the buttons and calls checkTakeover. On the scan page, the floating
 * button reads the form, saves the wine locally with SaveWineTask and, when online and logged in,
 * posts it with UploadWineTask. The scan count is cached in default preferences under
 * "imageRecognitionCount", which both count tasks and the card's click handler read and write.
 */
package com.talbetix.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.amazon.s3_transfer_manager.network.NetworkServiceLauncher;
import com.talbetix.amazon.sns.MessageReceivingService;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.WineSearchUtils;
import com.talbetix.payments.inapppurchase.google.PurchaseLabelImageScans;
import com.talbetix.payments.inapppurchase.google.PurchaseRemoveAds;
import com.talbetix.payments.inapppurchase.google.RestorePurchases;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the main tabs. Its pager positions 0 to 4 are hard-coded in onFabPressed,
 * onPageSelected, SaveWineTask and onNewIntent, so they must match the order used in
 * setupViewPager.
 */
public class TalbeTixViewManager extends BaseActivity implements ScanFragment.ScanCallback {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Built once in setupViewPager. It holds the live fragment instances that onFabPressed,
     * SaveWineTask and onNewIntent reach by position.
     */
    private TabPagerAdapter pagerAdapter;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Application object used for login state, network checks, URL building and the takeover JSON.
     * It is set at the start of onCreate, before any other method reads it.
     */
    private TalbeTixApplication app;
    private ViewPager viewPager;
    private SharedPreferences prefs;
    /**
     * Shows the remaining scan count. refreshScanCount hides it, and only a count task's
     * onPostExecute makes it visible again.
     */
    private Button imageCountNumber;

    /**
     * Static, so it is shared by every instance and stays false for the rest of the process once
     * the first onResume clears it.
     */
    public static Boolean isFirstLaunch = true;

    /**
     * Cached copy of the "adsOptOut" preference. It is re-read before each use in the drawer code,
     * so a purchase made elsewhere shows up on the next menu build or selection.
     */
    private Boolean adsOptOut;
    private FloatingActionButton fab;
    private CardView fabCard;
    private ImageButton fabCardButton;
    private TextView imageCountText;
    private CardView imageCountCard;

    private Boolean initialized = false;

    /**
     * Sets the first titles of the login and upgrade items from current state, then installs the
     * selection listener. That listener re-derives every title on each tap, so the first titles
     * only matter until the first selection.
     */
    private void setupNavigationMenu(NavigationView navigationView) {

        final Menu menu = navigationView.getMenu();

        final MenuItem loginregister_nav = menu.findItem(R.id.login_register);

        if (app.isLoggedIn()) {
            loginregister_nav.setTitle(R.string.logout);
        } else {
            loginregister_nav.setTitle(R.string.login_register);
        }

        adsOptOut = prefs.getBoolean("adsOptOut", false);

        final MenuItem upgraderemoveads_nav = menu.findItem(R.id.upgrade_remove_ads);

        if(adsOptOut) {
            upgraderemoveads_nav.setTitle(Html.fromHtml("<font color='#757575'>Upgraded - No More Ads</font>"));
        } else {
            upgraderemoveads_nav.setTitle(Html.fromHtml("<font color='#757575'>Upgrade - Remove Ads</font>"));
        }

        // On each selection, every item is first reset to grey (#757575) text, then the chosen
        // case turns its own title red (#c40000). Only the item tapped last stays highlighted.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        final MenuItem loginregister_nav = menu.findItem(R.id.login_register);
                        if (app.isLoggedIn()) {
                            loginregister_nav.setTitle(R.string.logout);
                            loginregister_nav.setTitle(Html.fromHtml("<font color='#757575'>Logout</font>"));
                        } else {
                            loginregister_nav.setTitle(R.string.login_register);
                            loginregister_nav.setTitle(Html.fromHtml("<font color='#757575'>Login / Register</font>"));
                        }
                        final MenuItem pendingorders_nav = menu.findItem(R.id.cart_pending_orders);
                        pendingorders_nav.setTitle(Html.fromHtml("<font color='#757575'>Cart &#38; Pending Orders</font>"));

                        final MenuItem myprofile_nav = menu.findItem(R.id.my_profile);
                        myprofile_nav.setTitle(Html.fromHtml("<font color='#757575'>My Profile</font>"));

                        final MenuItem upgraderemoveads_nav = menu.findItem(R.id.upgrade_remove_ads);
                        // Read again here because a purchase screen opened from this menu may have
                        // changed the preference since the menu was built.
                        adsOptOut = prefs.getBoolean("adsOptOut", false);
                        if(adsOptOut) {
                            upgraderemoveads_nav.setTitle(Html.fromHtml("<font color='#757575'>Upgraded - No More Ads</font>"));
                        } else {
                            upgraderemoveads_nav.setTitle(Html.fromHtml("<font color='#757575'>Upgrade - Remove Ads</font>"));
                        }

                        final MenuItem scannercredits_nav = menu.findItem(R.id.label_scanner_credits);
                        scannercredits_nav.setTitle(Html.fromHtml("<font color='#757575'>Label Scanner Credits</font>"));

                        final MenuItem restorepurchases_nav = menu.findItem(R.id.restore_in_app_purchases);
                        restorepurchases_nav.setTitle(Html.fromHtml("<font color='#757575'>Restore Purchases</font>"));

                        final MenuItem welcome_nav = menu.findItem(R.id.welcome_screen);
                        welcome_nav.setTitle(Html.fromHtml("<font color='#757575'>App Intro</font>"));

                        switch (menuItem.getItemId()) {
                            case R.id.login_register:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>Login / Register</font>"));
                                // When logged in, this item acts as logout: it only sets the local
                                // state to "loggedOut" and needs no network. The plain
                                // login_register title then replaces the red one set just above.
                                if (app.isLoggedIn()) {
                                    app.setLogInState("loggedOut");
                                    navigationView.getMenu().findItem(R.id.login_register).setTitle(R.string.login_register);
                                } else if (app.isNetworkAvailable()) {
                                    LoginRegister.launch(TalbeTixViewManager.this);
                                } else {
                                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                }
                                break;
                            case R.id.cart_pending_orders:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>Cart &#38; Pending Orders</font>"));
                                if (app.isNetworkAvailable()) {
                                    CartWebView.start(TalbeTixViewManager.this, ApiUrls.getCartUrl(app));
                                } else {
                                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                }
                                break;
                            case R.id.my_profile:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>My Profile</font>"));
                                if (app.isNetworkAvailable()) {
                                    TalbeTixWebView.start(TalbeTixViewManager.this, ApiUrls.getProfileUrl(app));
                                } else {
                                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                }
                                break;
                            case R.id.upgrade_remove_ads:
                                adsOptOut = prefs.getBoolean("adsOptOut", false);
                                // Once ads are already removed, the item stays grey and nothing is
                                // launched, so the purchase screen cannot be opened twice from
                                // here.
                                if(adsOptOut) {
                                    menuItem.setTitle(Html.fromHtml("<font color='#757575'>Upgraded - No More Ads</font>"));
                                } else {
                                    menuItem.setTitle(Html.fromHtml("<font color='#c40000'>Upgrade - Remove Ads</font>"));
                                    if (app.isNetworkAvailable()) {
                                        Intent purchaseRequest = new Intent(TalbeTixViewManager.this,
                                                PurchaseRemoveAds.class);
                                        startActivity(purchaseRequest);
                                    } else {
                                        WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                    }
                                }
                                break;
                            case R.id.label_scanner_credits:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>Label Scanner Credits</font>"));
                                if (app.isNetworkAvailable()) {
                                    PurchaseLabelImageScans.launch(TalbeTixViewManager.this);
                                } else {
                                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                }
                                break;
                            // The only case that needs no network check and the only one that
                            // closes the drawer. The other cases leave the drawer open behind the
                            // screen they start.
                            case R.id.welcome_screen:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>App Intro</font>"));
                                Intent welcomeRequest = new Intent(TalbeTixViewManager.this,
                                        TalbeTixWelcome.class);
                                startActivity(welcomeRequest);
                                drawerLayout.closeDrawers();
                                break;
                            case R.id.restore_in_app_purchases:
                                menuItem.setTitle(Html.fromHtml("<font color='#c40000'>Restore Purchases</font>"));
                                if (app.isNetworkAvailable()) {
                                    Intent restoreRequest = new Intent(TalbeTixViewManager.this,
                                            RestorePurchases.class);
                                    startActivity(restoreRequest);
                                } else {
                                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                                }
                                break;
                        }
                        // Returning true marks the item as handled for every case, including ids
                        // not matched by the switch.
                        return true;
                    }
                });
    }

    /**
     * Keeps three parallel lists that addFragment always appends together, so one position indexes
     * a fragment, its tab title and its tab id. getItem returns the stored instance instead of
     * creating a new one, so callers reach the same fragment whose views are on screen.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> tabIds = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title, int tabId) {
            this.fragments.add(fragment);
            this.titles.add(title);
            this.tabIds.add(tabId);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        /**
         * Returns the id given to addFragment. In setupViewPager these ids equal the positions 0
         * to 4.
         */
        public int getTabId(int position) {
            return this.tabIds.get(position);
        }
    }

    /**
     * The order of these calls fixes the positions: 0 question, 1 scan, 2 my wines, 3 for you, 4
     * guide. Reordering them means updating every place that switches on a position.
     */
    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new QuestionFragment(), getResources().getString(R.string.vino), 0);
        pagerAdapter.addFragment(new ScanFragment(), getResources().getString(R.string.scan), 1);
        pagerAdapter.addFragment(new MyWinesFragment(), getResources().getString(R.string.mywines), 2);
        pagerAdapter.addFragment(new ForYouFragment(), getResources().getString(R.string.foryou), 3);
        pagerAdapter.addFragment(new GuideFragment(), getResources().getString(R.string.guide), 4);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Starts a ScanCountRefreshTask, then immediately sets the header text and hides the number
     * button. The number appears again only when the task's result reaches 1 to 998.
     */
    private void refreshScanCount(TextView countView, Button imageCountNumber) {
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultPrefs.getInt("imageRecognitionCount", 0);
        new ScanCountRefreshTask(countView).execute();
        countView.setText(R.string.header_text_purchase_scans);
        imageCountNumber.setVisibility(View.GONE);
    }

    /**
     * Used when the scan card is tapped while the cached count is not above zero. Unlike
     * ScanCountRefreshTask, a resulting count of zero opens the scan-credit purchase screen.
     */
    private class ScanCountUpdateTask extends AsyncTask<String, Void, String> {
        final TextView countView;

        public ScanCountUpdateTask(TextView countView) {
            this.countView = countView;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpUtils util = new HttpUtils();
            // Runs on the background thread. It posts to the scans URL and hands the response body
            // as text to onPostExecute.
            return util.postForString(ApiUrls.getScansUrl(app));
        }

        @Override
        protected void onPostExecute(String count) {
            try {
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TalbeTixViewManager.this);
                // A null or empty response leaves the cached count and the views exactly as they
                // were.
                if (count != null && count.length() > 0) {
                    // A non-numeric body throws NumberFormatException here. The catch below
                    // swallows it, so the views keep the state refreshScanCount left.
                    int intCount = Integer.parseInt(count);

                    int storedCount = defaultPrefs.getInt("imageRecognitionCount", 0);

                    // Keeps the larger of the cached and server counts. For example, cached 5 and
                    // server 3 stores 5, while cached 5 and server 8 stores 8. Through this task
                    // the cached count cannot go down.
                    intCount = storedCount > intCount ? storedCount : intCount;

                    countView.setText(R.string.header_text_purchase_scans);

                    SharedPreferences.Editor updater = defaultPrefs.edit();
                    updater.putInt("imageRecognitionCount", intCount);
                    updater.apply();

                    // Zero opens the purchase screen and 1 to 998 shows the number. Any other
                    // value, for example 999, hides the number.
                    if (intCount == 0) {
                        PurchaseLabelImageScans.launch(TalbeTixViewManager.this);
                    } else if (intCount > 0 && intCount < 999){
                        imageCountNumber.setVisibility(View.VISIBLE);
                        imageCountNumber.setText(Integer.toString(intCount));
                    } else {
                        imageCountNumber.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same fetch, max-merge and caching as ScanCountUpdateTask, but a count of zero only hides the
     * number and never opens the purchase screen. It is used once from onCreate through
     * refreshScanCount.
     */
    private class ScanCountRefreshTask extends AsyncTask<String, Void, String> {
        final TextView countView;

        public ScanCountRefreshTask(TextView countView) {
            this.countView = countView;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpUtils util = new HttpUtils();
            return util.postForString(ApiUrls.getScansUrl(app));
        }

        @Override
        protected void onPostExecute(String count) {
            try {
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TalbeTixViewManager.this);
                if (count != null && count.length() > 0) {
                    int intCount = Integer.parseInt(count);
                    int storedCount = defaultPrefs.getInt("imageRecognitionCount", 0);
                    intCount = storedCount > intCount ? storedCount : intCount;
                    countView.setText(R.string.header_text_purchase_scans);
                    SharedPreferences.Editor updater = defaultPrefs.edit();
                    updater.putInt("imageRecognitionCount", intCount);
                    updater.apply();
                    // For example, cached 0 and server 0 keeps 0 and hides the button, while
                    // server 12 shows "12".
                    if (intCount > 0 && intCount < 999){
                        imageCountNumber.setVisibility(View.VISIBLE);
                        imageCountNumber.setText(Integer.toString(intCount));
                    } else {
                        imageCountNumber.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shared by the floating card and its inner button. It opens the subscription page in the
     * in-app web view when online, otherwise the internet-required dialog.
     */
    private void openHomeWeb() {
        if (app.isNetworkAvailable()) {
            TalbeTixWebView.start(this, ApiUrls.getSubscriptionUrl(app));
        } else {
            WineSearchUtils.showInternetRequiredDialog(this);
        }
    }

    /**
     * Acts by current page. Page 1 saves the scan form, page 2 sends the user to the scan page,
     * and any other page does nothing here because onPageSelected keeps the button hidden there.
     */
    private void onFabPressed() {
        int position = viewPager.getCurrentItem();
        if(position == 1) {
            Fragment page = this.pagerAdapter.getItem(position);
            String name = ((EditText) page.getView().findViewById(R.id.brandtitle)).getText().toString();
            String vintage = ((EditText) page.getView().findViewById(R.id.vintage)).getText().toString();
            String price = ((EditText) page.getView().findViewById(R.id.price)).getText().toString();
            String imgpath = ((TextView) page.getView().findViewById(R.id.image_path)).getText().toString();
            // Looked up in the activity's whole view tree rather than the page's, so the first
            // view with this id in the hierarchy supplies the rating.
            RatingBar rankbar = (RatingBar) findViewById(R.id.rating);
            // Wishlist and favorite state are kept as the text "true" or "false" in hidden text
            // views. SaveWineTask resets them to "false" after a save.
            String wishlist = ((TextView) page.getView().findViewById(R.id.wishlist_text)).getText().toString();
            String favorite = ((TextView) page.getView().findViewById(R.id.favorite_text)).getText().toString();
            String notes = ((TextView) page.getView().findViewById(R.id.my_notes)).getText().toString();
            try {
                // The wine name is the only required field. An empty name shows a dialog, and
                // nothing is saved or uploaded.
                if (name != null && name.length() > 0) {
                    Intent intent = getIntent();
                    // One millisecond timestamp serves as both timestamp and entry id, and is
                    // reused for the server form and the photo upload, so all three refer to the
                    // same entry.
                    String timestamp = Long.toString(System.currentTimeMillis());
                    timestamp = timestamp != null ? timestamp : "";
                    ContentValues values = new ContentValues();
                    values.put("mywines", "true");
                    values.put("timestamp", timestamp);
                    values.put("entryid", timestamp);
                    values.put("brandtitle", name);
                    values.put("brandvintage", vintage);
                    values.put("brandprice", price);
                    values.put("brandimg", imgpath);
                    values.put("winerank", Float.toString(rankbar.getRating()) != null ? Float.toString(rankbar.getRating()) : "");
                    // The local row stores these flags as 1 or 0, while the server form below
                    // sends the raw "true" or "false" text. For example, "true" is saved as 1
                    // locally and sent as "true".
                    values.put("wishlist", wishlist.equals("true") ? 1 : 0);
                    values.put("favorite", favorite.equals("true") ? 1 : 0);
                    values.put("tastingnotes", notes);
                    // The local save always starts here, whatever the network state. The server
                    // sync below also needs both network and login.
                    new SaveWineTask(page).execute(values);
                    // Sync the wine to the server and upload its photo to S3
                    if (app.isNetworkAvailable() && app.isLoggedIn()) {
                        FormEncodingBuilder params = new FormEncodingBuilder();
                        params.add("mywines", "true");
                        params.add("brandid", "");
                        params.add("brandtitle", name);
                        params.add("brandvintage", vintage);
                        params.add("brandprice", price);
                        params.add("brandimg", imgpath);
                        params.add("winerank", Float.toString(rankbar.getRating()) != null ? Float.toString(rankbar.getRating()) : "");
                        params.add("wishlist", wishlist);
                        params.add("favorite", favorite);
                        params.add("tastingnotes", notes);
                        params.add("timestamp", timestamp);
                        params.add("ratewine", "false");
                        params.add("entryid", timestamp);
                        new UploadWineTask().execute(params);
                        if (imgpath != null && imgpath.length() > 0) {
                            // Runs only when an image path was captured. It passes the image URI,
                            // the "hvphotos" string and the shared timestamp to the network
                            // service.
                            NetworkServiceLauncher.sendToNetworkService(TalbeTixViewManager.this, Uri.parse(imgpath), "hvphotos", timestamp);
                        }
                    }
                } else {
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(TalbeTixViewManager.this, R.style.AlertDialogButton))
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_hello_vino)
                            .setMessage(R.string.wine_name)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
            } catch (Exception ex) {
                // Any exception while reading fields or starting tasks is printed and swallowed.
                // If it is thrown before SaveWineTask starts, nothing is saved and no message is
                // shown.
                ex.printStackTrace();
            }
        } else if (position == 2) {
            // CLEAR_TOP with SINGLE_TOP hands this intent to the running instance through
            // onNewIntent instead of creating a new one, and the "OPEN_SCAN" action there selects
            // page 1.
            Intent intent = new Intent(this, TalbeTixViewManager.class);
            intent.setAction("OPEN_SCAN");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Builds the pager and its page-change listener, then links the tab strip. The listener reads
     * fab, fabCard and imageCountCard, which onCreate assigns only after this method returns.
     */
    private void setupTabs() {

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        if(viewPager != null) {
            setupViewPager(viewPager);
            // Keeps up to five pages on each side of the current one. That covers all five tabs,
            // so their fragment views stay created when other pages read them.
            viewPager.setOffscreenPageLimit(5);
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Hides all three overlays first, so each case only needs to show what its
                    // page uses. Pages 0 and 4 end with everything hidden.
                    fabCard.setVisibility(View.INVISIBLE);
                    fab.setVisibility(View.INVISIBLE);
                    imageCountCard.setVisibility(View.INVISIBLE);
                    // Called on every page change. The three-minute throttle inside checkTakeover
                    // limits how often a fetch happens.
                    checkTakeover();
                    switch (position) {
                        case 1:
                            fab.setVisibility(View.VISIBLE);
                            fab.setImageResource(R.drawable.ic_check_white_48dp);
                            // Only the scan page shows the scan-credit card, next to a check-mark
                            // button that triggers the save in onFabPressed.
                            imageCountCard.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            fab.setVisibility(View.VISIBLE);
                            fab.setImageResource(R.drawable.ic_plus_white_48dp);
                            break;
                        case 3:
                            int tabId = pagerAdapter.getTabId(viewPager.getCurrentItem());
                            fabCard.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            });
        }

        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        // The tab labels come from TabPagerAdapter.getPageTitle, that is, the titles given in
        // setupViewPager.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Inserts the row on a background thread and returns the wine title only when insertWine
     * returns a value above zero. A null result tells onPostExecute the insert failed.
     */
    private class SaveWineTask extends AsyncTask<ContentValues, Void, String> {
        final Fragment fragment;

        public SaveWineTask(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(ContentValues... params) {
            ContentValues values = params[0];
            String savedTitle = null;

            long result = new MyWinesDatabase(TalbeTixViewManager.this).insertWine(values);
            if (result > 0) {
                savedTitle = values.getAsString("brandtitle");
            }
            return savedTitle;
        }

        @Override
        protected void onPostExecute(String brandTitle) {
            // On success it shows a snackbar, clears the form at once, and schedules a switch to
            // My Wines 1.5 seconds later so the user can read the message first.
            if (brandTitle != null) {
                Snackbar.make(coordinatorLayout, brandTitle + getString(R.string.wine_saved), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // onPostExecute runs on the main thread, so this Handler is bound to the main
                // looper and the delayed code can touch views.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        viewPager = (ViewPager)findViewById(R.id.viewpager);
                        // Fetched before setCurrentItem(2), so the visible hint goes to whichever
                        // page was current when the delay ended, normally the scan page.
                        Fragment page = pagerAdapter.getItem(viewPager.getCurrentItem());
                        viewPager.setCurrentItem(2);
                        page.setUserVisibleHint(true);
                    }
                }, 1500);
                ((EditText) fragment.getView().findViewById(R.id.brandtitle)).setText("");
                ((EditText) fragment.getView().findViewById(R.id.vintage)).setText("");
                ((EditText) fragment.getView().findViewById(R.id.price)).setText("");
                ((ImageView) fragment.getView().findViewById(R.id.wine_image)).setImageResource(0);
                ((TextView) fragment.getView().findViewById(R.id.image_path)).setText("");
                ((RatingBar) fragment.getView().findViewById(R.id.rating)).setRating(0);
                ((ImageView) fragment.getView().findViewById(R.id.wishlist)).setImageResource(R.drawable.button_wish_list_wine_inactive);
                ((TextView) fragment.getView().findViewById(R.id.wishlist_text)).setText("false");
                ((ImageView) fragment.getView().findViewById(R.id.favorite)).setImageResource(R.drawable.button_favorite_wine_inactive);
                ((TextView) fragment.getView().findViewById(R.id.favorite_text)).setText("false");
                ((EditText) fragment.getView().findViewById(R.id.my_notes)).setText("");
            } else {
                // Shown when the insert returned zero or less. The form is left filled in so the
                // user can try again.
                new AlertDialog.Builder(
                        new ContextThemeWrapper(TalbeTixViewManager.this, R.style.AlertDialogButton))
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.ic_hello_vino)
                        .setMessage(R.string.wine_not_added)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Posts the form to the save-wine URL. Nothing reports success or failure to the screen, and
     * an IOException is only printed, with no retry.
     */
    private class UploadWineTask extends AsyncTask<FormEncodingBuilder, Void, Void> {
        @Override
        protected Void doInBackground(FormEncodingBuilder... params) {
            try {
                FormEncodingBuilder wine = params[0];
                HttpUtils util = new HttpUtils();
                util.postRequest(ApiUrls.getSaveWineGeoUrl(app), wine);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fetches the takeover JSON from the URL given to execute. Any exception during the fetch
     * yields null, which onPostExecute ignores.
     */
    private class TakeoverFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpUtils httpUtils = new HttpUtils();
                return httpUtils.getText(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result != null) {
                    // The parsed object is stored on the application before the "takeover" array
                    // is read, so it is kept even when no takeover is shown. A missing key throws
                    // JSONException, which is caught below.
                    JSONObject jsonObj = new JSONObject(result);
                    app.setJsonObject(jsonObj);
                    JSONArray takeovers = jsonObj.getJSONArray("takeover");
                    if (takeovers.length() > 0) {
                        // Only the first takeover in the array is opened, using its integer id to
                        // build the web page URL.
                        JSONObject takeover = takeovers.getJSONObject(0);
                        if (takeover != null) {
                            int id = takeover.getInt("id");
                            TalbeTixWebView.start(TalbeTixViewManager.this, ApiUrls.getTakeoverUrl(app, id));
                            Calendar time = Calendar.getInstance();
                            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TalbeTixViewManager.this);
                            SharedPreferences.Editor prefsSaver = defaultPrefs.edit();
                            // Stores the current millisecond time cast to int, which keeps only
                            // its low 32 bits. The difference checkTakeover computes from it is
                            // therefore exact only modulo 2^32.
                            prefsSaver.putInt("takeoverCheck", (int) time.getTimeInMillis());
                            prefsSaver.apply();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides whether to fetch takeovers. It records the current time before deciding, so each
     * call restarts the three-minute window. For example, calls every 60 seconds give a timeDiff
     * of 60000 each time and never fetch.
     */
    private void checkTakeover() {
        if (app.isNetworkAvailable()) {
            Calendar time = Calendar.getInstance();
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TalbeTixViewManager.this);
            int lastCheck = defaultPrefs.getInt("takeoverCheck", 0);
            // Because lastCheck holds the low 32 bits of an earlier time, casting the long
            // difference gives the real gap modulo 2^32. For example, a real gap of 200000 ms
            // gives 200000, while gaps over about 24.8 days come out negative.
            int timeDiff = (int) (time.getTimeInMillis() - lastCheck);
            SharedPreferences.Editor prefsSaver = defaultPrefs.edit();
            prefsSaver.putInt("takeoverCheck", (int) time.getTimeInMillis());
            prefsSaver.apply();
            // Fetch takeovers at most once every three minutes
            if (timeDiff < 0 || timeDiff > 180000) {
                new TakeoverFetchTask().execute(ApiUrls.getCheckUrl(app));
            }
        }
    }

    /**
     * Called from onCreate on every creation, so the prompt repeats on each launch until fine
     * location is granted. It needs coordinatorLayout to be assigned first, because the rationale
     * path builds a snackbar on it.
     */
    private void checkLocationPermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // When the system says to explain the permission, an indefinite snackbar waits for the
        // user's OK before requesting it. Otherwise the request is made directly. Both paths use
        // request code 0.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar permissionMessage = Snackbar
                    .make(coordinatorLayout, getResources().getString(R.string.location_permission_needed), Snackbar.LENGTH_INDEFINITE);
            permissionMessage.setActionTextColor(Color.WHITE);
            permissionMessage.setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(TalbeTixViewManager.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                }
            });
            permissionMessage.show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs even if the superclass used the press for something else, such as popping a
        // fragment back stack, so back always closes this screen.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.talbetix_view);
        this.app = (TalbeTixApplication)this.getApplication();

        // Starts the message-receiving service each time the activity is created.
        this.startService(new Intent(this, MessageReceivingService.class ));
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adsOptOut = prefs.getBoolean("adsOptOut", false);

        // Must be assigned before checkLocationPermission, which may show a snackbar on it.
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.viewPagerLayout);
        checkLocationPermission();
        final Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The home icon is the drawer button: onOptionsItemSelected answers android.R.id.home
            // by opening the drawer.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_with_logo);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        navigationView = (NavigationView)this.findViewById(R.id.nav_view);

        // Without a navigation view the drawer listener is never installed.
        if(navigationView != null) {
            setupNavigationMenu(navigationView);
        }

        setupTabs();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts hidden because no page-change event fires for the first page. The button appears
        // only after the user moves to page 1 or 2.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabPressed();
            }
        });

        fabCard = (CardView) findViewById(R.id.fab_card);
        fabCard.setVisibility(View.INVISIBLE);
        fabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeWeb();
            }
        });

        fabCardButton = (ImageButton) findViewById(R.id.fab_card_button);
        fabCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeWeb();
            }
                                         });

        imageCountCard = (CardView) findViewById(R.id.image_count_card);
        imageCountCard.setVisibility(View.INVISIBLE);
        imageCountText = (TextView) findViewById(R.id.image_count_text);
        imageCountNumber = (Button) findViewById(R.id.image_count_number);
        // Hides the count number at once and refreshes it asynchronously from the server.
        refreshScanCount(imageCountText, imageCountNumber);
        imageCountCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a positive cached count the tap goes straight to scan search. Otherwise the
                // count is fetched again, for example after a purchase, and a count of zero opens
                // the purchase screen.
                if (app.isNetworkAvailable()) {
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(TalbeTixViewManager.this);
                    int count = defaultPrefs.getInt("imageRecognitionCount", 0);
                    if (count > 0 ) {
                        ScanSearch.launch(TalbeTixViewManager.this);
                    } else {
                        new ScanCountUpdateTask(imageCountText).execute();
                    }
                } else {
                    WineSearchUtils.showInternetRequiredDialog(TalbeTixViewManager.this);
                }

            }

        });
    }

    /**
     * Receives intents delivered to the running instance, such as the "OPEN_SCAN" one from
     * onFabPressed, and maps the action string to a pager position.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        viewPager = (ViewPager)findViewById(R.id.viewpager);

        // Captured before any switch, so setUserVisibleHint below goes to the page that was
        // showing when the intent arrived, not to the target page.
        final Fragment page = pagerAdapter.getItem(viewPager.getCurrentItem());

        fabCard.setVisibility(View.INVISIBLE);

        if (intent.getAction().equals("OPEN_VINO")) {
            viewPager.setCurrentItem(0);
            page.setUserVisibleHint(true);
        } else if (intent.getAction().equals("OPEN_SCAN")) {
            viewPager.setCurrentItem(1);
        } else if (intent.getAction().equals("OPEN_MYWINES")) {
            viewPager.setCurrentItem(2);
            page.setUserVisibleHint(true);
        } else if (intent.getAction().equals("OPEN_FORYOU_RECOMMENDATIONS")) {
            viewPager.setCurrentItem(3);
            page.setUserVisibleHint(true);
        } else if (intent.getAction().equals("OPEN_GUIDE")) {
            viewPager.setCurrentItem(4);
        } else {
            // Any action not matched above falls back to the first page.
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * The home button refreshes the login item's title from current state and then opens the
     * drawer from its start edge. All other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                final MenuItem loginregister_nav = navigationView.getMenu().findItem(R.id.login_register);
                if (app.isLoggedIn()) {
                    loginregister_nav.setTitle(R.string.logout);
                } else {
                    loginregister_nav.setTitle(R.string.login_register);
                }
                this.drawerLayout.openDrawer(Gravity.START);
                returnValue = true;
                break;
            default:returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkTakeover();
        isFirstLaunch = false;
    }

}
