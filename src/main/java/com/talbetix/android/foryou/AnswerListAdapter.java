/*
 * Binds a list of JSON strings to rows of answer text; tapping a row opens the in-app web view at
 * a pairings URL. For each row, onBindViewHolder parses the string, shows the HTML-decoded
 * "answerApp" value and stores "ID" on the holder. The click listener reads holder.wineId when the
 * tap happens, not when the listener was created.
 */
package com.talbetix.android.foryou;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.TalbeTixWebView;
import com.talbetix.android.R;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.List;

import org.json.JSONObject;

public class AnswerListAdapter extends RecyclerView.Adapter<AnswerListAdapter.AnswerViewHolder> {

    private final TalbeTixApplication app;
    private final Activity activity;
    private final List<String> answers;

    public AnswerListAdapter(final TalbeTixApplication application, final Activity activity, final List<String> answers) {
        super();
        this.app = application;
        this.activity = activity;
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new AnswerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AnswerViewHolder holder, final int position) {
        // The raw JSON text is kept on the holder along with the fields parsed from it.
        holder.item = answers.get(position);
        // Both values stay null when their key is absent or parsing fails, and a null text shows
        // as an empty row.
        String id = null;
        String answerApp = null;
        try {
            JSONObject json = new JSONObject(answers.get(position));

            if (json.has("ID")) {
                id = json.getString("ID");
            }

            if (json.has("answerApp")) {
                answerApp = WineSearchUtils.decodeHtml(json.getString("answerApp"), false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        holder.answerText.setText(answerApp);
        holder.wineId = id;

        // A new listener replaces the old one on each bind, so a recycled holder always opens the
        // id of the item it shows now.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The URL built from the stored wine id is passed through decodeHtml before the
                // web view starts.
                TalbeTixWebView.start(activity, WineSearchUtils.decodeHtml(ApiUrls.getPairingsUrl(app, holder.wineId), false));
            }
        });
    }

    /**
     * As a non-static inner class, each holder keeps a reference to its adapter.
     */
    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        private final TextView answerText;

        public String item;
        public String wineId;

        public AnswerViewHolder(View view) {
            super(view);
            rootView = view;
            answerText = (TextView) view.findViewById(R.id.textView);
        }
    }

}
