/*
 * Lists varietal names, one row for each JSON string, showing its "varietal" value. Tapping a row
 * hands the row's whole raw JSON string to VarietalStyle.launch.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.VarietalStyle;

import java.util.List;

import org.json.JSONObject;

public class VarietalAdapter extends RecyclerView.Adapter<VarietalAdapter.VarietalViewHolder> {

    private final TalbeTixApplication app;
    private final Activity activity;
    private final List<String> items;

    public VarietalAdapter(final TalbeTixApplication application, final Activity activity, final List<String> items) {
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
    public VarietalViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new VarietalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VarietalViewHolder holder, final int position) {
        holder.item = items.get(position);
        // Stays null when the key is missing or parsing fails, and the row then shows empty text.
        String varietal = null;
        try {
            JSONObject json = new JSONObject(items.get(position));

            if (json.has("varietal")) {
                varietal = json.getString("varietal");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        holder.nameText.setText(varietal);

        // The launch gets holder.item, the full raw string rather than the parsed name, read at
        // tap time so a recycled holder passes its current item.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                VarietalStyle.launch(activity, holder.item);
            }
        });
    }

    /**
     * The holder keeps only the raw item string and the name view.
     */
    public static class VarietalViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        private final TextView nameText;

        public String item;

        public VarietalViewHolder(View view) {
            super(view);
            rootView = view;
            nameText = (TextView) view.findViewById(R.id.textView);
        }
    }

}
