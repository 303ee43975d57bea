/*
 * Shows the details of one wine and lets the user save, favorite, wishlist, edit, delete or buy
 * it. onCreate picks the wine's source from comingFrom. With 2 and a brand id, it reads the wine
 * from the local database. With 8, LoadWineTask fetches it over the network, using the wineJson
 * extra as the URL. Otherwise it parses the wineJson extra directly. populateWine copies the JSON
 * keys into the activity's fields and then fills the views, and onCreate and the click handlers
 * read those same fields afterwards. Saves go to the local database through SaveWineTask, and a
 * plain save is also posted to the server. A delete removes both the server entry and the local
 * entry.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.libraries.fab.FloatingActionButton;
import com.talbetix.android.libraries.fab.FloatingActionMenu;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WineDetail extends BaseActivity {
	/**
	 * The wine as last loaded. onSaveClicked serialises it, so until a source has set it (while
	 * the comingFrom 8 fetch is running, or after a parse failure) a save tap throws inside
	 * onSaveClicked and the exception is only printed.
	 */
	private JSONObject wineJson;
	/**
	 * 2 means the screen was opened from My Wines: data comes from the database, the My Wines menu
	 * shows, and leaving returns to OPEN_MYWINES. 8 means the wine is fetched over the network.
	 * Any other value parses the JSON extra.
	 */
	private int comingFrom;
	/**
	 * Computed once in onCreate before any populateWine call, and handed to PaletteImageUtils as
	 * the image's target width.
	 */
	private int imageWidth;

    private AppBarLayout appBar;
    private Toolbar toolbar;
    /**
     * Exactly one of these two menus is made visible in onCreate, depending on whether comingFrom
     * is 2.
     */
    private FloatingActionMenu myWinesMenu;
    private FloatingActionMenu wineMenu;

    private LinearLayout saveLayout;
	private LinearLayout favoriteLayout;
	private LinearLayout wishlistLayout;
	private ImageView saveIcon;
    private ImageView favoriteIcon;
    private ImageView wishlistIcon;
	private TextView saveText;
	private TextView favoriteText;
	private TextView wishlistText;

    private TalbeTixApplication app;

	/**
	 * 1 means the flag is set. populateWine reads both flags from the JSON, and only the
	 * comingFrom 2 button states use them.
	 */
	private int wishlisted;
	private int favorited;

	/**
	 * Marker that SaveWineTask puts in slot 0 of its result when the database save succeeds; any
	 * other value is treated as failure.
	 */
	private final String saveStatus = "SAVE";
	/**
	 * Taken from the "_id" key and parsed as an int for the edit screen and the local delete.
	 * entryKey, from "entryid", is what the server delete receives.
	 */
	private String entryId = null;
	private String entryKey = null;
	private String brandTitle = null;
	private String brandVintage = null;
	private String brandPrice = null;
	private String brandRank = null;
	private String brandNotes = null;
	private String imageUrl = null;
    /**
     * Passed as the extra code to populateWine and LoadWineTask. populateWine's own copy of that
     * code is replaced by "varietalid" when the JSON has one.
     */
    private String brandCode = null;
	private String wineRank = null;
	private String tastingNotes = null;
	private String brandRatings = null;
	private String brandPairings = null;
	/**
	 * brandBuy, brandFind and brandRequest are checked in that order, both for the menu entry's
	 * label and for what the buy button opens.
	 */
	private String brandBuy = null;
	private String brandFind = null;
	private String brandRequest = null;
	private String varietalNotes = null;
	private String varietalTitle = null;
	private String badge = null;
	private String youtubeUrl = null;

	/**
	 * For ordinary sources wineJson is the wine as JSON text, but with comingFrom 8 LoadWineTask
	 * treats it as the URL to fetch. brandID drives the database lookup when comingFrom is 2.
	 */
	public static void start(Activity from, boolean trial, int comingFrom, String parentAnswer, String brandID, String wineJson) {
		Intent i = new Intent(from, WineDetail.class)
				.putExtra("allowSave", trial)
				.putExtra("wineJson", wineJson)
				.putExtra("comingFrom", comingFrom)
				.putExtra("parentAnswer", parentAnswer)
				.putExtra("brandID", brandID);

		from.startActivity(i);
	}

	@Override
	public void onBackPressed()	{
		super.onBackPressed();

		// The transition is set before the optional relaunch of My Wines and before finish, so it
		// covers leaving this screen either way.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Coming from My Wines, leaving goes to TalbeTixViewManager with OPEN_MYWINES. CLEAR_TOP
		// with SINGLE_TOP brings an existing instance forward rather than stacking a new one.
		if(comingFrom == 2) {
			Intent intent = new Intent(this, TalbeTixViewManager.class);
			intent.setAction("OPEN_MYWINES");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.c.a.a_2.a("WineDetail");

		app = (TalbeTixApplication)getApplication();

		setContentView(R.layout.wine_detail);
		final Intent intent = getIntent();

		String wineJsonString = intent.getStringExtra("wineJson");
		comingFrom = intent.getIntExtra("comingFrom", 0);
		String parentAnswer = intent.getStringExtra("parentAnswer");
		String brandID = intent.getStringExtra("brandID");

        appBar = (AppBarLayout)findViewById(R.id.appbar);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar can return it;
        // the null check covers a theme that leaves it unset.
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Scales the screen width by the ratio of two integer resources, multiplying before
        // dividing. For example, if the resources held 1 and 2, a width of 1080 would give 540.
        imageWidth = Math.round(app.getScreenWidth() * getResources().getInteger(R.integer.int_137) / getResources().getInteger(R.integer.int_320));

        try {
			// The database path needs a non-empty brandID. With comingFrom 2 and no brand id,
			// control falls through to the last branch and parses the extra instead.
			if((comingFrom == 2) && (brandID != null) && (brandID.length() > 0)) {
				MyWinesDatabase.openDatabase();
				// cursorToJson reads the cursor before closeDatabase runs, so the rows are taken
				// while the database is still open.
				wineJson = MyWinesDatabase.cursorToJson(MyWinesDatabase.queryByBrandId(brandID));
				MyWinesDatabase.closeDatabase();

				populateWine(wineJson, brandID, parentAnswer, brandCode);
			} else if(comingFrom == 8) {
				// The fetch runs off the main thread. populateWine is called later from
				// onPostExecute, so the fields read further down are still unset at this point.
				new LoadWineTask(brandID, parentAnswer, brandCode).execute(wineJsonString);
			} else {
				wineJson = new JSONObject(wineJsonString);
				String bId = brandID;
				// A "brandid" inside the JSON takes precedence over the brandID extra for this
				// path.
				if (wineJson.has("brandid"))
					bId = wineJson.getString("brandid");

				populateWine(wineJson, bId, parentAnswer, brandCode);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }

		myWinesMenu = (FloatingActionMenu)findViewById(R.id.fam_mywines);
        FloatingActionButton myWinesDeleteFab = (FloatingActionButton)findViewById(R.id.fab_mwdelete);
        FloatingActionButton myWinesEditFab= (FloatingActionButton)findViewById(R.id.fab_mwedit);
        FloatingActionButton myWinesBuyFab= (FloatingActionButton)findViewById(R.id.fab_mwbuy);

		// Placeholder icon for entry 2. Each branch below overwrites it whenever this menu is the
		// visible one.
		myWinesMenu.setIcon(2, R.drawable.ic_more_vert_white_48dp);

		wineMenu = (FloatingActionMenu)findViewById(R.id.fam);
		FloatingActionButton saveFab = (FloatingActionButton)findViewById(R.id.fab_save);
		FloatingActionButton favoriteFab = (FloatingActionButton)findViewById(R.id.fab_favorite);
		FloatingActionButton wishlistFab = (FloatingActionButton)findViewById(R.id.fab_wishlist);
		FloatingActionButton buyFab = (FloatingActionButton)findViewById(R.id.fab_buy);

		wineMenu.setIcon(3, R.drawable.ic_more_vert_white_48dp);
        // This block reads brandBuy, brandFind and brandRequest, so it must stay after the
        // populateWine calls above. With comingFrom 8 the load is still running at this point, so
        // the three fields are still null and the request entry is chosen here; LoadWineTask sets
        // buy or find once the wine has loaded.
        if(comingFrom == 2) {
			myWinesMenu.setVisibility(View.VISIBLE);
			wineMenu.setVisibility(View.GONE);

            if ((brandBuy != null) && (brandBuy.length() > 0)) {
                // getIdentifier resolves the drawable by name at run time and returns 0 when no
                // drawable has that name. This menu uses the 48dp variants for buy and find but
                // the 24dp variant for request.
                int imageId = getResources().getIdentifier("ic_cart_outline_white_48dp", "drawable", getPackageName());
                myWinesMenu.setIcon(2, imageId);
                myWinesMenu.setLabelText(2, getResources().getString(R.string.fab_buy));
            } else if ((brandFind != null) && (brandFind.length() > 0)) {
                int imageId = getResources().getIdentifier("ic_location_outline_48dp", "drawable", getPackageName());
                myWinesMenu.setIcon(2, imageId);
                myWinesMenu.setLabelText(2, getResources().getString(R.string.fab_find));
            } else if ((brandRequest != null) && (brandRequest.length() > 0)) {
                int imageId = getResources().getIdentifier("ic_tooltip_outline_plus_white_24dp", "drawable", getPackageName());
                myWinesMenu.setIcon(2, imageId);
                myWinesMenu.setLabelText(2, getResources().getString(R.string.fab_request));
            } else {
                int imageId = getResources().getIdentifier("ic_tooltip_outline_plus_white_24dp", "drawable", getPackageName());
                myWinesMenu.setIcon(2, imageId);
                myWinesMenu.setLabelText(2, getResources().getString(R.string.fab_request));
            }
        } else {
			myWinesMenu.setVisibility(View.GONE);
			wineMenu.setVisibility(View.VISIBLE);

			if ((brandBuy != null) && (brandBuy.length() > 0)) {
				int imageId = getResources().getIdentifier("ic_cart_outline_white_24dp", "drawable", getPackageName());
				wineMenu.setIcon(3, imageId);
				wineMenu.setLabelText(3, getResources().getString(R.string.fab_buy));
			} else if ((brandFind != null) && (brandFind.length() > 0)) {
				int imageId = getResources().getIdentifier("ic_location_outline_24dp", "drawable", getPackageName());
				wineMenu.setIcon(3, imageId);
				wineMenu.setLabelText(3, getResources().getString(R.string.fab_find));
			} else if ((brandRequest != null) && (brandRequest.length() > 0)) {
				int imageId = getResources().getIdentifier("ic_tooltip_outline_plus_white_24dp", "drawable", getPackageName());
				wineMenu.setIcon(3, imageId);
				wineMenu.setLabelText(3, getResources().getString(R.string.fab_request));
			} else {
				int imageId = getResources().getIdentifier("ic_tooltip_outline_plus_white_24dp", "drawable", getPackageName());
				wineMenu.setIcon(3, imageId);
				wineMenu.setLabelText(3, getResources().getString(R.string.fab_request));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflator = getMenuInflater();
		// close_menu provides the R.id.close item handled in onOptionsItemSelected.
		inflator.inflate(R.menu.close_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processedItem = true;
		// The transition is applied for every item, including ones passed on to the superclass.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		switch (item.getItemId()) {
			// Home and close behave the same: they return to My Wines when comingFrom is 2, then
			// finish this screen.
			case android.R.id.home:
				if(comingFrom == 2) {
                    Intent intent = new Intent(this, TalbeTixViewManager.class);
                    intent.setAction("OPEN_MYWINES");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
                finish();
                break;
			case R.id.close:
				if(comingFrom == 2) {
					Intent intent = new Intent(this, TalbeTixViewManager.class);
					intent.setAction("OPEN_MYWINES");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				finish();
				break;
			default:
				processedItem = super.onOptionsItemSelected(item);
				break;
		}
		return processedItem;
	}

	/**
	 * Checks the links in the same order as the label chosen in onCreate, so a click matches what
	 * the entry shows. With none of the three set, a click does nothing.
	 */
	public void onFabBuyClicked(View view) {
		if(app.isNetworkAvailable()) {			
			// brandBuy only selects this branch; the page opened is the subscription URL from
			// ApiUrls, not brandBuy itself.
			if((brandBuy != null) && (brandBuy.length() > 0)) {
				String url = null;
				if(app.isNetworkAvailable()) {
					url = ApiUrls.getSubscriptionUrl(app);
					TalbeTixWebView.start(this, url); //link to subscription
				}
			} else if ((brandFind != null) && (brandFind.length() > 0)) {
				// The find and request links are HTML-decoded with the false flag before being
				// opened in the in-app web view.
				String url = WineSearchUtils.decodeHtml(brandFind, false);
				TalbeTixWebView.start(this, url); //link to find shops link 
			} else if ((brandRequest != null) && (brandRequest.length() > 0)) {
				String url = WineSearchUtils.decodeHtml(brandRequest, false);
				TalbeTixWebView.start(this, url); //link to request wine link
			}			
		} else {
			WineSearchUtils.showInternetRequiredDialog(this);
		}
	}

	/**
	 * Asks for confirmation first. On OK, the delete needs both a network connection and a bridge
	 * token; with no token nothing happens, and any exception in the handler is swallowed. Cancel
	 * only closes the dialog.
	 */
	public void onFabDeleteClicked(View view) {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(WineDetail.this, R.style.AlertDialogButton))
                .setTitle(R.string.warning_title)
                .setIcon(R.drawable.ic_hello_vino)
                .setMessage(R.string.delete_wine)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try {
                    if (app.isNetworkAvailable()) {
                        String token = app.getBridgeToken();
                        if (token != null)
                            new DeleteWineTask().execute();
                    } else {
                        WineSearchUtils.showInternetRequiredDialog(WineDetail.this);
                    }
                } catch (Exception e) {}
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        })
        .create();

        dialog.show();
	}

	public void onFabEditClicked(View view) {
        try {
            // entryId comes from "_id". When it is null or not numeric, parseInt throws, the
            // exception is printed, and no edit screen opens.
            MyWinesEdit.launch(this, Integer.parseInt(entryId));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Serves both the inline layouts and the floating buttons: each pair maps to the same code (0
	 * save, 1 wishlist, 2 favorite). For example, tapping fab_wishlist sets save to 1. The button
	 * turns active and disabled at once, before the save result is known.
	 */
	public void onSaveClicked(View view) {
		int save = 0; //0 - save, 1 - wishlist, 2 - favorite

		try {
			int id = view.getId();
			switch(id)	{
				case R.id.save_layout:
					saveIcon.setImageResource(R.drawable.button_wine_save_active);
					saveText.setTextColor(getResources().getColor(R.color.red_text_100));
					saveIcon.setEnabled(false);
					break;

				case R.id.favorite_layout:
					favoriteIcon.setImageResource(R.drawable.button_wine_favorite_active);
					favoriteText.setTextColor(getResources().getColor(R.color.red_text_100));
					favoriteIcon.setEnabled(false);
					save = 2;
					break;

				case R.id.wishlist_layout:
					wishlistIcon.setImageResource(R.drawable.button_wine_wishlist_active);
					wishlistText.setTextColor(getResources().getColor(R.color.red_text_100));
					wishlistIcon.setEnabled(false);
					save = 1;
					break;

				case R.id.fab_save:
					saveIcon.setImageResource(R.drawable.button_wine_save_active);
					saveText.setTextColor(getResources().getColor(R.color.red_text_100));
					saveIcon.setEnabled(false);
					break;

				case R.id.fab_favorite:
					favoriteIcon.setImageResource(R.drawable.button_wine_favorite_active);
					favoriteText.setTextColor(getResources().getColor(R.color.red_text_100));
					favoriteIcon.setEnabled(false);
					save = 2;
					break;

				case R.id.fab_wishlist:
					wishlistIcon.setImageResource(R.drawable.button_wine_wishlist_active);
					wishlistText.setTextColor(getResources().getColor(R.color.red_text_100));
					wishlistIcon.setEnabled(false);
					save = 1;
					break;

				// Any other view keeps code 0, so it runs a plain save without changing any
				// button.
				default:
					break;
			}

			String wineJsonString = wineJson.toString();
			// One timestamp is shared by the local save and the server post, so both records carry
			// the same value.
			String timeStamp = Long.toString(System.currentTimeMillis());
			// The local save runs whether or not a network is available.
			new SaveWineTask(view, save).execute(wineJsonString, timeStamp);

            if(app.isNetworkAvailable()) {
                String token = app.getBridgeToken();
                // Only a plain save (code 0) is posted to the server here; favorite and wishlist
                // updates stay local.
                if((token != null) && (save == 0))
                    new AddWineTask().execute(wineJsonString, timeStamp);
            }
		} catch (Exception ex) 	{
			ex.printStackTrace();
		}
	}

	/**
	 * Holds the brand id, parent answer and extra code that onCreate had, and hands them to
	 * populateWine once the fetch returns.
	 */
	private class LoadWineTask extends AsyncTask<String, Void, String> {

		final String brandId;
		final String parentAnswer;
		final String extraCode;

		public LoadWineTask(String brandId, String parentAnswer, String extraCode) {
			this.brandId = brandId;
			this.parentAnswer = parentAnswer;
			this.extraCode = extraCode;

		}
		@Override
		protected String doInBackground(String... uri) {
			String result = null;
			try {
				// uri[0] is the wineJson extra, used here as the URL. Any failure in the request
				// leaves the result null.
				String url = uri[0];
				HttpUtils httpUtils = new HttpUtils();
				result = HttpUtils.postForString(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty response leaves the screen as it was, and the request menu entry set
			// in onCreate stays.
			if((result != null) && (result.length() > 0)) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// The response must be an object with a "brand" key. org.json's getString
					// returns a nested object as its JSON text, which is parsed again. Assigning
					// it to wineJson means later saves use the fetched data.
					if (jsonObj.has("brand")) {
						String brandJson = jsonObj.getString("brand");
						wineJson = new JSONObject(brandJson);

						populateWine(wineJson, brandId, parentAnswer, extraCode);

						// onCreate chose the request entry while the wine was still loading; with
						// the wine here, buy or find takes its place as it does for other sources.
						if ((brandBuy != null) && (brandBuy.length() > 0)) {
							wineMenu.setIcon(3, getResources().getIdentifier("ic_cart_outline_white_24dp", "drawable", getPackageName()));
							wineMenu.setLabelText(3, getResources().getString(R.string.fab_buy));
						} else if ((brandFind != null) && (brandFind.length() > 0)) {
							wineMenu.setIcon(3, getResources().getIdentifier("ic_location_outline_24dp", "drawable", getPackageName()));
							wineMenu.setLabelText(3, getResources().getString(R.string.fab_find));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the wine JSON and a timestamp, and returns a pair: a status (saveStatus on success,
	 * "ERROR" otherwise) and the decoded brand title.
	 */
	private class SaveWineTask extends AsyncTask<String, Void, String[]> {

		final View saveView;
		final int saveAction;

		public SaveWineTask (View view, int action) {
			saveView = view;
			saveAction = action;
		}

		@Override
		protected String[] doInBackground(String... params) {
			String jsonString = params[0];
			String timeStamp = params[1];

			// Slot 0 stays "ERROR" unless saveWine returns true. A missing or empty "brandtitle"
			// skips the save and leaves slot 1 null.
			String[] saveResult = new String[2];
			saveResult[0] = "ERROR";
			int wishlisted, favorited;
			try {
				JSONObject brandJson = new JSONObject(jsonString);
				if(brandJson.has("brandtitle")) {
					String brandTitle = brandJson.getString("brandtitle");
					if((brandTitle != null) && (brandTitle.length() > 0)) {
						saveResult[1] = WineSearchUtils.decodeHtml(brandTitle, true);

						// Each flag starts from the JSON's string value, where only "1" counts as
						// set ("0" or "true" give 0). The action then forces its own flag: a
						// favorite save on a wine whose wishlist is "1" stores wishlisted 1 and
						// favorited 1.
						wishlisted = 0;
						if(brandJson.has("wishlist"))
							wishlisted = brandJson.getString("wishlist").contentEquals("1") ? 1 : 0;
						favorited = 0;
						if(brandJson.has("favorite"))
							favorited = brandJson.getString("favorite").contentEquals("1") ? 1 : 0;

						if(saveAction == 1) {
							wishlisted = 1;
						} else if(saveAction == 2) {
							favorited = 1;
						}
						if(MyWinesDatabase.saveWine(WineDetail.this, saveAction, brandJson, timeStamp, wishlisted, favorited)) {
							saveResult[0] = saveStatus;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return saveResult;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The success message depends on the action. Any other outcome, whether a false from
			// saveWine or an exception, shows the wine_brand_exists message.
			if(result[0].equals(saveStatus)) {
				switch (saveAction) {
					case 0:
						Snackbar.make(saveView, result[1] + getString(R.string.wine_brand_saved), Snackbar.LENGTH_LONG).setAction("Action", null).show();
						break;

					case 1:
						Snackbar.make(saveView, result[1] + getString(R.string.wine_brand_update_wishlist), Snackbar.LENGTH_LONG).setAction("Action", null).show();
						break;

					case 2:
						Snackbar.make(saveView, result[1] + getString(R.string.wine_brand_update_favorite), Snackbar.LENGTH_LONG).setAction("Action", null).show();
						break;

					default: break;
				}				
			}
			else
				Snackbar.make(saveView, result[1] + getString(R.string.wine_brand_exists), Snackbar.LENGTH_LONG).setAction("Action", null).show();	
		}
	}

	/**
	 * Reached only from the My Wines menu. Sends the server delete keyed by entryKey, then deletes
	 * the local row by entryId whatever the post returned, and finally returns to My Wines and
	 * closes this screen.
	 */
	private class DeleteWineTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("entryid", entryKey));
            HttpUtils.postFormForString(ApiUrls.getDeleteWineUrl(app), nameValuePairs);
            MyWinesDatabase.deleteWine(Integer.parseInt(entryId));
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            Intent intent = new Intent(WineDetail.this, TalbeTixViewManager.class);
            intent.setAction("OPEN_MYWINES");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            finish();
        }
    }

	/**
	 * Posts a plain save to the server as a form. It returns "1" once postRequest returns without
	 * throwing, and "0" otherwise.
	 */
	private class AddWineTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String jsonString = params[0];
			String timeStamp = params[1];

			String addSuccess = "0";
			try {
				JSONObject brandJson = new JSONObject(jsonString);
				FormEncodingBuilder parms = new FormEncodingBuilder();

				parms.add("myWines", "false");

				// Each field follows the same pattern: a key missing from the JSON is sent as an
				// empty string rather than left out of the form.
				String value = "";
				if(brandJson.has("brandid"))
					value = (brandJson.getString("brandid") != null) ? brandJson.getString("brandid") : "";
				parms.add("brandid", value);
				value = "";
				if(brandJson.has("brandtitle"))
					value = (brandJson.getString("brandtitle") != null) ? brandJson.getString("brandtitle") : "";
				parms.add("brandtitle", value);
				value = "";
				if(brandJson.has("brandimg"))
					value = (brandJson.getString("brandimg") != null) ? brandJson.getString("brandimg") : "";
				parms.add("brandimg", value);
				value = "";
				if(brandJson.has("brandvintage"))
					value = (brandJson.getString("brandvintage") != null) ? brandJson.getString("brandvintage") : "";
				parms.add("brandvintage", value);
				value = "";
				if(brandJson.has("brandprice"))
					value = (brandJson.getString("brandprice") != null) ? brandJson.getString("brandprice") : "";
				parms.add("brandprice", value);
				value = "";
				if(brandJson.has("wishlist"))
					value = (brandJson.getString("wishlist") != null) ? brandJson.getString("wishlist") : "";
				parms.add("wishlist", value);
				value = "";
				if(brandJson.has("favorite"))
					value = (brandJson.getString("favorite") != null) ? brandJson.getString("favorite") : "";
				parms.add("favorite", value);
				value = "";
				if(brandJson.has("tastingnotes"))
					value = (brandJson.getString("tastingnotes") != null) ? brandJson.getString("tastingnotes") : "";
				parms.add("tastingnotes", value);
				value = "";
				if(brandJson.has("winerank"))
					value = (brandJson.getString("winerank") != null) ? brandJson.getString("winerank") : "";
				parms.add("winerank", value);

				// myWines and ratewine are always sent as "false" from this screen.
				parms.add("ratewine", "false");
				value = "";
				// The shared timestamp goes out under both "timestamp" and "entryid".
				if(timeStamp != null)
					value = timeStamp;
				parms.add("timestamp", value);
				value = "";
				if(timeStamp != null)
					value = timeStamp;
				parms.add("entryid", value);


				HttpUtils httpUtils = new HttpUtils();
				httpUtils.postRequest(ApiUrls.getSaveWineGeoUrl(app), parms);

				addSuccess = "1";
			} catch (Exception e) {
				e.printStackTrace();
			}

			return addSuccess;
		}
	}

	/**
	 * Takes brand id, parent answer and extra code in that order, and requests the brand tracking
	 * URL. The response is discarded, and errors are only printed.
	 */
	private class SyncBrandTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				String brandID = params[0];
				String parentAnswer = params[1];
				String extraCode = params[2];

				HttpUtils httpUtils = new HttpUtils();
				httpUtils.getText(ApiUrls.getBrandTrackUrl(app, brandID, parentAnswer, extraCode));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Works in two phases: first it copies JSON keys into fields, then it fills the views from
	 * those fields. A missing key leaves that field at its previous value, which is null the first
	 * time. The views for the save buttons are also looked up here.
	 */
	private void populateWine(JSONObject wineJson, String brandID, String parentAnswer, String extraCode) {
		// One try covers every key, so a JSONException on any key skips all later keys and the
		// brand sync. The view phase still runs with whatever was copied.
		try {
			if(wineJson.has("_id"))
				entryId = wineJson.getString("_id");
			if(wineJson.has("entryid"))
				entryKey = wineJson.getString("entryid");

			if(wineJson.has("brandtitle"))
				brandTitle = wineJson.getString("brandtitle");
			if(wineJson.has("brandvintage"))
				brandVintage = wineJson.getString("brandvintage");
			if(wineJson.has("brandprice"))
				brandPrice = wineJson.getString("brandprice");
			if(wineJson.has("brandrank"))
				brandRank = wineJson.getString("brandrank");
			if(wineJson.has("brandnotes"))
				brandNotes = wineJson.getString("brandnotes");
			if(wineJson.has("brandimg"))
				imageUrl = wineJson.getString("brandimg");
			if(wineJson.has("winerank"))
				wineRank = wineJson.getString("winerank");
			if(wineJson.has("tastingnotes"))
				tastingNotes = wineJson.getString("tastingnotes");
			if(wineJson.has("brandratings"))
				brandRatings = wineJson.getString("brandratings");
			if(wineJson.has("brandpairings"))
				brandPairings = wineJson.getString("brandpairings");
			if(wineJson.has("brandbuy"))
				brandBuy = wineJson.getString("brandbuy");
			if(wineJson.has("brandfind"))
				brandFind = wineJson.getString("brandfind");
			if(wineJson.has("brandrequest"))
				brandRequest = wineJson.getString("brandrequest");
			// The varietal id replaces the extraCode parameter, so the sync below sends it instead
			// of the value passed in.
			if(wineJson.has("varietalid"))
				extraCode = wineJson.getString("varietalid");
			if(wineJson.has("varietaltitle"))
				varietalTitle = wineJson.getString("varietaltitle");
			if(wineJson.has("varietalnotes"))
				varietalNotes = wineJson.getString("varietalnotes");
			if(wineJson.has("brandbadge"))
				badge = wineJson.getString("brandbadge");
			if(wineJson.has("brandyoutube"))
				youtubeUrl = wineJson.getString("brandyoutube");
			// org.json's getInt accepts a number or numeric text, so 1 and "1" both give 1. Other
			// text throws and ends the copy phase here.
			if(wineJson.has("wishlist"))
				wishlisted = wineJson.getInt("wishlist");
			if(wineJson.has("favorite"))
				favorited = wineJson.getInt("favorite");

            // The sync uses the JSON's own "brandid" and runs every time populateWine runs.
            if(wineJson.has("brandid")) {
                String myBrandID = wineJson.getString("brandid");
                if (myBrandID != null)
                    new SyncBrandTask().execute(myBrandID, parentAnswer, extraCode);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ImageView wineImage = (ImageView) findViewById(R.id.wine_image);
        // The listener reads imageUrl when clicked, so it opens LabelView with whatever URL is
        // current, even a null one.
        wineImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WineDetail.this, LabelView.class);
                i.putExtra("imageURL", imageUrl);
                startActivity(i);
            }
        });

        View background = findViewById(R.id.gradient);
		if((imageUrl != null) && (imageUrl.length() > 0) && ((imageUrl.contains("http://")) || (imageUrl.contains("https://")))) {
			PaletteImageUtils.loadImage(imageUrl, wineImage, this, background, imageWidth, app.getScreenWidth());
		}

		TextView tv = (TextView) findViewById(R.id.title);
		// An empty title leaves the layout's text, while an empty vintage or price hides that
		// view.
		if((brandTitle != null) && (brandTitle.length() > 0))
			tv.setText(WineSearchUtils.decodeHtml(brandTitle, true));

		tv = (TextView) findViewById(R.id.vintage);
		if((brandVintage != null) && (brandVintage.length() > 0))
			tv.setText(brandVintage);
		else
			tv.setVisibility(View.GONE);

		tv = (TextView) findViewById(R.id.price);
		if((brandPrice != null) && (brandPrice.length() > 0))
			tv.setText(brandPrice);
		else
			tv.setVisibility(View.GONE);

		CardView badge_layout = (CardView) findViewById(R.id.badge_layout);
		ImageView badge_image = (ImageView) findViewById(R.id.image_badge);
		TextView badge_title = (TextView) findViewById(R.id.badge_text1);
		TextView badge_description = (TextView) findViewById(R.id.badge_text2);
		// The card is hidden first and then shown when a badge is present.
		badge_layout.setVisibility(View.GONE);

		// Any non-empty badge ends with the card visible; only the eight names below fill in its
		// image and texts.
		if((badge != null) && (badge.length() > 0)) {

			if(badge.equalsIgnoreCase("acclaim")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_acclaim_red));
                badge_title.setText(getResources().getString(R.string.wine_details_acclaim_title));
                badge_description.setText(getResources().getString(R.string.wine_details_acclaim));
			} else if(badge.equalsIgnoreCase("fanfav")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_fanfav_red));
                badge_title.setText(getResources().getString(R.string.wine_details_fanfav_title));
                badge_description.setText(getResources().getString(R.string.wine_details_fanfav));
			} else if(badge.equalsIgnoreCase("love")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_love_red));
                badge_title.setText(getResources().getString(R.string.wine_details_love_title));
                badge_description.setText(getResources().getString(R.string.wine_details_love));
			} else if(badge.equalsIgnoreCase("popular")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_popular_red));
                badge_title.setText(getResources().getString(R.string.wine_details_popular_title));
                badge_description.setText(getResources().getString(R.string.wine_details_popular));
			} else if(badge.equalsIgnoreCase("random")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_random_red));
                badge_title.setText(getResources().getString(R.string.wine_details_random_title));
                badge_description.setText(getResources().getString(R.string.wine_details_random));
			} else if(badge.equalsIgnoreCase("sponsor")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_sponsor_red));
                badge_title.setText(getResources().getString(R.string.wine_details_sponsor_title));
                badge_description.setText(getResources().getString(R.string.wine_details_sponsor));
			} else if(badge.equalsIgnoreCase("value")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_value_red));
                badge_title.setText(getResources().getString(R.string.wine_details_value_title));
                badge_description.setText(getResources().getString(R.string.wine_details_value));
			} else if(badge.equalsIgnoreCase("vino")) {
				badge_layout.setVisibility(View.VISIBLE);

				badge_image.setImageDrawable(getResources().getDrawable(R.drawable.badge_vino_red));
                badge_title.setText(getResources().getString(R.string.wine_details_vino_title));
                badge_description.setText(getResources().getString(R.string.wine_details_vino));
			}

			badge_layout.setVisibility(View.VISIBLE);
		}

		CardView rating_layout = (CardView) findViewById(R.id.your_notes_layout);
		RatingBar rb = (RatingBar) findViewById(R.id.your_notes_rating);

		tv = (TextView) findViewById(R.id.your_notes);

		// The card and both of its views start hidden. Either a rank above zero or non-empty notes
		// shows the card. For example, wineRank "3.5" shows 3.5 stars, while "0" keeps the bar
		// hidden.
		rating_layout.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
		rb.setVisibility(View.GONE);

		if((wineRank != null) && (wineRank.length() > 0) && (Float.parseFloat(wineRank) > 0.0f)) {
			rb.setRating(Float.parseFloat(wineRank));
			rb.setVisibility(View.VISIBLE);
			rating_layout.setVisibility(View.VISIBLE);
		}

		if((tastingNotes != null) && (tastingNotes.length() > 0)) {
			tv.setText(WineSearchUtils.decodeHtml(tastingNotes, true));			
			tv.setVisibility(View.VISIBLE);
			rating_layout.setVisibility(View.VISIBLE);			
		}

		CardView rating_rating_layout = (CardView) findViewById(R.id.rating_layout);
		rb = (RatingBar) findViewById(R.id.rating_rating);

		tv = (TextView) findViewById(R.id.rating);

		// Same scheme for the brand ratings card: rating text or a brandRank above zero shows it.
		rating_rating_layout.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
		rb.setVisibility(View.GONE);

		if((brandRatings != null) && (brandRatings.length() > 0)) {
			tv.setText(WineSearchUtils.decodeHtml(brandRatings, true));
			tv.setVisibility(View.VISIBLE);
			rating_rating_layout.setVisibility(View.VISIBLE);
		}

		if((brandRank != null) && (brandRank.length() > 0) && (Float.parseFloat(brandRank) > 0.0f)) {
			rb.setRating(Float.parseFloat(brandRank));
			rb.setVisibility(View.VISIBLE);
			rating_rating_layout.setVisibility(View.VISIBLE);
		}

		CardView notes_layout = (CardView) findViewById(R.id.brand_notes_layout);
		tv = (TextView) findViewById(R.id.brand_notes);

		notes_layout.setVisibility(View.GONE);

		if((brandNotes != null) && (brandNotes.length() > 0)) {
			tv.setText(WineSearchUtils.decodeHtml(brandNotes, true));
			notes_layout.setVisibility(View.VISIBLE);
		}

		CardView varietal_layout = (CardView) findViewById(R.id.varietal_layout);
		TextView vl = (TextView) findViewById(R.id.varietal_label);
		TextView v = (TextView) findViewById(R.id.varietal);

		varietal_layout.setVisibility(View.GONE);

		// The varietal card shows only when there are notes. The label falls back to the
		// varietal_details string when the title is empty.
		if((varietalNotes != null) && (varietalNotes.length() > 0)) {
			v.setText(WineSearchUtils.decodeHtml(varietalNotes, true));

			if((varietalTitle != null) && (varietalTitle.length() > 0))
				vl.setText(varietalTitle);
			else
				vl.setText(getResources().getString(R.string.varietal_details));

			varietal_layout.setVisibility(View.VISIBLE);
		}

		CardView pairing_layout = (CardView) findViewById(R.id.pairing_layout);
		tv = (TextView) findViewById(R.id.pairing);

		pairing_layout.setVisibility(View.GONE);

		if((brandPairings != null) && (brandPairings.length() > 0)) {
			tv.setText(WineSearchUtils.decodeHtml(brandPairings, true));
			pairing_layout.setVisibility(View.VISIBLE);
		}

		CardView film_layout = (CardView) findViewById(R.id.youtube_layout);

		film_layout.setVisibility(View.GONE);

		// The card becomes visible whenever a URL is present. The video fragment is added only
		// when the YouTube app is installed, with the URL HTML-decoded first.
		if((youtubeUrl != null) && (youtubeUrl.length() > 0)) {
			if(YouTubeIntents.isYouTubeInstalled(this)) {
				VideoFragment videoFragment = VideoFragment.newInstance(WineSearchUtils.decodeHtml(youtubeUrl, true));
				getSupportFragmentManager().beginTransaction().add(R.id.youtube, videoFragment).commit();
			}

			film_layout.setVisibility(View.VISIBLE);
		}

        // These views are assigned here rather than in onCreate, so onSaveClicked depends on
        // populateWine having run.
        saveLayout = (LinearLayout)findViewById(R.id.save_layout);
        favoriteLayout = (LinearLayout)findViewById(R.id.favorite_layout);
        wishlistLayout = (LinearLayout)findViewById(R.id.wishlist_layout);

        saveText = (TextView)findViewById(R.id.save_text);
        favoriteText = (TextView)findViewById(R.id.favorite_text);
        wishlistText = (TextView)findViewById(R.id.wishlist_text);

        saveIcon = (ImageView)findViewById(R.id.save);
        favoriteIcon = (ImageView)findViewById(R.id.favorite);
        wishlistIcon = (ImageView)findViewById(R.id.wishlist);

		// A wine opened from My Wines is already saved, so save is active and disabled, and
		// favorite and wishlist follow their flags (1 means active and disabled). Every other
		// source starts all three buttons inactive and enabled.
		if(comingFrom == 2) {
			saveIcon.setImageResource(R.drawable.button_wine_save_active);
			saveText.setTextColor(getResources().getColor(R.color.red_text_100));
			saveIcon.setEnabled(false);

			if(favorited == 1) {
				favoriteIcon.setImageResource(R.drawable.button_wine_favorite_active);
				favoriteText.setTextColor(getResources().getColor(R.color.red_text_100));
				favoriteIcon.setEnabled(false);
			} else {
				favoriteIcon.setImageResource(R.drawable.button_wine_favorite_inactive);
				favoriteText.setTextColor(getResources().getColor(R.color.tan_text_100));
				favoriteIcon.setEnabled(true);
			}

			if(wishlisted == 1) {
				wishlistIcon.setImageResource(R.drawable.button_wine_wishlist_active);
				wishlistText.setTextColor(getResources().getColor(R.color.red_text_100));
				wishlistIcon.setEnabled(false);
			} else {
				wishlistIcon.setImageResource(R.drawable.button_wine_wishlist_inactive);
				wishlistText.setTextColor(getResources().getColor(R.color.tan_text_100));
				wishlistIcon.setEnabled(true);
			}
        } else {
			saveIcon.setImageResource(R.drawable.button_wine_save_inactive);
			saveText.setTextColor(getResources().getColor(R.color.tan_text_100));

			favoriteIcon.setImageResource(R.drawable.button_wine_favorite_inactive);
			favoriteText.setTextColor(getResources().getColor(R.color.tan_text_100));

			wishlistIcon.setImageResource(R.drawable.button_wine_wishlist_inactive);
			wishlistText.setTextColor(getResources().getColor(R.color.tan_text_100));

			saveIcon.setEnabled(true);
			favoriteIcon.setEnabled(true);
			wishlistIcon.setEnabled(true);
		}
	}

}
