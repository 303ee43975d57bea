/*
 * Shows a three-column grid of flavor tags for one wine style chosen on an earlier screen, and
 * moves on to recommendations once at least one tag has been flagged in the stored preferences.
 * Callers start it through launch, which packs a JSON string and a colour name into the intent.
 * onCreate reads the style name and hex colour out of that JSON for the heading, and reads the
 * preference JSON stored under "foryouPreferences" in the default SharedPreferences to feed
 * FlavorAdapter. The floating button re-reads that same key on each tap and walks colours, then
 * types, then tags, counting a tag only when the VarietalJsonUtils flag helpers return 1 for its
 * colour, its type and the tag itself. A match sends an OPEN_FORYOU_RECOMMENDATIONS intent to
 * TalbeTixViewManager and closes this screen; no match shows a dialog instead.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talbetix.android.foryou.FlavorAdapter;
import com.talbetix.android.utils.VarietalJsonUtils;

public class ForYouFlavors extends BaseActivity
{
    /**
     * Holds this activity so the adapter and the grid layout manager built in onCreate get it as
     * their Context.
     */
    private Activity activity;
    private TalbeTixApplication app;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private FloatingActionButton fab;

    /**
     * Style name read from the launch JSON in onCreate; it stays null when that JSON has no
     * "varietalType" key or fails to parse, and it is used in the heading and handed to the
     * adapter.
     */
    private String varietalType;
    /**
     * Colour string from the launch JSON; it goes to Color.parseColor for the heading, which
     * accepts the #RRGGBB and #AARRGGBB forms and throws IllegalArgumentException on anything
     * else.
     */
    private String varietalTypeHex;

    /**
     * Number of columns in the GridLayoutManager set in onCreate, so a list of nine tags fills
     * three rows of three.
     */
    private final int spanCount = 3;

    /**
     * Static entry point for other screens; the two extra names written here must match the
     * getStringExtra calls in onCreate, or those reads come back null.
     */
    public static void launch(Activity activity, String foryouJson, String varietalsColor) {
        Intent intent = new Intent(activity, ForYouFlavors.class);
        intent.putExtra("foryouJson", foryouJson);
        intent.putExtra("varietalsColor", varietalsColor);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, because until then every
        // lookup returns null.
        setContentView(R.layout.foryou_flavors);
        activity = this;
        app = (TalbeTixApplication) getApplication();
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what makes the up arrow work; its tap
        // reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        // getSupportActionBar can be null when no bar is installed, so the up arrow is only
        // enabled when one exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // Both extras are read once here and captured for the rest of onCreate; the click listener
        // below does not use them.
        String foryouJson = intent.getStringExtra("foryouJson");
        String varietalsColor = intent.getStringExtra("varietalsColor");
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button decides whether enough has been chosen to leave this screen, based only on
        // what is stored in preferences at the moment of the tap.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ForYouFlavors.this);
                // The preference string is read fresh on every tap, so it reflects whatever was
                // stored since onCreate ran; the literal fallback is the same default JSON that
                // onCreate uses below, so both places behave alike before anything has been saved.
                String json = sharedPreferences.getString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
                try {
                    // Look for any flagged tag under a flagged type of a flagged colour
                    Boolean hasMatch = false;
                    // A malformed string, or one without a "varietalColors" array, throws
                    // JSONException here and drops straight to the catch, so neither the
                    // navigation nor the dialog happens.
                    JSONObject preferences = new JSONObject(json);
                    JSONArray varietalColors = preferences.getJSONArray("varietalColors");
                    for (int i = 0; i < varietalColors.length(); i++) {
                        JSONObject varietalColor = varietalColors.getJSONObject(i);
                        // JSONObject.has is true for a key whose value is JSON null, as in the
                        // default White entry, so such entries still reach the helper, and the
                        // helper alone decides how that value compares to 1.
                        if (varietalColor.has("varietalColorFlag")) {
                            if (VarietalJsonUtils.getVarietalColorFlag(varietalColor) == 1) {
                                // Only colours whose flag is exactly 1 are descended into;
                                // getJSONArray throws if a flagged colour has no "varietalTypes"
                                // array, which aborts the whole check into the catch.
                                JSONArray varietalTypes = varietalColor.getJSONArray("varietalTypes");
                                for (int j = 0; j < varietalTypes.length(); j++) {
                                    JSONObject varietalType = varietalTypes.getJSONObject(j);
                                    if (varietalType.has("varietalTypeFlag")) {
                                        // The same rule applies one level down: a type is only
                                        // searched when its flag helper returns 1, so a flagged
                                        // tag under an unflagged type or colour never counts.
                                        if (VarietalJsonUtils.getVarietalTypeFlag(varietalType) == 1) {
                                            JSONArray varietalTags = varietalType.getJSONArray("varietalTags");
                                            for (int k = 0; k < varietalTags.length(); k++) {
                                                JSONObject varietalTag = varietalTags.getJSONObject(k);
                                                if (varietalTag.has("varietalTagFlag")) {
                                                    if (VarietalJsonUtils.getVarietalTagFlag(varietalTag) == 1) {
                                                        // Scanning carries on after a hit; further matches
                                                        // do not change the result, which only records
                                                        // whether at least one flagged tag was seen.
                                                        hasMatch = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Worked case: with the built-in default JSON every tag has varietalTagFlag 0,
                    // so hasMatch stays false whatever the colour and type flags return, and the
                    // dialog is shown instead of navigating.
                    if (hasMatch) {
                        // The action string is set on the intent so the receiving activity can
                        // tell this request apart from other ways of opening it.
                        Intent intent = new Intent(ForYouFlavors.this, TalbeTixViewManager.class);
                        intent.setAction("OPEN_FORYOU_RECOMMENDATIONS");
                        // If TalbeTixViewManager is already in the task, CLEAR_TOP removes the
                        // activities above it and SINGLE_TOP hands this intent to that instance
                        // through onNewIntent instead of creating a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Finishing here as well keeps this screen off the back stack even when
                        // TalbeTixViewManager was not already running.
                        finish();
                    } else {
                        // Wrapping the context in the AlertDialogButton style themes the dialog
                        // and its button without changing the activity's own theme.
                        new AlertDialog.Builder(new ContextThemeWrapper(ForYouFlavors.this, R.style.AlertDialogButton))
                                .setTitle(R.string.hello)
                                .setIcon(R.drawable.ic_hello_vino)
                                .setMessage(R.string.for_you_select_flavor)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // The empty handler is enough, since an AlertDialog button
                                    // dismisses the dialog by itself after its listener returns.
                                    public void onClick(DialogInterface dialog, int whichButton) { }})
                                .create()
                                .show();
                    }
                } catch (JSONException e1) {
                    // Parse failures are only printed; the user stays on this screen with no
                    // message.
                    e1.printStackTrace();
                }
            }
        });
        try {
            // A null or malformed foryouJson throws here and is caught below, leaving varietalType
            // and varietalTypeHex at their previous values.
            JSONObject jsonObject = new JSONObject(foryouJson);
            // Each key is read only when present, so a missing key leaves its field unchanged
            // instead of throwing.
            if (jsonObject.has("varietalType")) {
                varietalType = jsonObject.getString("varietalType");
            }
            if (jsonObject.has("varietalTypeHex")) {
                varietalTypeHex = jsonObject.getString("varietalTypeHex");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView heading = (TextView)findViewById(R.id.fragment_hdr_question);
        // The format string in flavors_heading is filled with the style name first and the colour
        // name second, so the order of the two arguments must follow its placeholders.
        heading.setText(getResources().getString(R.string.flavors_heading, varietalType, varietalsColor));
        // The heading is tinted with the style's own colour from the launch JSON.
        heading.setTextColor(Color.parseColor(varietalTypeHex));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the same stored preferences as the click listener, with the same default, so the
        // grid and the button check agree on one source of data.
        String json = sharedPreferences.getString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
        // The strings the helper extracts from the preference JSON become the adapter's item list,
        // one grid cell per entry.
        ArrayList<String> varietalTypes = VarietalJsonUtils.parseVarietalTags(json);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Exactly "White" picks the yellow background; any other colour name, including "Red",
        // falls through to the red one.
        if (varietalsColor.equals("White")) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.yellow_33));
        } else {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.red_25));
        }
        // The adapter gets the colour name, style name, item list and hex colour, so what it shows
        // and any tinting it does can follow the chosen style.
        FlavorAdapter adapter = new FlavorAdapter(activity, varietalsColor, varietalType, varietalTypes, varietalTypeHex);
        recyclerView.setAdapter(adapter);
        // Defaults to the top of the list when no layout manager is attached yet.
        int scrollPosition = 0;
        if (recyclerView.getLayoutManager() != null)
            scrollPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // A new grid with spanCount columns replaces any existing manager, which resets scrolling,
        // so the saved position is restored right after.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        // Restoring the position saved above keeps the same first row in view after the switch to
        // the new manager.
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result starts as true so the home case reports the event as handled without calling
        // the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow just finishes this activity, returning to whatever screen is below
                // it in the back stack.
                finish();
                break;
            default:
                // Every other item goes to the superclass, whose return value tells the framework
                // whether it was handled.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
