package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.foryou.ListAdapter;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;

/**
 * Next level of the Vino question tree: the question(s) under answer "id" with their answers in a
 * list. An answer without a child question is a leaf and opens Recommendations for its varietals.
 */
public class VinoChildren extends BaseActivity {

	/**
	 * imageOrTitle is the tapped tile's photo URL (GridAdapter), the string this screen passed to
	 * its ListAdapter, or null from a deep link; color is 0 when unknown.
	 */
	public static void launch(Activity activity, int id, String imageOrTitle, int color) {
		final Intent intent = new Intent(activity, VinoChildren.class);
		intent.putExtra("id", id);
		intent.putExtra("imageOrTitle", imageOrTitle);
		intent.putExtra("color", color);
		activity.startActivity(intent);
	}

	/** A NULL or empty varietal column means no varietal, which Recommendations expects as "0". */
	private static String idOrZero(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndex(column));
		return (value == null || value.length() == 0) ? "0" : value;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.c.a.a_2.a("VinoChildren");

		final Intent intent = getIntent();
		String answerId = String.valueOf(intent.getIntExtra("id", 0));
		String imageOrTitle = intent.getStringExtra("imageOrTitle");
		int color = intent.getIntExtra("color", 0);

		DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
		Cursor questions = dbAdapter.queryQuestions(answerId);

		if (questions.getCount() == 0) {
			// Leaf answer: its varietals go to the recommendations (comingFrom 0, home -> Vino).
			questions.close();
			String varietalId = "0", varietalId2 = "0", varietalId3 = "0";
			Cursor answer = dbAdapter.queryAnswer(answerId);
			if (answer.getCount() > 0) {
				varietalId = idOrZero(answer, "varietalID");
				varietalId2 = idOrZero(answer, "varietalID2");
				varietalId3 = idOrZero(answer, "varietalID3");
			}
			answer.close();
			Recommendations.startWithVarietalPhoto(this, 0, answerId, varietalId, varietalId2, varietalId3);
			finish();
			return;
		}

		setContentView(R.layout.varietal);
		TalbeTixApplication app = (TalbeTixApplication) getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Header from the first question; the answers of all questions are listed.
		String breadCrumb = WineSearchUtils.decodeHtml(questions.getString(questions.getColumnIndex("breadCrumb")), false);
		String questionTxt = WineSearchUtils.decodeHtml(questions.getString(questions.getColumnIndex("questionTxt")), false);
		((TextView) findViewById(R.id.toolbar_title)).setText(breadCrumb);
		((TextView) findViewById(R.id.title)).setText(breadCrumb);
		((TextView) findViewById(R.id.subtitle)).setText(questionTxt);

		ArrayList<String> answers = new ArrayList<>();
		int idColumn = questions.getColumnIndex("ID");
		do {
			answers.addAll(dbAdapter.listAnswers(questions.getString(idColumn)));
		} while (questions.moveToNext());
		questions.close();

		ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
		View gradient = findViewById(R.id.gradient);
		int imageHeight = Math.round(app.getScreenWidth() * getResources().getInteger(R.integer.int_93)
				/ getResources().getInteger(R.integer.int_320));
		if (URLUtil.isNetworkUrl(imageOrTitle)) {
			PaletteImageUtils.loadImage(imageOrTitle, backdrop, this, gradient, imageHeight, app.getScreenWidth());
		} else {
			PaletteImageUtils.applyDefaultBackground(this, gradient);
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The same image and colour are handed down, so every level shows the tile it started from.
		recyclerView.setAdapter(new ListAdapter(app, this, answers, imageOrTitle, color));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
