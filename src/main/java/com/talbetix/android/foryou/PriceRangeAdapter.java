/*
 * Shows a row of price-range tiles in a RecyclerView and lets the user pick one of them as a
 * stored preference. Each item is a JSON object string with a price-range label and an optional
 * flag. Binding parses that string, shows the label in upper case, picks one of two tile shades
 * from the flag and pads the tile by its place in the row. Tapping a tile rewrites the price-range
 * flags in the JSON document kept under the key foryouPreferences in the default shared
 * preferences, so only the tapped label is flagged. It then rebuilds the item list from that
 * document and redraws every row, which keeps the list and the stored document in step.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbetix.android.R;
import com.talbetix.android.utils.VarietalJsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list of JSON item strings. It extends the raw RecyclerView.Adapter type, so the
 * framework hands onBindViewHolder a plain ViewHolder, which is cast back to PriceRangeHolder.
 */
public class PriceRangeAdapter extends RecyclerView.Adapter {

	/**
	 * Host activity. It supplies resources (colors, the padding integer, display metrics) and is
	 * the context for the default shared preferences read and written on click.
	 */
	private final Activity activity;
	/**
	 * One JSON object string per tile, in display order. It is not final because a click replaces
	 * the whole list with one parsed from the stored preferences.
	 */
	private List<String> items;

	/**
	 * Keeps the caller's list by reference. The adapter only reads it or swaps in a new list; it
	 * never adds or removes entries.
	 */
	public PriceRangeAdapter(Activity activity, List<String> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		// Reads the current list, so after a click the count follows the reloaded price ranges
		// instead of the list first passed in.
		return items.size();
	}

