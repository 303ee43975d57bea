/*
 * Shows one varietal guide entry. launch passes the entry as a JSON string. onCreate parses it
 * before inflating anything and fills the toolbar and header with the decoded name and phonetic.
 * It then loads the photo into a backdrop sized from the screen width and lists the styles the
 * database returns for the entry's urlFragment.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.foryou.VarietalStyleAdapter;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One varietal guide entry: its name and phonetic over the varietal photo, and a card per style
 * (varietals sharing the entry's urlFragment).
 */
public class VarietalStyle extends BaseActivity {

	/**
	 * varietalGuideJson is one varietalsGuide row as built by DatabaseAdapter (keys varietal,
	 * urlFragment, varietalPhoto, varietalMP3, varietalPhonetic, varietalSort).
	 */
	public static void launch(Activity activity, String varietalGuideJson) {
		// The entry travels as a JSON string extra and is parsed back in onCreate.
		final Intent intent = new Intent(activity, VarietalStyle.class);
		intent.putExtra("varietalGuideJson", varietalGuideJson);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.c.a.a_2.a("VarietalStyle");

		JSONObject guide;
		try {
			// Any parse failure, whatever its exception type, lands in the catch because it takes
			// Exception.
			guide = new JSONObject(getIntent().getStringExtra("varietalGuideJson"));
		} catch (Exception e) {
			// No entry (e.g. "" from a deep link that matched nothing): nothing to show.
			e.printStackTrace();
			finish();
			return;
		}

		// The layout is set only after parsing succeeds, so a bad entry closes the screen without
		// drawing it.
		setContentView(R.layout.varietal);
		TalbeTixApplication app = (TalbeTixApplication) getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// optString gives an empty string for a missing key, so a partial entry shows blank text
		// rather than failing.
		String varietalName = WineSearchUtils.decodeHtml(guide.optString("varietal"), false);
		((TextView) findViewById(R.id.toolbar_title)).setText(varietalName);
		((TextView) findViewById(R.id.title)).setText(varietalName);
		((TextView) findViewById(R.id.subtitle)).setText(guide.optString("varietalPhonetic"));

		ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
		// The backdrop height follows the screen width, scaled by the ratio of two integer
		// resources so the image keeps one aspect on every screen.
		int imageHeight = Math.round(app.getScreenWidth() * getResources().getInteger(R.integer.int_93)
				/ getResources().getInteger(R.integer.int_320));
		PaletteImageUtils.loadImage(guide.optString("varietalPhoto"), backdrop, this, findViewById(R.id.gradient),
				imageHeight, app.getScreenWidth());

		// Every varietal stored under the entry's urlFragment becomes one style card.
		ArrayList styles = new DatabaseAdapter(this).listVarietalsByUrl(guide.optString("urlFragment"));

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new VarietalStyleAdapter(app, this, styles));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home arrow is handled here; other items go to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
