/*
 * Turns a list of JSON strings into square grid tiles, laid out for up to eight items. Each bind
 * parses the text and two numeric IDs, builds icon and photo URLs from the item ID, and loads both
 * with Picasso. The photo-load callbacks write the photo URL and palette colour they end up with
 * back into the holder. The click listener reads those holder fields at click time to launch
 * VinoChildren. Tile padding depends on the item count fixed at construction and on the position,
 * so outer grid edges get a full margin and shared edges a half one.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.VinoChildren;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.SquareGridView;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.List;

import org.json.JSONObject;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

	private final TalbeTixApplication app;
	private final Activity activity;
	private final Context context;
	private final List<String> items;
	/**
	 * Captured once in the constructor and read only by the padding switch; getItemCount asks the
	 * list each time instead. Counts of 0 or above 8 match no case, so setPadding is never called
	 * and the frame keeps the padding it already had.
	 */
	private final int itemCount;
	/**
	 * Fallback image tried when the per-item photo fails; null skips straight to the last fallback
	 * load.
	 */
	private final String imageUrl;
	
	public GridAdapter(TalbeTixApplication app, Activity activity, List<String> items, String imageUrl) {
		super();
		this.app = app;
		this.activity = activity;
		// Picasso loads are made with the application context rather than the activity.
		this.context = this.activity.getApplicationContext();
		this.items = items;
		this.itemCount = items.size();
		this.imageUrl = imageUrl;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public GridAdapter.GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vino_grid_item, viewGroup,
                false);
		return new GridAdapter.GridViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final GridAdapter.GridViewHolder holder, int position) {
		holder.answerJson = items.get(position);
		
		// Defaults kept when a key is absent or parsing fails: null text and IDs of 0. An itemId
		// of 0 is still used to build the image URLs.
		String answerText = null;
		int itemId = 0;
		int dovetailId = 0;
		// Reset on every bind, before the parse that may fail, so a recycled holder never keeps the
		// previous item's colour or photo. This gives Color.parseColor in the click handler a value
		// before any callback below runs.
		holder.colorHex = activity.getResources().getString(R.string.tan_input_100);
		holder.photoUrl = null;
		try {
			JSONObject jsonObject = new JSONObject(items.get(position));
			if (jsonObject.has("answerTxt")) {
				String encodedAnswerText = jsonObject.getString("answerTxt");
				answerText = WineSearchUtils.decodeHtml(encodedAnswerText, false);
			}
			if (jsonObject.has("ID")) {
				// ID is read as a string and parsed, so a non-numeric value throws
				// NumberFormatException. The outer catch takes it, which skips the remaining keys
				// and both image loads for this tile.
				itemId = Integer.parseInt(jsonObject.getString("ID"));
			}
			if (jsonObject.has("dovetailID")) {
				dovetailId = Integer.parseInt(jsonObject.getString("dovetailID"));
			}
			// Icon and photo URLs are keyed by itemId: an item with ID 42 loads hvicon_42.png and
			// hvphoto_42.jpg.
			String iconUrl = "https://s3.amazonaws.com/hvassets/hvicons/hvicon_"+itemId+".png";
			try {
				Picasso.with(context).load(iconUrl).into(holder.icon);
			}
			catch (Exception e) { e.printStackTrace(); }
			String photoUrl = "https://s3.amazonaws.com/hvassets/hvphotos/400/hvphoto_"+itemId+".jpg";
			// Set before the load starts, so a click during loading passes this URL; only a
			// successful imageUrl fallback overwrites it later.
			holder.photoUrl = photoUrl;
			
			// If the photo fails, try the supplied image, then the default color
			try {
				Picasso.with(context).load(photoUrl).fit().into(holder.image, new Callback.EmptyCallback() {
					@Override
					public void onSuccess() {
						// On success the palette helper colours the gradient from the loaded
						// image, and its returned string replaces the default colour that the
						// click handler parses.
						holder.colorHex = PaletteImageUtils.applyPaletteBackground(holder.image, activity, holder.gradient);
					}
					@Override
					public void onError() {
						// With no supplied image the chain goes straight to the last load. If that
						// fails, the default gradient background is applied and colorHex stays at
						// the value set before parsing.
						if (imageUrl == null) {
							Picasso.with(context).load(activity.getResources().getColor(R.color.tan_input_100)).fit().into(holder.image, new Callback.EmptyCallback() {
								@Override
								public void onSuccess() {
									holder.colorHex = PaletteImageUtils.applyPaletteBackground(holder.image, activity, holder.gradient);
								}
								@Override
								public void onError() {
									PaletteImageUtils.applyDefaultBackground(activity, holder.gradient);
								}
							});
						}
						else {
							Picasso.with(context).load(imageUrl).fit().into(holder.image, new Callback.EmptyCallback() {
								@Override
								public void onSuccess() {
									// This is the only place photoUrl changes after the bind, so
									// the launched screen gets the image that actually loaded.
									holder.photoUrl = imageUrl;
									holder.colorHex = PaletteImageUtils.applyPaletteBackground(holder.image, activity, holder.gradient);
								}
								@Override
								public void onError() {
									// Third step, reached when both the per-item photo and the
									// supplied image fail; it ends the same way as the
									// null-imageUrl branch above.
									Picasso.with(context).load(activity.getResources().getColor(R.color.tan_input_100)).fit().into(holder.image, new Callback.EmptyCallback() {
										@Override
										public void onSuccess() {
											holder.colorHex = PaletteImageUtils.applyPaletteBackground(holder.image, activity, holder.gradient);
										}
										@Override
										public void onError() {
											PaletteImageUtils.applyDefaultBackground(activity, holder.gradient);
										}
									});
								}
							});
						}
					}
				});
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		catch (Exception e) { e.printStackTrace(); }
		
		// Converts the int_1 integer resource, taken as dp, into pixels for this screen's density,
		// and the cast truncates. For example, 2 dp at density 2.75 gives 5.5, which becomes 5.
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getInteger(R.integer.int_1),
				activity.getResources().getDisplayMetrics());
		// Neighbouring tiles each add dpHalf, so the gap between them roughly matches the outer
		// margin of dp. Integer division truncates: dp = 5 gives dpHalf = 2, so the inner gap is
		// 4. At least 1 px is kept, so dp = 1 on a low-density screen still leaves a gap.
		int dpHalf = Math.max(1, dp / 2);
		
		// Outer edges of the grid get full padding, inner edges half
		switch (itemCount) {
		case 1: {
			holder.frame.setPadding(dp, dp, dp, dp);
			break;
		} case 2: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dp);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dp);
			}
			break;
		} case 3: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dp);
			}
			else if (position == 2) {
				holder.frame.setPadding(dp, dpHalf, dp, dp);
			}
			break;
		} case 4: {
			// Four tiles form two rows of two. For example, position 2, bottom-left, gets dp on
			// its left and bottom and dpHalf on its top and right.
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dpHalf);
			}
			else if (position == 2) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dp);
			}
			else if (position == 3) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dp);
			}
			break;
		} case 5: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dpHalf);
			}
			else if (position == 2) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dpHalf);
			}
			else if (position == 3) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dpHalf);
			}
			else if (position == 4) {
				// With an odd count the last tile gets full left and right padding, so it stands
				// alone across its row; cases 3 and 7 do the same for their last tile.
				holder.frame.setPadding(dp, dpHalf, dp, dp);
			}
			break;
		} case 6: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dpHalf);
			}
			else if (position == 2) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dpHalf);
			}
			else if (position == 3) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dpHalf);
			}
			else if (position == 4) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dp);
			}
			else if (position == 5) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dp);
			}
			break;
		} case 7: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dpHalf);
			}
			else if (position == 2 || position == 4) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dpHalf);
			}
			else if (position == 3 || position == 5) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dpHalf);
			}
			else if (position == 6) {
				holder.frame.setPadding(dp, dpHalf, dp, dp);
			}
			break;
		} case 8: {
			if (position == 0) {
				holder.frame.setPadding(dp, dp, dpHalf, dpHalf);
			}
			else if (position == 1) {
				holder.frame.setPadding(dpHalf, dp, dp, dpHalf);
			}
			else if (position == 2 || position == 4) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dpHalf);
			}
			else if (position == 3 || position == 5) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dpHalf);
			}
			else if (position == 6) {
				holder.frame.setPadding(dp, dpHalf, dpHalf, dp);
			}
			else if (position == 7) {
				holder.frame.setPadding(dpHalf, dpHalf, dp, dp);
			}
			break;
		}
		}

		// setText(null) shows empty text when answerTxt was missing or parsing failed, so a
		// recycled tile does not keep its old text.
		holder.textView.setText(answerText);
		holder.itemId = itemId;
		holder.dovetailId = dovetailId;
		// A new listener is set on each bind. It reads the holder's fields when clicked rather
		// than when bound, so it sees whatever photoUrl and colorHex the async callbacks have
		// stored by then.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Prefer the dovetail ID when present
				int uniqueId = (holder.dovetailId != 0) ? holder.dovetailId : holder.itemId;
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse;
				// colorHex comes from the tan_input_100 string resource or from the palette
				// helper.
				VinoChildren.launch(activity, uniqueId, holder.photoUrl, Color.parseColor(holder.colorHex));
			}
		});
	}

	/**
	 * Looks up the tile's views once per inflated layout. The mutable fields hold the bound item's
	 * IDs, plus the photo URL and colour that the click handler reads.
	 */
	public static class GridViewHolder extends RecyclerView.ViewHolder {
		private final SquareGridView layout;
		private final TextView textView;
		private final View gradient;
		private final FrameLayout frame;
		private final ImageView image;
		private final ImageView icon;
		private String answerJson;
		private int itemId;
		private int dovetailId;
		private String photoUrl;
		private String colorHex;
		public GridViewHolder(View view) {
			super(view);
			layout = (SquareGridView) view.findViewById(R.id.layout);
			textView = (TextView) view.findViewById(R.id.textView);
			gradient = view.findViewById(R.id.gradient);
			frame = (FrameLayout) view.findViewById(R.id.frame);
			image = (ImageView) view.findViewById(R.id.image);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}
	
}
