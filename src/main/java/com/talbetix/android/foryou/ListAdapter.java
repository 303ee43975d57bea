/*
 * Binds each JSON string to a text row and, on tap, launches VinoChildren for that item. Each bind
 * parses answerTxt, ID and dovetailID the same way GridAdapter does but loads no images. Every row
 * passes the same title and colour that were given to the constructor.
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
import com.talbetix.android.VinoChildren;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.List;

import org.json.JSONObject;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {

	private final TalbeTixApplication app;
	private final Activity activity;
	private final List<String> items;
	/**
	 * Shared by every row: the tap passes this title and colour where the grid passes a per-item
	 * photo URL and palette colour.
	 */
	private final String title;
	private final int color;
	
	public ListAdapter(TalbeTixApplication app, Activity activity, List<String> items, String title, int color) {
		super();
		this.app = app;
		this.activity = activity;
		this.items = items;
		this.title = title;
		this.color = color;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public ListAdapter.ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup,
                false);
		return new ListAdapter.ListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ListAdapter.ListViewHolder holder, int position) {
		holder.answerJson = items.get(position);
		
		String answerText = null;
		// Missing keys or a failed parse leave null text and IDs of 0. A non-numeric ID throws and
		// skips the remaining keys, since all three reads share one try.
		int itemId = 0;
		int dovetailId = 0;
		try {
			JSONObject jsonObject = new JSONObject(items.get(position));
			if (jsonObject.has("answerTxt")) {
				String encodedAnswerText = jsonObject.getString("answerTxt");
				answerText = WineSearchUtils.decodeHtml(encodedAnswerText, false);
			}
			if (jsonObject.has("ID")) {
				itemId = Integer.parseInt(jsonObject.getString("ID"));
			}
			if (jsonObject.has("dovetailID")) {
				dovetailId = Integer.parseInt(jsonObject.getString("dovetailID"));
			}
		}
		catch (Exception e) { e.printStackTrace(); }

		// All three values are assigned on every bind, so a recycled row keeps nothing from its
		// previous item.
		holder.textView.setText(answerText);
		holder.itemId = itemId;
		holder.dovetailId = dovetailId;
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Prefer the dovetail ID when present
				int uniqueId = (holder.dovetailId != 0) ? holder.dovetailId : holder.itemId;
				VinoChildren.launch(activity, uniqueId, title, color);
			}
		});
	}

	/**
	 * Looks up the row's views once per inflated layout; itemId and dovetailId are rewritten on
	 * each bind.
	 */
	public static class ListViewHolder extends RecyclerView.ViewHolder {
		public final View itemView;
		public final RelativeLayout layout;
		public final TextView textView;
		public final RelativeLayout textLayout;
		public String answerJson;
		public int itemId;
		public int dovetailId;
		public ListViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			layout = (RelativeLayout) itemView.findViewById(R.id.layout);
			textView = (TextView) itemView.findViewById(R.id.textView);
			textLayout = (RelativeLayout) itemView.findViewById(R.id.textLayout);
		}
	}
	
}
