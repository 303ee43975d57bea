/*
 * Builds each recommendations row: a varietal heading and a horizontal strip of brand cards, all
 * created in code from the row's JSON "brands" array. Each bind clears the strip, parses the row,
 * then adds a 16dp spacer and a card for each brand, followed by one trailing spacer. A card holds
 * the brand image loaded by Picasso and, when a badge is given, a corner badge icon and notes
 * text. Tapping a brand image opens WineDetail for that brand. The image size is read once in the
 * constructor and reused for every load.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.WineDetail;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandCarouselAdapter extends RecyclerView.Adapter<BrandCarouselAdapter.BrandCarouselViewHolder> {

    private final TalbeTixApplication app;
    private final Activity activity;
    /**
     * Application context handed to Picasso for every image load.
     */
    private final Context appContext;
    private final List<String> items;
    private final int imageWidth;
    private final int imageHeight;

    public BrandCarouselAdapter(final TalbeTixApplication application, final Activity activity, final List<String> items) {
        super();
        this.app = application;
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        this.items = items;

        // getDimension returns pixels as a float and Math.round rounds it, e.g. 224.4 becomes 224.
        // Width and height read the same resource, so every brand image is resized to a square and
        // then center-cropped.
        this.imageHeight = Math.round(this.activity.getResources().getDimension(R.dimen.dp_112));
        this.imageWidth = Math.round(this.activity.getResources().getDimension(R.dimen.dp_112));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BrandCarouselViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.foryou_recommendations_item, parent, false);
        return new BrandCarouselViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BrandCarouselViewHolder holder, final int position) {
        holder.item = items.get(position);
        // A recycled row drops the strip of the varietal it showed before.
        holder.brandLabels.removeAllViews();
        try {
            JSONObject json = new JSONObject(items.get(position));
            String varietal = null;

            if (json.has("varietal")) {
                varietal = json.getString("varietal");
            }

            holder.varietal = varietal;
            holder.varietalText.setText(WineSearchUtils.decodeHtml(varietal, false));
            holder.varietalText.setTextColor(this.activity.getResources().getColor(R.color.tan_subheading_100));

            // Without a "brands" key no strip is added, and the row shows only the heading.
            if (json.has("brands")) {
                // The strip container is created new on every bind; the removeAllViews call above
                // drops the one from the previous bind.
                final LinearLayout brandLayout = new LinearLayout(activity);
                brandLayout.setOrientation(LinearLayout.HORIZONTAL);
                brandLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.tan_input_100));
                brandLayout.setGravity(Gravity.CENTER_VERTICAL);

                // A JSONException on the array or on any brand ends the loop early. The cards
                // built up to that point are still shown, because the end spacer and the addView
                // to brandLabels run after this catch.
                try {
                    JSONArray jsonArray = json.getJSONArray("brands");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The spacer is added before the brandid and brandimg checks, so a brand
                        // missing either key still leaves a gap with no card. For example, 3
                        // complete brands give 3 spacers, 3 cards and 1 end spacer, which makes 7
                        // children.
                        View spacer = new View(activity);
                        spacer.setMinimumHeight(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_140));
                        spacer.setMinimumWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_16));
                        brandLayout.addView(spacer);

                        final CardView card = new CardView(activity);
                        // setElevation exists only from API 21, so older devices show the card
                        // without elevation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            card.setElevation(this.activity.getResources().getDimension(R.dimen.dp_4));
                        }
                        card.setRadius(this.activity.getResources().getDimension(R.dimen.dp_2));
                        card.setMinimumHeight(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_184));
                        card.setMinimumWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_140));
                        card.setContentPadding(0, 0, 0, 0);
                        card.setPreventCornerOverlap(false);
                        // The image fills the card minus its margins. The larger bottom margin
                        // keeps the image clear of the lower band of the card.
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Both margins are read as integer resources in dp and converted to pixels
                        // with dipToPixels.
                        int padding = PaletteImageUtils.dipToPixels(this.activity.getResources(), this.activity.getResources().getInteger(R.integer.int_4));
                        int paddingBottom = PaletteImageUtils.dipToPixels(this.activity.getResources(), this.activity.getResources().getInteger(R.integer.int_48));
                        params.setMargins(padding, padding, padding, paddingBottom);

                        final JSONObject brand = jsonArray.getJSONObject(i);
                        // A brand without "brandid" gets no card and does not update
                        // holder.wineId.
                        if (brand.has("brandid")) {
                            final String brandId = brand.getString("brandid");

                            // The card is added to the strip only inside this branch, so a brand
                            // with an id but no "brandimg" gets no card.
                            if (brand.has("brandimg")) {
                                String brandImageUrl = brand.getString("brandimg");
                                final ImageView brandImage = new ImageView(activity);
                                // An empty or null URL leaves the ImageView blank, but it is still
                                // clickable and its card is still added.
                                if (brandImageUrl != null && brandImageUrl.length() > 0) {
                                    // Without an http(s) scheme the image is a local file path
                                    if (!brandImageUrl.contains("http://") && !brandImageUrl.contains("https://")) {
                                        Picasso.with(appContext)
                                                .load(new File(brandImageUrl))
                                                .resize(imageWidth, imageHeight)
                                                .centerCrop()
                                                .into(brandImage);
                                    } else {
                                        Picasso.with(appContext)
                                                .load(brandImageUrl)
                                                .resize(imageWidth, imageHeight)
                                                .centerCrop()
                                                .into(brandImage);
                                    }
                                }

                                // The listener captures this brand's id and JSON object. A tap
                                // passes them, with true and 24, to WineDetail.start, and the
                                // object is sent as its JSON text.
                                brandImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        WineDetail.start(activity, true, 24, null, brandId, brand.toString());
                                    }
                                });

                                card.addView(brandImage, params);

                                // The notes text is created only inside this branch, so a brand
                                // without "brandbadge" shows no notes even when "brandnotes" is
                                // present.
                                if (brand.has("brandbadge")) {
                                    final TextView notesText = new TextView(activity);
                                    int badgeimg = 0;
                                    // Badge names are compared ignoring case, so "Acclaim" maps to
                                    // badge_acclaim. Any other value leaves badgeimg at 0.
                                    if (brand.getString("brandbadge").equalsIgnoreCase("acclaim")) {
                                        badgeimg = R.drawable.badge_acclaim;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("fanfav")) {
                                        badgeimg = R.drawable.badge_fanfav;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("love")) {
                                        badgeimg = R.drawable.badge_love;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("popular")) {
                                        badgeimg = R.drawable.badge_popular;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("random")) {
                                        badgeimg = R.drawable.badge_random;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("sponsor")) {
                                        badgeimg = R.drawable.badge_sponsor;
                                    } else if (brand.getString("brandbadge").equalsIgnoreCase("value")) {
                                        badgeimg = R.drawable.badge_value;
                                    }

                                    // The icon layout spans the card's width with right and top
                                    // gravity, which pins the badge to the top-right corner.
                                    final RelativeLayout iconLayout = new RelativeLayout(activity);
                                    final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    iconLayout.setMinimumHeight(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_32));
                                    iconLayout.setMinimumWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_32));
                                    iconLayout.setGravity(Gravity.RIGHT);
                                    iconLayout.setVerticalGravity(Gravity.TOP);

                                    ImageView icon = new ImageView(activity);
                                    RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    imgParam.setMargins(0, 0, 0, 0);
                                    // Any exception from loading the badge, including one for a
                                    // zero id, is swallowed, and the icon stays empty.
                                    try {
                                        Picasso.with(appContext).load(badgeimg).into(icon);
                                    } catch (Exception ex) {
                                    }

                                    iconLayout.addView(icon, imgParam);

                                    // The card draws its children in the order they are added:
                                    // image, then badge layer, then notes, so later views sit on
                                    // top.
                                    card.addView(iconLayout, iconParams);

                                    // The notes padding is an integer dp resource converted to
                                    // pixels the same way as the image margins.
                                    int notesPadding = PaletteImageUtils.dipToPixels(this.activity.getResources(), this.activity.getResources().getInteger(R.integer.int_8));
                                    notesText.setPadding(notesPadding, notesPadding, notesPadding, notesPadding);
                                    if (brand.has("brandnotes")) {
                                        notesText.setText(brand.getString("brandnotes"));
                                    }
                                    notesText.setWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_140));
                                    // Notes longer than two lines are cut off with an ellipsis at
                                    // the end.
                                    notesText.setMaxLines(2);
                                    notesText.setEllipsize(TextUtils.TruncateAt.END);
                                    notesText.setGravity(Gravity.CENTER_VERTICAL);
                                    notesText.setGravity(Gravity.BOTTOM);
                                    card.addView(notesText);
                                }
                                brandLayout.addView(card);
                            }
                            // Set for each brand that has an id, so after the loop the holder
                            // keeps the id of the last such brand.
                            holder.wineId = brandId;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The trailing spacer gives the last card the same gap on its right that each card
                // has on its left.
                View endSpacer = new View(activity);
                endSpacer.setMinimumHeight(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_140));
                endSpacer.setMinimumWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.dp_16));
                brandLayout.addView(endSpacer);

                // The finished strip goes into brandLabels, which is emptied again at the start of
                // the next bind.
                holder.brandLabels.addView(brandLayout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class BrandCarouselViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        private final HorizontalScrollView scrollView;
        private final TextView varietalText;
        private final LinearLayout brandLabels;

        public String item;
        public String wineId;
        public String varietal;

        public BrandCarouselViewHolder(View view) {
            super(view);
            rootView = view;
            scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll);
            varietalText = (TextView) view.findViewById(R.id.varietal);
            brandLabels = (LinearLayout) view.findViewById(R.id.label_list);
        }
    }

}
