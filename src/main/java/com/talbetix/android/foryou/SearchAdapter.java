/*
 * Shows search results, one row for each JSON string, with its "title" as the row text. Tapping a
 * row opens WineDetail with the string stored under "wineJSON". The row values are parsed in
 * onBindViewHolder and kept on the holder for the click listener.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.WineDetail;

import java.util.List;

import org.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    private final TalbeTixApplication app;
    private final Activity activity;
    private final List<String> items;
    private final int mode;

    public SearchAdapter(final TalbeTixApplication application, final Activity activity, final List<String> items, final int mode) {
        super();
        this.app = application;
        this.activity = activity;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new SearchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder holder, final int position) {
        holder.item = items.get(position);
        // Both values stay null when their key is missing. A missing title shows as empty text,
        // and a missing wineJSON is passed on as null.
        String wineJson = null;
        String title = null;
        try {
            JSONObject json = new JSONObject(items.get(position));

            if (json.has("title")) {
                title = json.getString("title");
            }

            if (json.has("wineJSON"))
                wineJson = json.getString("wineJSON");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        holder.title = title;

        holder.nameText.setText(title);

        holder.wineJson = wineJson;

        // The listener reads holder.wineJson at tap time and passes it with true, 8 and two null
        // arguments.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WineDetail.start(activity, true, 8, null, null, holder.wineJson);
            }
        });

    }

    /**
     * The holder keeps the parsed title and nested wine JSON beside the raw item string.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        private final RelativeLayout searchLayout;
        private final TextView nameText;

        public String item;
        public String title;
        public String wineJson;

        public SearchViewHolder(View view) {
            super(view);
            rootView = view;
            searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
            nameText = (TextView) view.findViewById(R.id.wine_name);
        }
    }

}
