/*
 * Shows a "For You" profile screen with three horizontal grids (wine colors, styles and price
 * ranges) and a button that opens the flavor screen once a choice has been made in each. On
 * creation the activity wires its toolbar and button, then starts a background task. The task
 * downloads the profile JSON, saves it in default shared preferences under "foryouPreferences" (or
 * saves a built-in default profile when the download is empty or fails), and fills the grids from
 * that same text. The button reads the same preference key again, looks for the flags set to 1,
 * and either launches ForYouFlavors or shows a dialog asking for a selection. The preference key
 * is therefore the shared state that links the loader, the adapters and the button.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talbetix.android.foryou.ForYouAdapter;
import com.talbetix.android.foryou.PriceRangeAdapter;
import com.talbetix.android.foryou.VarietalColorAdapter;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.VarietalJsonUtils;

/**
 * Activity that holds the profile screen; the same "foryouPreferences" JSON text feeds its three
 * grids and its button check.
 */
public class ForYouProfile extends BaseActivity {
    /**
     * Set in onCreate and used inside ProfileLoader as the Context for shared preferences, the
     * adapters and the grid layout managers.
     */
    private Activity activity;
    /**
     * Static, so it outlives any one activity instance; it is reassigned in every onCreate and
     * passed to ApiUrls.getForYouUrl when the loader builds the download URL.
     */
    private static TalbeTixApplication app = null;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    /**
     * The three recyclers are looked up in onPostExecute rather than onCreate, so they stay null
     * until the background load has finished.
     */
    private RecyclerView colorRecycler;
    private RecyclerView styleRecycler;
    private RecyclerView priceRecycler;

    /**
     * Opens this screen from another activity and puts the given JSON into the intent under
     * "foryouJson"; the activity's own code reads its data from shared preferences, not from this
     * extra.
     */
    public static void start(Activity activity, String json){
        // The explicit intent names this class, so Android starts exactly this activity.
        Intent intent = new Intent(activity, ForYouProfile.class);
        intent.putExtra("foryouJson", json);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated first; every findViewById call below would return null
        // without it.
        setContentView(R.layout.foryou_profile);

        // Stores this instance so the inner task can reach it without writing ForYouProfile.this
        // each time.
        activity = this;
        // The cast works only if the application class in the manifest is TalbeTixApplication;
        // otherwise it throws ClassCastException when the screen opens.
        app = (TalbeTixApplication) getApplication();
        appBar = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar, which makes it send the home-as-up clicks
        // handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // is present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The button is the only entry point to the flavor screen; its listener checks the saved
        // profile on each tap instead of keeping selection state in fields.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            // Each tap reads the preference again, so the check sees any flags the adapters have
            // written back under this key since the screen was loaded.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ForYouProfile.this);
            // Used when the key is missing, for example when the user taps before the first load
            // has saved anything. This default holds five price ranges and two colors, each with
            // three types, and has no flag equal to 1, so on its own it always leads to the
            // dialog.
            String varietalColorJson = preferences.getString("foryouPreferences","{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
            try {

                String varietalColorFlagSetString = null;
                String varietalTypeFlagSetString = null;
                Boolean varietalTypeFlagSetBool = false;
                Boolean priceRangeFlagSetBool = false;

                // An empty saved string skips all parsing, so every flag stays unset and the user
                // gets the selection dialog instead of a parse error.
                if ( varietalColorJson.length() > 0 ) {
                // Throws JSONException on malformed text, which jumps to the catch at the end and
                // neither launches nor shows a dialog.
                JSONObject profile = new JSONObject(varietalColorJson);

                // Get the varietal colors array.
                JSONArray varietalColors = profile.getJSONArray("varietalColors");

                // loop through the array elements
                for(int i = 0; i < varietalColors.length(); i++){
                    // Get the current element (varietal color object)
                    JSONObject varietalColor = varietalColors.getJSONObject(i);

                    // Colors without the flag key are skipped. The default profile stores White's
                    // flag as JSON null, and what the helper returns for null is decided in
                    // VarietalJsonUtils.
                    if (varietalColor.has("varietalColorFlag")) {
                        // Check to see if the varietal Color Flag is set to 1
                        if (VarietalJsonUtils.getVarietalColorFlag(varietalColor) == 1) {

                            // Get the currently selected varietal color.
                            String flaggedColor = varietalColor.getString("varietalColor");
                            // Later flagged colors overwrite earlier ones, so if several colors
                            // are flagged, the last one in array order is passed on.
                            varietalColorFlagSetString = flaggedColor;

                            // Find the varietal types object and get the flag for type.
                            JSONArray varietalTypes = varietalColor.getJSONArray("varietalTypes");

                            // loop through the array elements
                            for (int t = 0; t < varietalTypes.length(); t++) {

                                // Get the current element (varietal type object)
                                JSONObject varietalType = varietalTypes.getJSONObject(t);

                                // Types are searched only inside a flagged color, so a flagged
                                // type under an unflagged color is ignored.
                                if (varietalType.has("varietalTypeFlag")) {
                                    // Check to see if the varietal Type Flag is set to 1
                                    if (VarietalJsonUtils.getVarietalTypeFlag(varietalType) == 1) {

                                        // This boolean is not reset between colors, so it stays
                                        // true once any flagged type has been seen in a flagged
                                        // color.
                                        varietalTypeFlagSetBool = true;

                                        // Keeps the whole type object as JSON text, including its
                                        // tags array, not just its name. As with the color, the
                                        // last flagged type found wins.
                                        varietalTypeFlagSetString = varietalType.toString();
                                    }
                                }
                            }
                        }
                    }

                    }

                // Get the price ranges array.
                JSONArray priceRanges = profile.getJSONArray("priceRanges");

                // loop through the array elements
                for(int i = 0; i < priceRanges.length(); i++){
                    // Get the current element (price range object)
                    JSONObject priceRange = priceRanges.getJSONObject(i);

                    // Price ranges are scanned whether or not a color was found, and any one
                    // flagged range is enough. Example: in the default profile every range flag is
                    // 0, so getString gives "0", the comparison fails and priceRangeFlagSetBool
                    // stays false.
                    if (priceRange.has("priceRangeFlag")) {
                        // Check to see if the price range Flag is set to 1
                        if (priceRange.getString("priceRangeFlag").equals("1")) {
                            // No break follows, so the loop goes on through the remaining ranges;
                            // the result is the same either way because the value is only ever set
                            // to true.
                            priceRangeFlagSetBool = true;
                        }
                    }

                    }
                }

                // All three are needed. Example: Red flagged 1, its "Rich, Bold" type flagged 1
                // and "$15 to $20" flagged 1 gives "Red", that type's JSON text and true, and the
                // flavor screen opens. With only Red and "Rich, Bold" flagged, the price boolean
                // stays false and the dialog appears.
                if (varietalColorFlagSetString != null && varietalTypeFlagSetBool && priceRangeFlagSetBool) {
                    // Passes the flagged type's JSON text first and the color name second; this
                    // activity stays on the back stack under the new screen.
                    ForYouFlavors.launch(ForYouProfile.this, varietalTypeFlagSetString, varietalColorFlagSetString);
                }else{
                    // The ContextThemeWrapper applies the AlertDialogButton style to this dialog
                    // only, without changing the activity's theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ForYouProfile.this, R.style.AlertDialogButton));
                    // The title, icon and message all come from resources; the message asks the
                    // user to make the missing selections.
                    builder.setTitle(R.string.hello)
                            .setIcon(R.drawable.ic_hello_vino)
                            .setMessage(R.string.for_you_select)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The click needs no handling because pressing a positive button
                                // already dismisses an AlertDialog.
                                public void onClick(DialogInterface dialog, int id) {
                                    // nothing to-do
                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.create().show();
                }

            } catch (JSONException e) {
                // Covers malformed JSON and missing keys such as "varietalColors" or
                // "priceRanges". The tap then does nothing visible apart from the printed stack
                // trace.
                e.printStackTrace();
            }
            }
        });

