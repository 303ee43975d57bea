/*
 * Binds varietal-style rows from JSON strings, showing the style and its HTML-decoded info text.
 * Each row has four tap targets. The wines image and guide text open Recommendations with the
 * varietal id and photo URL, and the food image and pairings text open Foods with the id, name and
 * photo URL. Bind parses into locals, copies them onto the holder, and the listeners read the
 * holder fields at tap time.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetix.android.Foods;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.Recommendations;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.List;

import org.json.JSONObject;

public class VarietalStyleAdapter extends RecyclerView.Adapter<VarietalStyleAdapter.VarietalStyleViewHolder> {

    private final TalbeTixApplication app;
    private final Activity activity;
    private final List<String> items;

    public VarietalStyleAdapter(final TalbeTixApplication application, final Activity activity, final List<String> items) {
        super();
        this.app = application;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VarietalStyleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.varietal_style_item, parent, false);
        return new VarietalStyleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VarietalStyleViewHolder holder, final int position) {
        holder.item = items.get(position);
        ImageView winesImage = holder.winesImage;
        TextView guideText = holder.guideText;
        ImageView foodImage = holder.foodImage;
        TextView paringsText = holder.paringsText;
        // All values default to null. If parsing fails partway, the later keys stay null, but the
        // listeners are still set and pass those nulls on.
        String varietalStyle = null;
        String varietalName = null;
        String varietalId = null;
        String varietalInfo = null;
        String varietalPhoto = null;
        try {
            JSONObject json = new JSONObject(items.get(position));

            if (json.has("ID")) {
                varietalId = json.getString("ID");
            }

            if (json.has("varietal")) {
                varietalName = json.getString("varietal");
            }

            if (json.has("varietalStyle")) {
                varietalStyle = json.getString("varietalStyle");
            }

            if (json.has("varietalInfo")) {
                // Only the info text is HTML-decoded. The style string is shown as read.
                varietalInfo = WineSearchUtils.decodeHtml(json.getString("varietalInfo"), false);
            }

            if (json.has("varietalPhoto")) {
                varietalPhoto = json.getString("varietalPhoto");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        holder.varietalId = varietalId;
        holder.varietalName = varietalName;
        holder.styleText.setText(varietalStyle);
        holder.infoText.setText(varietalInfo);
        // The photo URL is not displayed in this row; it is only kept so the listeners can pass it
        // on.
        holder.photoUrl = varietalPhoto;

        holder.winesImage = winesImage;
        // The wines image and the guide text make the identical call, passing 12, "0", the
        // varietal id, "0", "0" and the photo URL.
        holder.winesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Recommendations.startWithPhotoUrl(activity, 12, "0", holder.varietalId, "0", "0", holder.photoUrl);
            }
        });

        holder.guideText = guideText;
        holder.guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Recommendations.startWithPhotoUrl(activity, 12, "0", holder.varietalId, "0", "0", holder.photoUrl);
            }
        });

        holder.foodImage = foodImage;
        // The food image and the pairings text both open Foods with the same three holder values.
        holder.foodImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Foods.start(activity, holder.varietalId, holder.varietalName, holder.photoUrl);
            }
        });

        holder.paringsText = paringsText;
        holder.paringsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Foods.start(activity, holder.varietalId, holder.varietalName, holder.photoUrl);
            }
        });

    }

    /**
     * The four tap-target views are public and non-final, so they can be reassigned.
     */
    public static class VarietalStyleViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView styleText;
        public final TextView infoText;
        public ImageView winesImage;
        public TextView guideText;
        public ImageView foodImage;
        public TextView paringsText;

        public String item;
        public String varietalId;
        public String photoUrl;
        public String varietalName;

        public VarietalStyleViewHolder(View view) {
            super(view);
            rootView = view;
            styleText = (TextView) view.findViewById(R.id.varietal_style);
            infoText = (TextView) view.findViewById(R.id.varietal_style_info);
            winesImage = (ImageView) view.findViewById(R.id.varietal_style_wines);
            guideText = (TextView) view.findViewById(R.id.guide_text);
            foodImage = (ImageView) view.findViewById(R.id.varietal_style_food);
            paringsText = (TextView) view.findViewById(R.id.parings_text);
        }
    }

}
