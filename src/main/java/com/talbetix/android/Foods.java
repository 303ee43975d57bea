/*
 * Shows the food answers for one wine varietal. start packs the varietal id, name and photo
 * address into the intent. onCreate reads them back, decodes the name for the toolbar and
 * subtitle, and loads a backdrop sized to the screen. It then fills a RecyclerView with food
 * answers read from the local database for that id. The list view must be assigned before
 * setupLayoutManager runs, because that method reads its current layout manager.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.foryou.AnswerListAdapter;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;

public class Foods extends BaseActivity {
	/** The app bar and toolbar of the activity. */
	private AppBarLayout appBar;
	private Toolbar toolbar;
	private TextView titleView;

	/** The RecyclerView. */
	private RecyclerView recyclerView;
	
	/**
	 * These extra keys must match the ones read in onCreate; a missing extra arrives there as
	 * null.
	 */
	public static void start(Activity activity, String varietalId, String varietal, String varietalPhoto) {

		final Intent intent = new Intent(activity, Foods.class);
		intent.putExtra("varietalId", varietalId);
		intent.putExtra("varietal", varietal);
		intent.putExtra("varietalPhoto", varietalPhoto);
		activity.startActivity(intent);
	}
	
    /**
     * Sets a new layout manager.
     */
    private void setupLayoutManager() {
    	// Keeps the scroll position when the layout manager is replaced. On the first call there
    	// is no manager yet, so the list starts at item 0.
    	int position = 0;
    	if (recyclerView.getLayoutManager() != null) {
    		position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition(); 
    	}
    	final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.scrollToPosition(position);
    }
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.c.a.a_2.a("Foods");
        
        this.setContentView(R.layout.varietal);
        
        TalbeTixApplication app = (TalbeTixApplication) getApplication();

        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        final Intent intent = getIntent();
        String varietalId = intent.getStringExtra("varietalId");
        String varietal = intent.getStringExtra("varietal");
        String varietalPhoto = intent.getStringExtra("varietalPhoto");
        
        String varietalName = WineSearchUtils.decodeHtml(varietal, false);
        titleView.setText(varietalName);
        
        TextView title = (TextView) findViewById(R.id.title);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
        title.setText((getResources().getString(R.string.varietal_food_for)));
        subtitle.setText(varietalName);

		// load image that has height instructed for this device
		ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
		// The backdrop height scales with the screen width by the ratio of two integer resources.
		// The multiplication happens before the division.
		int screenHeight = Math.round(app.getScreenWidth() * getResources().getInteger(R.integer.int_93)
				/ getResources().getInteger(R.integer.int_320));

		PaletteImageUtils.loadImage(varietalPhoto, backdrop, this, findViewById(R.id.gradient), screenHeight, app.getScreenWidth()); 
    	
        // Load the food answers for this varietal
		DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
    	// The answers are read by varietal id and handed to the adapter as they are.
    	ArrayList answers = dbAdapter.listFoodAnswers(varietalId);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final AnswerListAdapter answerListAdapter = new AnswerListAdapter(app, this, answers);
        recyclerView.setAdapter(answerListAdapter);
        // Runs after the adapter is attached; here it only installs the first layout manager at
        // position 0.
        setupLayoutManager();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item closes the screen; all other items go to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only the base behavior runs; nothing is reloaded when the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();

	}

}
