/*
 * Binds "my wines" rows from JSON strings: title, vintage, price, a rating bar, a logo image,
 * favorite and wishlist icons, and buy, find and request URLs stored on the holder. Each bind
 * first resets the logo to a placeholder and clears the rating and icons. It then reads each key
 * in one try block, so a failure partway through leaves the later fields at their defaults.
 * Tapping a row opens WineDetail with the row's brand id and raw JSON.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talbetix.android.R;
import com.talbetix.android.WineDetail;
import com.talbetix.android.utils.PaletteImageUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class MyWinesAdapter extends RecyclerView.Adapter<MyWinesAdapter.MyWinesViewHolder> {

    private final Activity activity;
    private final Context appContext;
    private final List<String> items;
    private final int imageWidth;
    private final int imageHeight;

    public MyWinesAdapter(final Activity activity, final List<String> items) {
        super();
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        this.items = items;
        // Width and height come from the same resource passed through pxToPixels, so images are
        // resized to a square.
        this.imageWidth = PaletteImageUtils.pxToPixels(this.activity.getResources(), this.activity.getResources().getDimensionPixelSize(R.dimen.dp_112));
        this.imageHeight = PaletteImageUtils.pxToPixels(this.activity.getResources(), this.activity.getResources().getDimensionPixelSize(R.dimen.dp_112));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MyWinesViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mywines_item, parent, false);
        return new MyWinesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyWinesViewHolder holder, final int position) {
        // The raw JSON is kept on the holder and sent to WineDetail when the row is tapped.
        holder.wineJson = items.get(position);
        RatingBar ratingBar = holder.ratingBar;
        ImageView logoImage = holder.logoImage;

        // Placeholder background until the wine's own image is loaded
        try {
            Picasso.with(appContext)
                    .load(R.drawable.bg_subhdr)
                    .resize(imageWidth, imageHeight)
                    .centerCrop()
                    .into(logoImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The defaults apply when a key is missing: null strings show as empty text, and wineId
        // stays 0.
        String brandId = null;
        String entryId = null;
        String brandTitle = null;
        String brandVintage = null;
        String brandPrice = null;
        int wineId = 0;

        // The rating and both icons are cleared first so a recycled row drops the previous wine's
        // rank and flags. Only the exact strings "true" or "1" show an icon, so "TRUE" stays hidden.
        ratingBar.setRating(0);
        holder.favoriteIcon.setVisibility(View.INVISIBLE);
        holder.wishlistIcon.setVisibility(View.INVISIBLE);

        try {
            // All reads share this try, so the first exception skips every later key. For example,
            // "_id":"abc" makes getInt throw, which leaves the title, vintage, price, image and
            // icons unset.
            JSONObject json = new JSONObject(items.get(position));

            if (json.has("_id")) {
                // getInt also accepts a numeric string, so "12" becomes 12.
                wineId = json.getInt("_id");
            }

            if (json.has("entryid")) {
                entryId = json.getString("entryid");
            }

            if (json.has("brandid")) {
                brandId = json.getString("brandid");
            }

            if (json.has("brandtitle")) {
                brandTitle = json.getString("brandtitle");
            }

            if (json.has("brandvintage")) {
                brandVintage = json.getString("brandvintage");
            }

            if (json.has("brandprice")) {
                brandPrice = json.getString("brandprice");
            }
            if (json.has("winerank")) {
                // The rating is set only when winerank parses to a number above 0. An empty or
                // zero rank leaves the bar empty. A non-numeric rank throws here, which skips the
                // image, icons and URLs below.
                if (json.getString("winerank") != null && json.getString("winerank").length() > 0 && Float.parseFloat(json.getString("winerank")) > 0) {
                    ratingBar.setRating(Float.parseFloat(json.getString("winerank")));
                }
            }

            // The placeholder loaded above stays until this load replaces it, and remains if
            // "brandimg" is missing or empty.
            if (json.has("brandimg")) {
                String brandImageUrl = json.getString("brandimg");
                if (brandImageUrl != null && brandImageUrl.length() > 0) {
                    // As in the brand carousel, a string without an http(s) scheme is loaded as a
                    // local file path.
                    if (!brandImageUrl.contains("http://") && !brandImageUrl.contains("https://")) {
                        try {
                            Picasso.with(appContext)
                                    .load(new File(brandImageUrl))
                                    .resize(imageWidth, imageHeight)
                                    .centerCrop()
                                    .into(logoImage);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            Picasso.with(appContext)
                                    .load(brandImageUrl)
                                    .resize(imageWidth, imageHeight)
                                    .centerCrop()
                                    .into(logoImage, new Callback.EmptyCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (json.has("favorite")) {
                if (json.getString("favorite").equals("true") || json.getString("favorite").equals("1")) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);

                }
            }

            if (json.has("wishlist")) {
                if (json.getString("wishlist").equals("true") || json.getString("wishlist").equals("1")) {
                    holder.wishlistIcon.setVisibility(View.VISIBLE);
                }
            }


            if (json.has("brandbuy")) {
                holder.buyUrl = json.getString("brandbuy");
            }

            if (json.has("brandfind")) {
                holder.findUrl = json.getString("brandfind");
            }

            if (json.has("brandrequest")) {
                holder.requestUrl = json.getString("brandrequest");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These are copied after the try, so they are set even when parsing stopped early, holding
        // whatever was read.
        holder.wineId = wineId;
        holder.entryId = entryId;
        holder.brandId = brandId;

        holder.logoImage = logoImage;
        holder.titleText.setText(brandTitle);
        holder.vintageText.setText(brandVintage);
        holder.priceText.setText(brandPrice);
        holder.ratingBar = ratingBar;

        // The listener reads holder.brandId and holder.wineJson at tap time and passes them, with
        // true and 2, to WineDetail.start.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WineDetail.start(activity, true, 2, null, holder.brandId, holder.wineJson);
            }
        });

    }

    public static class MyWinesViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout rootView;
        public int wineId;
        public String wineJson;
        public String entryId;
        public String brandId;

        public final TextView titleText;
        public final TextView vintageText;
        public final TextView priceText;
        public RatingBar ratingBar;
        public ImageView logoImage;
        public ImageView favoriteIcon;
        public ImageView wishlistIcon;
        public String buyUrl;
        public String findUrl;
        public String requestUrl;

        public MyWinesViewHolder(View view) {
            super(view);
            // rootView is the child layout found by id rather than the item view itself, so the
            // click listener covers that layout.
            rootView = (LinearLayout) view.findViewById(R.id.layout);
            titleText = (TextView) view.findViewById(R.id.brandtitle);
            vintageText = (TextView) view.findViewById(R.id.brandvintage);
            priceText = (TextView) view.findViewById(R.id.brandprice);
            ratingBar = (RatingBar) view.findViewById(R.id.winerank);
            logoImage = (ImageView) view.findViewById(R.id.wine_logo);
            favoriteIcon = (ImageView) view.findViewById(R.id.favorite);
            wishlistIcon = (ImageView) view.findViewById(R.id.wishlist);
        }
    }

}