        // Runs after the listener is set, so the button works at once; until the task has saved
        // its result, taps read whatever was saved before or the built-in default.
        new ProfileLoader().execute();
    }

    /**
     * Background loader that downloads and saves the profile, then fills the three grids on the
     * main thread. As an inner class it keeps a reference to the activity while it runs.
     */
    private class ProfileLoader extends AsyncTask<String, Void, String> {
        /**
         * The uri varargs are ignored; the URL comes from ApiUrls.getForYouUrl with the
         * application object.
         */
        @Override
        protected String doInBackground(String... uri) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // One editor collects whichever value is chosen below, and the single apply at the end
            // saves it.
            SharedPreferences.Editor editor = preferences.edit();

            // Starts as null so it can serve as the fallback in the final getString; it stays null
            // if getText throws.
            String responseString = null;
            try {
                // Runs on the worker thread, so a blocking network call does not freeze the UI.
                responseString = new HttpUtils().getText(ApiUrls.getForYouUrl(app));
                // A null or empty response counts as no data and is replaced by the default
                // profile, so the saved key always holds parseable JSON after this block.
                if(responseString != null && responseString.length() > 0) {
                    // The server text is saved unchecked; if it is not valid JSON, the parsers in
                    // onPostExecute and the button's parse receive it as it is.
                    editor.putString("foryouPreferences", responseString);
                }else{
                    // Same default profile as the button's getString default: five unflagged price
                    // ranges, then White and Red, each with three types of nine tags.
                    editor.putString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
                }

            } catch(Exception e) {
                // Any failure while fetching, including a network error, stores the default
                // profile.
                editor.putString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the getString right after it already sees the new value.
            editor.apply();

            // The value stored above is returned, so onPostExecute builds its lists from the
            // same profile the button reads.
            return preferences.getString("foryouPreferences", responseString);
        }

        /**
         * Runs on the main thread with the text returned by doInBackground, which is always the
         * value just saved, never the raw response alone.
         */
        @Override
        protected void onPostExecute(String varietalColorJson) {
            // The three scroll positions start at 0 and stay there when a recycler has no layout
            // manager attached yet.
            int colorRecyclerScrollPos = 0;
            int styleRecyclerScrollPos = 0;
            int priceRecyclerScrollPos = 0;

            // The views are looked up here, after the background work, so the fields are filled
            // just before the adapters need them.
            colorRecycler = (RecyclerView) findViewById(R.id.recyclerViewColor);
            styleRecycler = (RecyclerView) findViewById(R.id.recyclerViewStyle);
            priceRecycler = (RecyclerView) findViewById(R.id.recyclerViewPrice);

            // Populate the varietal color recycler view.
            ArrayList<String> varietalColors = VarietalJsonUtils.parseVarietalColors(varietalColorJson);
            // The color adapter gets the style recycler as well as the color list, which links the
            // two grids through the adapter.
            VarietalColorAdapter colorAdapter = new VarietalColorAdapter(activity, varietalColors, styleRecycler);
            colorRecycler.setAdapter(colorAdapter);
            // The current first visible item is read from any layout manager already attached, so
            // the new grid opens at the same place.
            if(colorRecycler.getLayoutManager() != null) {
                // The cast assumes any existing layout manager is a GridLayoutManager, as every
                // one set in this method is.
                colorRecyclerScrollPos = ((GridLayoutManager) colorRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            }
            // The span count equals the number of colors, so all colors sit in one row. Example:
            // the default profile has White and Red, giving 2 columns. GridLayoutManager rejects a
            // span count below 1, so an empty color list would throw here.
            GridLayoutManager colorRecyclerLayoutManager
                    = new GridLayoutManager(activity, varietalColors.size());
            // Replacing the layout manager resets scrolling, which is why the saved position is
            // restored on the next line.
            colorRecycler.setLayoutManager(colorRecyclerLayoutManager);
            // Restores the position captured before the layout manager was replaced, or scrolls to
            // 0 the first time.
            colorRecycler.scrollToPosition(colorRecyclerScrollPos);


            // Populate the varietal style recycler view.
            ArrayList<String> varietalStyles = VarietalJsonUtils.parseVarietalTypes(varietalColorJson);
            // The style adapter gets only the parsed list; the link to the color grid goes through
            // the color adapter above.
            ForYouAdapter adapter = new ForYouAdapter(activity, varietalStyles);
            styleRecycler.setAdapter(adapter);
            // Same position capture as for the colors, taken before the layout manager is
            // replaced.
            if(styleRecycler.getLayoutManager() != null) {
                styleRecyclerScrollPos = ((GridLayoutManager) styleRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            }
            // One column per style keeps the styles in a single row; as with the colors, an empty
            // list gives a span of 0, which GridLayoutManager rejects.
            GridLayoutManager styleRecyclerLayoutManager
                    = new GridLayoutManager(activity, varietalStyles.size());
            styleRecycler.setLayoutManager(styleRecyclerLayoutManager);

            // Brings the style grid back to the first item that was visible before the reload.
            styleRecycler.scrollToPosition(styleRecyclerScrollPos);

            // Populate the varietal price range view.
            ArrayList<String> priceRanges = VarietalJsonUtils.parsePriceRanges(varietalColorJson);
            // Example: the default profile has five price ranges, so the grid below gets 5
            // columns, one per range.
            PriceRangeAdapter priceRangeAdapter = new PriceRangeAdapter(activity, priceRanges);
            priceRecycler.setAdapter(priceRangeAdapter);

            // The price grid captures its position in the same way, keeping all three grids
            // consistent across reloads.
            if(priceRecycler.getLayoutManager() != null) {
                priceRecyclerScrollPos = ((GridLayoutManager) priceRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            }
            // A span equal to the item count puts every range in one row; an empty list here also
            // gives a span of 0.
            GridLayoutManager priceRecyclerLayoutManager
                    = new GridLayoutManager(activity, priceRanges.size());
            priceRecycler.setLayoutManager(priceRecyclerLayoutManager);

            // The last of the three restores; afterwards all grids show the saved profile, and the
            // button check reads the same key.
            priceRecycler.scrollToPosition(priceRecyclerScrollPos);
        }

    }

    /**
     * Handles the toolbar's up arrow, which was enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the ID the framework uses for the home-as-up button.
            case android.R.id.home:
                // Finishes this screen and returns to the previous activity on the back stack; the
                // saved preferences stay for the next visit.
                finish();
                return true;
        }
        // Any other menu item goes to the superclass, which returns false when it does not handle
        // the item.
        return super.onOptionsItemSelected(item);
    }
}