	/**
	 * Inflates one tile from the shared layout. attachToRoot is false because RecyclerView adds
	 * the view to its parent itself, and attaching here as well would fail.
	 */
	public PriceRangeHolder createPriceHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.foryou_price_item, parent, false);
		return new PriceRangeHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// The cast holds because onCreateViewHolder returns only PriceRangeHolder instances.
		bindPriceRange((PriceRangeHolder) holder, position);
	}

	/**
	 * Fills a tile from the item at the given position, then installs a click listener that
	 * records that tile's label as the selected range. Parsing, tint and padding all run again on
	 * each bind, because RecyclerView reuses holders across positions.
	 */
	public void bindPriceRange(final PriceRangeHolder holder, final int position) {

		// Declared outside the try block so the label can be set after the parsing block ends.
		String priceRange = null;

		try {
			// The item must be a JSON object string. A malformed string throws JSONException,
			// which the catch below absorbs, and the tint step is then skipped.
			JSONObject priceInfo = new JSONObject(items.get(position));

			if (priceInfo.has("priceRange")) {
				priceRange = priceInfo.getString("priceRange");
			}

			// A missing flag counts as 0. getString turns a numeric 0 into the text "0", so the
			// number form in the default document and the strings "0" and "1" written by the click
			// handler parse the same way. A non-integer flag throws NumberFormatException, caught
			// below, before any tint is set.
			int priceFlag = 0;
			if (priceInfo.has("priceRangeFlag")) {
				priceFlag = Integer.parseInt(priceInfo.getString("priceRangeFlag"));
			}

			// The 100 shade is set first and replaced by the 50 shade for flag 0. Flag 0 gives the
			// 50 tint, and any other value, such as 1 for the selected tile, keeps the 100 tint.
			// Both shades are set on every bind that reaches this point, so a reused holder does
			// not carry the tint of its previous position.
			holder.tintLayer.setBackgroundColor(activity.getResources().getColor(R.color.tan_subheading_100));
			if (priceFlag == 0) {
				holder.tintLayer.setBackgroundColor(activity.getResources().getColor(R.color.tan_subheading_50));
			}

		} catch (Exception e) {
			// Errors are only printed. Binding goes on with whatever was parsed before the
			// failure.
			e.printStackTrace();
		}

		// The shown text is upper-cased, so the click handler later reads, for example, "$10 TO
		// $15" rather than the stored "$10 to $15".
		holder.label.setText(priceRange.toUpperCase());

		// Converts the integer resource from dp to pixels, truncates to int, then halves with
		// integer division, because the cast binds before the division. For example, a resource of
		// 1 at density 3.0 gives 3.0, cast to 3, halved to 1 pixel. At density 1.5 it gives 1.5,
		// cast to 1, halved to 0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getInteger(R.integer.int_1), activity.getResources().getDisplayMetrics()) / 2;
		// Half gaps on the sides that face a neighbour add up to one full gap between tiles. The
		// first tile gets only right padding, position 4 only left, and positions 1 to 3 both
		// sides. Positions above 4 match no case, so they keep whatever padding the reused view
		// already had.
		switch (position) {
	        case 0:
	        	holder.squareGrid.setPadding(0, 0, padding, 0);
	            break;
	        case 1:
	        	holder.squareGrid.setPadding(padding, 0, padding, 0);
	            break;
	        case 2:
	        	holder.squareGrid.setPadding(padding, 0, padding, 0);
	            break;
	        case 3:
	        	holder.squareGrid.setPadding(padding, 0, padding, 0);
	            break;
	        case 4:
	        	holder.squareGrid.setPadding(padding, 0, 0, 0);
	            break;
		}

		// Marks the tapped price range as the only selected one in the stored preferences
		holder.squareGrid.setOnClickListener(new View.OnClickListener() {

			// Takes the selection from the label text rather than from the items list, so the
			// comparison below sees the upper-cased display string.
			@Override
			public void onClick(View v) {
				CharSequence priceRange = holder.label.getText();

				// One editor collects the change, and it is applied once after either branch
				// below.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

				try {

					// Loads the stored document or, when nothing is stored yet, a built-in
					// default. In that default all five price ranges carry flag 0, next to
					// varietal colour, type and tag data that this handler passes through
					// unchanged.
					JSONObject foryouPreferences = new JSONObject(sharedPrefs.getString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }"));

					// getJSONArray throws JSONException if the key is missing or is not an array,
					// which sends control to the reset branch.
					JSONArray priceRanges = foryouPreferences.getJSONArray("priceRanges");

					// Every entry is rewritten, not only the tapped one, so any earlier selection
					// is cleared. A label that matches no entry leaves all of them at "0". The
					// flags are written as strings, which the bind code's getString and parseInt
					// accept.
					for (int i = 0; i < priceRanges.length(); i++) {
						JSONObject currentPriceRange = priceRanges.getJSONObject(i);

						// Both sides are upper-cased, so the stored "$10 to $15" matches the shown
						// "$10 TO $15". If two entries shared a label, both would get "1".
						if (currentPriceRange.getString("priceRange").toUpperCase().equals(priceRange.toString().toUpperCase())) {
							currentPriceRange.put("priceRangeFlag", "1");
						} else {
							currentPriceRange.put("priceRangeFlag", "0");
						}
					}

					// Serialises the whole document back under the same key, so the varietal
					// sections are stored again just as they were read.
					sharedPrefsEditor.putString("foryouPreferences", foryouPreferences.toString());

				} catch (JSONException e) {
					// On any JSON failure the stored document is replaced by the built-in default.
					// The tap is then not recorded, and no range is selected afterwards.
					sharedPrefsEditor.putString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
				}

				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so the read just below already sees the new document.
				sharedPrefsEditor.apply();

				// Reads back the document just written. The default string is passed again in case
				// nothing is stored.
				String foryouPreferences = sharedPrefs.getString("foryouPreferences", "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }");
				// Rebuilds the item list from the document's price ranges through
				// VarietalJsonUtils and replaces the list given to the constructor. Later binds
				// and getItemCount use this new list.
				items = VarietalJsonUtils.parsePriceRanges(foryouPreferences);
				// Rebinds every tile, so the newly selected range takes the 100 tint and the one
				// selected before drops back to the 50 tint.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Delegates to createPriceHolder, so every row gets a PriceRangeHolder. onBindViewHolder's
		// cast depends on that.
		return createPriceHolder(parent, viewType);
	}

	/**
	 * Holds the three views of one tile. They are looked up once when the holder is created, so
	 * binding does not search the view hierarchy on each reuse.
	 */
	public static class PriceRangeHolder extends RecyclerView.ViewHolder {

		/**
		 * Shows the upper-cased range. The click handler reads it back as the selection key.
		 */
		private final TextView label;
		/**
		 * Receives the position-based padding and the click listener, so the tile's padded area is
		 * what responds to taps.
		 */
		private final LinearLayout squareGrid;
		/**
		 * Its background shows the flag through the two shades; it is found under the id layout.
		 */
		private final RelativeLayout tintLayer;

		public PriceRangeHolder(View priceRangeView) {
			super(priceRangeView);

			// The casts assume the layout's squareGrid, layout and textView ids are a
			// LinearLayout, a RelativeLayout and a TextView. Any other view type throws
			// ClassCastException when the holder is built.
			squareGrid = (LinearLayout) priceRangeView.findViewById(R.id.squareGrid);
			tintLayer = (RelativeLayout) priceRangeView.findViewById(R.id.layout);
			label = (TextView) priceRangeView.findViewById(R.id.textView);
		}
	}
}
