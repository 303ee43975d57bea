/*
 * Shows a list of recommendations fetched from the server, plus a floating card that opens a
 * subscription page or a login prompt. onCreate sets up the toolbar and starts a
 * LoadRecommendationsTask. In the background the task reads the saved preferences JSON, posts a
 * payload built from it and caches the response under the foryouRecommendations preference. On the
 * UI thread it parses the returned text into a BrandCarouselAdapter on the RecyclerView. The
 * recyclerView field is only looked up in that UI step, so restoreScrollPosition must run after
 * it. Back and toolbar navigation return to TalbeTixViewManager, starting it when it is not
 * already running.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.talbetix.android.foryou.BrandCarouselAdapter;
import com.talbetix.android.utils.VarietalJsonUtils;
import com.talbetix.android.utils.LoginPrompt;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForYouRecommendations extends BaseActivity {
    private TalbeTixApplication app;
    /**
     * Holds this activity so the adapter built inside the inner task can be given a plain Activity
     * reference.
     */
    private Activity activity;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    /**
     * Stays null until showRecommendations looks it up after the background load finishes.
     */
    private RecyclerView recyclerView;
    private CardView fabCard;
    private ImageButton fabCardButton;

    // KEEP SCROLL POSITION WHEN RESETTING THE LAYOUT MANAGER
    private void restoreScrollPosition() {
        // Defaults to the top of the list when no layout manager exists yet, as on the first load.
        int currentScrollPosition = 0;

        if ((recyclerView.getLayoutManager() != null)) {
            // The cast assumes any existing layout manager is a LinearLayoutManager; the first
            // visible item is the position to keep. For example, if items 4 to 7 are on screen, 4
            // is remembered.
            currentScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        // A fresh manager replaces any previous one, so the list starts from the top unless it is
        // scrolled back explicitly; in the example above it jumps back to item 4.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(currentScrollPosition);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this screen first; the check below then decides whether the
        // home screen has to be launched.
        super.onBackPressed();

        // When TalbeTixViewManager is not already running it is started, so the back press leads
        // there.
        if (!app.isActivityRunning( TalbeTixViewManager.class)) {
            Intent home = new Intent(this, TalbeTixViewManager.class);
            startActivity(home);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foryou_recommendations);

        // The application object supplies login state, the running-activity check and the API URLs
        // used throughout.
        app = (TalbeTixApplication) getApplication();
        activity = this;

        // SET APPBAR
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        // SET TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be installed as the action bar before getSupportActionBar returns it;
        // the null check covers the case where none is set.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // LOAD RECOMMENDATIONS ASYNCHRONOUSLY
        new LoadRecommendationsTask().execute();

        // FLOATING CARD
        fabCard = (CardView) findViewById(R.id.fab_card);
        // The card and its button below share the same handler: logged-in users get the
        // subscription URL in the web view, everyone else gets the login prompt.
        fabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isLoggedIn()) {
                    TalbeTixWebView.start(ForYouRecommendations.this, ApiUrls.getSubscriptionUrl(app));
                } else {
                    LoginPrompt.show(ForYouRecommendations.this);
                }
            }
        });

        // FLOATING CARD BUTTON
        fabCardButton = (ImageButton) findViewById(R.id.fab_card_button);
        // Same logic as the card listener, so a tap on either target behaves identically.
        fabCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isLoggedIn()) {
                    TalbeTixWebView.start(ForYouRecommendations.this, ApiUrls.getSubscriptionUrl(app));
                } else {
                    LoginPrompt.show(ForYouRecommendations.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item takes the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, launching the home screen only if it is not
                // running, but this screen is finished explicitly here.
                if (!app.isActivityRunning( TalbeTixViewManager.class)) {
                    Intent home = new Intent(this, TalbeTixViewManager.class);
                    startActivity(home);
                }
                this.finish();
                break;
            case R.id.close:
                Intent home = new Intent(this, TalbeTixViewManager.class);
                // The action tells TalbeTixViewManager which screen the request came from.
                home.setAction("OPEN_FORYOU_RECOMMENDATIONS");
                // With CLEAR_TOP and SINGLE_TOP, an existing TalbeTixViewManager in the back stack
                // has everything above it cleared and gets this intent through onNewIntent instead
                // of being recreated.
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Runs with no parameters; the background step returns the raw server response text, which the
     * UI step parses.
     */
    private class LoadRecommendationsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread, so the blocking network post inside buildRecommendations
            // does not stall the UI.
            return buildRecommendations(params);
        }

        protected String buildRecommendations(String... params) {
            // Uses the app-wide default preferences, the same store the foryouPreferences and
            // foryouRecommendations keys live in.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ForYouRecommendations.this);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // Falls back to a built-in structure when nothing is saved: five price ranges all
            // flagged 0, and two colors, each with three types of nine tags. White's color and
            // type flags are null, while Red's are 0 and every tag flag is 0.
            String foryouPreferences = preferences.getString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");

            // The request body is derived from the application and the preferences string just
            // read.
            String json = VarietalJsonUtils.buildRequestPayload(app, foryouPreferences);
            String jsonResult = null;

            try {
                // Any failure here, in the parse or in the varietals lookup lands in the catch
                // block, and the cache then gets an empty list.
                jsonResult = new HttpUtils().postText(ApiUrls.getRecommendationsUrl(app), json);
                JSONObject jsonObject = new JSONObject(jsonResult);
                // getJSONArray throws when the response has no varietals array, which is treated
                // the same as a failed request.
                JSONArray varietals = jsonObject.getJSONArray("varietals");
                if (varietals.length() > 0) {
                    // Only a response with at least one varietal is cached as is; an empty one is
                    // stored in the fixed form below.
                    preferencesEditor.putString("foryouRecommendations", jsonResult);
                } else {
                    preferencesEditor.putString("foryouRecommendations", "{ \"varietals\": [] }");
                }
            } catch (Exception e) {
                // Whatever went wrong, the cached value is still well-formed JSON with an empty
                // varietals array.
                preferencesEditor.putString("foryouRecommendations", "{ \"varietals\": [] }");
            }

            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so later reads see the new value.
            preferencesEditor.apply();

            // Returns the raw response, not the cached value: it is null when postText threw
            // before assigning, and it can be text without varietals.
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, so touching views here is allowed.
            showRecommendations(result);
        }

        protected void showRecommendations(String result) {
            try {
                // This is the only place the recyclerView field is assigned, which is why
                // restoreScrollPosition must come after it.
                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                BrandCarouselAdapter myAdapter = new BrandCarouselAdapter(app, activity, VarietalJsonUtils.parseVarietals(result));
                // The adapter is set before the layout manager is replaced, so the remembered
                // position refers to items in this new list.
                recyclerView.setAdapter(myAdapter);

                // RESTORE LIST POSITION
                restoreScrollPosition();
            } catch (Exception e) {
                // Any exception, such as one from parsing a null or malformed result, is printed
                // and leaves the list without the new adapter.
                e.printStackTrace();
            }
        }
    }
}
