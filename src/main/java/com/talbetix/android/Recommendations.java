/*
 * Shows wine recommendations for a chosen varietal, grouped into badge cards, and lets the user
 * switch among up to three varietals. Callers start it through the two static launchers, which
 * pass an answer id, three varietal codes ("0" marks an empty slot) and a header photo. onCreate
 * binds the views, fills the header from the local database and starts FetchTask, which downloads
 * the recommendation XML into the application's brands file off the main thread. onPostExecute
 * then parses that file and builds one tappable row per wine. The varietal buttons and the
 * floating button clear the cards and run the same fetch-then-populate path again, so the brands
 * file is the only hand-off between download and display.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talbetix.android.database.DatabaseAdapter;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.PaletteImageUtils;
import com.talbetix.android.utils.WineSearchUtils;

import java.io.FileInputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Recommendations extends BaseActivity {
	private RelativeLayout loadingLayout = null;
	private Context appContext;
	/**
	 * answerId and the three varietal slots are read by the button handlers, FetchTask and the row
	 * click handlers at the moment each runs, so they see the latest rotation of slots.
	 */
	private static String answerId;
	private static String varietalId;
	private static String varietalId2;
	private static String varietalId3;
	private Button varietal2Button = null;
	private Button varietal3Button	 = null;
	private String varietalCode;
	/**
	 * Scratch holder for the label read by setupSecondVarietal and setupThirdVarietal; each call
	 * overwrites it before setting its own button text.
	 */
	private String varietalLabel;
	/**
	 * Title and description of the varietal in the header, set by showVarietalHeader and copied
	 * into the JSON that each wine row sends to the detail screen.
	 */
	private String varietalTitle;
	private String varietalDesc;
	private static TalbeTixApplication app;
	private DatabaseAdapter database;
	/**
	 * Caller tag from the intent extra, 0 when absent; it decides where the up arrow and the home
	 * menu item lead.
	 */
	private int comingFrom;
	/**
	 * One card per badge category; a card stays hidden until populateRecommendations adds a row to
	 * its inner layout.
	 */
	private CardView acclaimCard, fanfavCard, loveCard, popularCard, randomCard, sponsorCard, valueCard, vinoCard;
	/**
	 * Inner containers of the cards above, paired by name; clearRecommendationViews empties them
	 * before each new fetch.
	 */
	private LinearLayout acclaimLayout, fanfavLayout, loveLayout, popularLayout, randomLayout, sponsorLayout, valueLayout, vinoLayout;
	private AppBarLayout appBar;
	private CollapsingToolbarLayout collapsingToolbar;
	private Toolbar toolbar;
	private FloatingActionButton fab;

	/**
	 * Launches this screen with a header photo URL built from a fixed media prefix, the first
	 * varietal code and a .jpg suffix, so code 12 gives a URL ending in 12.jpg. All three codes
	 * must be non-null, since onCreate calls equals on each of them.
	 */
	public static void startWithVarietalPhoto(Activity activity, int comingFrom, String answerId, String varietalCode, String varietalCode2, String varietalCode3) {
		Intent intent = new Intent(activity, Recommendations.class);
		intent.putExtra("comingFrom", comingFrom);
		intent.putExtra("answerId", answerId);
		intent.putExtra("varietalId", varietalCode);
		intent.putExtra("varietalId2", varietalCode2);
		intent.putExtra("varietalId3", varietalCode3);
		intent.putExtra("varietalPhoto", "https://s3.amazonaws.com/appmedia/" + varietalCode + ".jpg");
		activity.startActivity(intent);
	}

	/**
	 * Same as startWithVarietalPhoto, except the caller supplies the photo URL and it is passed
	 * through unchanged.
	 */
	public static void startWithPhotoUrl(Activity activity, int comingFrom, String answerId, String varietalCode, String varietalCode2, String varietalCode3, String varietalPhoto) {
		Intent intent = new Intent(activity, Recommendations.class);
		intent.putExtra("comingFrom", comingFrom);
		intent.putExtra("answerId", answerId);
		intent.putExtra("varietalId", varietalCode);
		intent.putExtra("varietalId2", varietalCode2);
		intent.putExtra("varietalId3", varietalCode3);
		intent.putExtra("varietalPhoto", varietalPhoto);
		activity.startActivity(intent);
	}

	/**
	 * Downloads the recommendation XML for one varietal code, passed as the single execute
	 * argument, on a background thread, then builds the rows on the main thread. Errors are only
	 * logged. After a failed download, populateRecommendations finds no file, its own catch
	 * handles that, and the cards stay empty.
	 */
	private class FetchTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... code) {
			try {
	    		// The request URL combines the stored answerId with the code passed to execute,
	    		// not with the varietalId field, so a slot rotation done right after execute does
	    		// not change which varietal is fetched.
	    		URL legacy = new URL(ApiUrls.getLegacyApiUrl(app, answerId, code[0]));
	    		HttpUtils httpUtils = new HttpUtils();
	    		// A failed download leaves no file, so the previous varietal's wines are not shown again
	    		app.getBrandsFile().delete();
	    		httpUtils.downloadFile(legacy, app.getBrandsFile());
	     	} catch(Exception e) {
	     		e.printStackTrace();
	     	}
	        return null;
		}

		/**
		 * Runs on the main thread after doInBackground, so it may touch views. Any exception from
		 * parsing or building is logged, and the rows added before it stay on screen.
		 */
		protected void onPostExecute(Void unused) {
			try {
	    		populateRecommendations();
	     	} catch(Exception e) {
	     		e.printStackTrace();
	     	}
		}
	}

	/**
	 * Reads the name and description for a varietal code from the local database, decodes their
	 * HTML entities and shows them in the title, the subtitle and the collapsing toolbar. It needs
	 * collapsingToolbar bound first, which is why onCreate looks that view up before calling this.
	 */
	private void showVarietalHeader(String varietalCode) {
    	Cursor varietalCursor = database.queryVarietal(varietalCode);
		int varietalNameIndex = varietalCursor.getColumnIndex("varietal");
		int varietalDescIndex = varietalCursor.getColumnIndex("varietalDesc");

		String varietalName = WineSearchUtils.decodeHtml(varietalCursor.getString(varietalNameIndex), false);
		String varietalDesc = WineSearchUtils.decodeHtml(varietalCursor.getString(varietalDescIndex), false);
		// The strings were already copied out of the cursor, so closing it here does not affect
		// the views set below.
		varietalCursor.close();

		TextView varietal = (TextView) findViewById(R.id.title);
		varietal.setText(varietalName);
		TextView desc = (TextView) findViewById(R.id.subtitle);
		desc.setText(varietalDesc);

		collapsingToolbar.setTitle(varietalName);

		varietalTitle = varietalName;
		this.varietalDesc = varietalDesc;
    }

	/**
	 * Labels the second varietal button with the varietal's name and wires it to switch the screen
	 * to that varietal. The listener captures this call's code, so calling this again after a
	 * rotation replaces the listener with one for the new code.
	 */
	private void setupSecondVarietal(final String varietalCode) {
    	Cursor varietalCursor = database.queryVarietal(varietalCode);
		int varietalNameIndex = varietalCursor.getColumnIndex("varietal");
		varietalLabel = WineSearchUtils.decodeHtml(varietalCursor.getString(varietalNameIndex), false);
		varietalCursor.close();

		varietal2Button.setText(varietalLabel);
		varietal2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(loadingLayout != null)
					loadingLayout.setVisibility(View.GONE);
		    	// Cards are cleared and the header is changed before the network check, so without
		    	// network the screen shows the new header over empty cards and the slots are not
		    	// rotated.
		    	clearRecommendationViews();

				showVarietalHeader(varietalCode);

				if(app.isNetworkAvailable()) {
					if((app.getBridgeToken() != null)) {
						// The fetch gets the clicked code directly; its rows appear later, in
						// onPostExecute.
						new FetchTask().execute(varietalCode);

						// Rotation: the clicked varietal becomes current, the former third moves
						// into the second slot and the former current moves into the third. For
						// example, slots A, B, C and a tap on B give B, C, A.
						String previousVarietalId = varietalId;

						varietalId = varietalCode;
						varietalId2 = varietalId3;
						varietalId3 = previousVarietalId;

						// Both buttons are relabeled and re-wired to their new codes; a slot
						// holding "0" is skipped.
						if(!varietalId2.equals("0"))
							setupSecondVarietal(varietalId2);

						if(!varietalId3.equals("0"))
							setupThirdVarietal(varietalId3);
					}
				} else
					WineSearchUtils.showInternetRequiredDialog(Recommendations.this);
			}
		});

		varietal2Button.setVisibility(View.VISIBLE);
	}

	/**
	 * Labels the third varietal button and wires it the same way as setupSecondVarietal, but with
	 * a different rotation of the slots.
	 */
	private void setupThirdVarietal(final String varietalCode) {
    	Cursor varietalCursor = database.queryVarietal(varietalCode);
		int varietalNameIndex = varietalCursor.getColumnIndex("varietal");
		varietalLabel = WineSearchUtils.decodeHtml(varietalCursor.getString(varietalNameIndex), false);
		varietalCursor.close();

		varietal3Button.setText(varietalLabel);
		varietal3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(loadingLayout != null)
					loadingLayout.setVisibility(View.GONE);
		    	clearRecommendationViews();

				showVarietalHeader(varietalCode);

				if(app.isNetworkAvailable()) {
					if((app.getBridgeToken() != null)) {
						new FetchTask().execute(varietalCode);

						// Here the clicked third varietal and the current one trade places and the
						// second slot is left alone: slots A, B, C and a tap on C give C, B, A.
						String previousVarietalId = varietalId;

						varietalId = varietalCode;
						varietalId3 = previousVarietalId;

						if(!varietalId2.equals("0"))
							setupSecondVarietal(varietalId2);

						if(!varietalId3.equals("0"))
							setupThirdVarietal(varietalId3);
					}
				} else
					WineSearchUtils.showInternetRequiredDialog(Recommendations.this);

			}
		});

		varietal3Button.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every badge card and drops their rows, so populateRecommendations starts from an empty
	 * screen. It is called before each new fetch so that rows from the previous varietal are
	 * removed.
	 */
	private void clearRecommendationViews() {
		acclaimCard.setVisibility(View.GONE);
		acclaimCard.setVisibility(View.GONE);
		fanfavCard.setVisibility(View.GONE);
		loveCard.setVisibility(View.GONE);
		popularCard.setVisibility(View.GONE);
		randomCard.setVisibility(View.GONE);
		sponsorCard.setVisibility(View.GONE);
		valueCard.setVisibility(View.GONE);
		vinoCard.setVisibility(View.GONE);

		acclaimLayout.removeAllViews();
		fanfavLayout.removeAllViews();
		loveLayout.removeAllViews();
		popularLayout.removeAllViews();
		randomLayout.removeAllViews();
		sponsorLayout.removeAllViews();
		valueLayout.removeAllViews();
		vinoLayout.removeAllViews();
	}

	/**
	 * Parses the downloaded brands file and adds one row per wine to the card that matches its
	 * badge. Each brand element must contain every field tag read below:
	 * getElementsByTagName(...).item(0) returns null for a missing tag, and the resulting
	 * exception, caught at the end, stops the loop so later brands are not shown. A brand titled
	 * "No Wines Found" is skipped. A file with no brand element at all opens a dialog that closes
	 * the screen.
	 */
	@SuppressWarnings("deprecation")
	private void populateRecommendations() {
    	// Field values are declared outside the loop and reassigned for each brand; the final
    	// copies made below are what each row's click handler captures.
    	String idString = null;
    	String titleString = null;
    	String rankString = null;
    	String regionString = null;
    	String vintageString = null;
    	String notesString = null;
    	String priceString = null;
    	String wineryString = null;
    	String linkString = null;
    	String shortUrlString = null;
    	String imageString = null;
    	String codeString = null;
    	String sponsorString = null;
    	String orderString = null;
    	String badgeString = null;
    	String ratingString = null;
    	String youtubeString = null;
    	String varietalNotesString = null;
		String pairingsString = null;
		String twitterString = null;
		String facebookString = null;
		String buyString = null;
		String findString = null;
		String requestString = null;
		RelativeLayout rowLayout = null;
		RelativeLayout arrowLayout = null;
		RelativeLayout titleLayout = null;
		ImageView arrowImage = null;
		TextView titleText = null;
		TextView dividerView = null;

    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	try {
    		FileInputStream fis;
    		fis = new FileInputStream(app.getBrandsFile());
    		Document document;
    		try {
    			// The stream is closed in finally even when parsing throws; the exception still
    			// reaches the outer catch.
    			document = dbf.newDocumentBuilder().parse(fis);
    		} finally {
    			fis.close();
    		}
    		// normalize merges adjacent text nodes, so item(0) of a field's child list holds that
    		// field's whole text.
    		document.getDocumentElement().normalize();
    		NodeList wines = document.getElementsByTagName("brand");

    		if(wines.getLength() > 0) {
    			for(int i = 0; i < wines.getLength(); i++) {
    				Node node = wines.item(i);
    				if(node.getNodeType() == Node.ELEMENT_NODE) {
    					Element nodeElement = (Element)node;
    					// The title is read first because the "No Wines Found" sentinel decides
    					// whether the rest of the brand is read at all.
    					Element fieldElement = (Element)nodeElement.getElementsByTagName("brandtitle").item(0);
    					NodeList childNodes = fieldElement.getChildNodes();
    					titleString = childNodes.item(0).getNodeValue();
    					titleString = WineSearchUtils.decodeHtml(titleString, false);
    					if(!titleString.equals("No Wines Found")) {
    						// A field left empty in this brand stays empty instead of keeping the previous brand's value
    						idString = priceString = vintageString = regionString = rankString = wineryString = linkString = shortUrlString = imageString = null;
    						codeString = sponsorString = notesString = pairingsString = orderString = ratingString = youtubeString = varietalNotesString = null;
    						twitterString = facebookString = buyString = findString = requestString = null;
    						// badgeString starts empty rather than null, so the equalsIgnoreCase
    						// chain below can run on it; a brand without a badge therefore lands
    						// in the vino card.
    						badgeString = "";
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandid").item(0);
    						childNodes = fieldElement.getChildNodes();
    						// An element with no child node leaves its field null; these nulls
    						// later drop out of the detail JSON.
    						if(childNodes.item(0) != null) idString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandprice").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) priceString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandbadge").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) badgeString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandvintage").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) vintageString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandregion").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) regionString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandrank").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) rankString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandwinery").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) wineryString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandlink").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) linkString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("shorturl").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) shortUrlString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandimg").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) imageString = childNodes.item(0).getNodeValue();
						    fieldElement = (Element)nodeElement.getElementsByTagName("brandcode").item(0);
						    childNodes = fieldElement.getChildNodes();
						    if(childNodes.item(0) != null) codeString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandsponsor").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) sponsorString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandnotes").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) notesString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandpairings").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) pairingsString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandorder").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) orderString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandratings").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) ratingString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("brandyoutube").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) youtubeString = childNodes.item(0).getNodeValue();
    						fieldElement = (Element)nodeElement.getElementsByTagName("varietalnotes").item(0);
    						childNodes = fieldElement.getChildNodes();
    						if(childNodes.item(0) != null) varietalNotesString = childNodes.item(0).getNodeValue();
							fieldElement = (Element)nodeElement.getElementsByTagName("brandtwitter").item(0);
							childNodes = fieldElement.getChildNodes();
							if(childNodes.item(0) != null) twitterString = childNodes.item(0).getNodeValue();
							fieldElement = (Element)nodeElement.getElementsByTagName("brandfacebook").item(0);
							childNodes = fieldElement.getChildNodes();
							if(childNodes.item(0) != null) facebookString = childNodes.item(0).getNodeValue();
							fieldElement = (Element)nodeElement.getElementsByTagName("brandbuy").item(0);
							childNodes = fieldElement.getChildNodes();
							if(childNodes.item(0) != null) buyString = childNodes.item(0).getNodeValue();
							fieldElement = (Element)nodeElement.getElementsByTagName("brandfind").item(0);
							childNodes = fieldElement.getChildNodes();
							if(childNodes.item(0) != null) findString = childNodes.item(0).getNodeValue();
							fieldElement = (Element)nodeElement.getElementsByTagName("brandrequest").item(0);
							childNodes = fieldElement.getChildNodes();
							if(childNodes.item(0) != null) requestString = childNodes.item(0).getNodeValue();
							// Final copies let the anonymous click listener keep this brand's
							// values, while the non-final loop variables change on the next
							// iteration.
							final String finalId = idString;
							// Html.fromHtml strips remaining markup from the entity-decoded title.
							// The same string is shown in the row and sent to the detail screen as
							// brandtitle.
							final String finalBrandTitle = Html.fromHtml(titleString).toString();
    						final String finalRegion = regionString;
    						final String finalVintage = vintageString;
    						final String finalPrice = priceString;
    						final String finalRank = rankString;
    						final String finalWinery = wineryString;
    						final String finalLink = linkString;
    						final String finalShortUrl = shortUrlString;
    						final String finalImage = imageString;
    						final String finalCode = codeString;
    						final String finalOrder = orderString;
    						final String finalBadge = badgeString;
    						final String finalRating = ratingString;
    						final String finalSponsor = sponsorString;
    						final String finalNotes = notesString;
    						final String finalYoutube = youtubeString;
    						final String finalVarietalNotes = varietalNotesString;
							final String finalPairings = pairingsString;
							final String finalTwitter = twitterString;
							final String finalFacebook = facebookString;
							final String finalBuy = buyString;
							final String finalFind = findString;
							final String finalRequest = requestString;

							// Each row is a RelativeLayout built in code, holding the title on the
							// left and an arrow on the right.
							rowLayout = new RelativeLayout(this);

							int horizontalPadding = getResources().getInteger(R.integer.int_30);
							int verticalPadding = getResources().getInteger(R.integer.int_56);
							int size54 = getResources().getDimensionPixelSize(R.dimen.dp_56);
							int arrowWidth = getResources().getDimensionPixelSize(R.dimen.dp_20);
							// Row ids step by hundreds with the brand index: the first brand gets
							// 100, the third gets 300.
							rowLayout.setId((i + 1)*100);

							RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							rowLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);

							rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommendations_list_states));

							rowLayout.setGravity(Gravity.CENTER_VERTICAL);

							arrowLayout = new RelativeLayout(this);
							RelativeLayout.LayoutParams aLayoutParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							arrowLayout.setGravity(Gravity.CENTER_VERTICAL);

							arrowImage = new ImageView(this);

							RelativeLayout.LayoutParams iLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							// The arrow's width is fixed to the pixel size of the arrow dimension
							// resource, while its height fills the row.
							iLayoutParams.width = arrowWidth;

							try {
								// Picasso loads the arrow drawable asynchronously. A failure here
								// is logged, and the row is still built without the arrow image.
								Picasso.with(appContext).load(R.drawable.ic_arrow_forward_red_36dp).into(arrowImage);
							} catch (Exception e) {
								e.printStackTrace();
							}

							aLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							aLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
							// The title's LEFT_OF rule refers to id 2. Every row reuses this id,
							// which works because RelativeLayout resolves rule ids only among its
							// own children.
							arrowLayout.setId(2);

							arrowLayout.addView(arrowImage, iLayoutParams);
							rowLayout.addView(arrowLayout, aLayoutParams);
							titleLayout = new RelativeLayout(this);
							RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							titleLayout.setGravity(Gravity.CENTER_VERTICAL);

							titleText = new TextView(this);
							titleText.setTextColor(getResources().getColor(R.color.red_text_100));

							titleText.setTextSize(getResources().getInteger(R.integer.int_18));

							titleText.setTypeface(Typeface.create("fontFamily_roboto_black", Typeface.NORMAL));

							titleText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
							titleText.setText(WineSearchUtils.decodeHtml(finalBrandTitle, false));
							RelativeLayout.LayoutParams tLayoutParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							// The title is pinned to the left edge and ends at the arrow, so a
							// long title wraps instead of running under the arrow.
							lLayoutParams.addRule(RelativeLayout.LEFT_OF, arrowLayout.getId());
							titleLayout.addView(titleText, tLayoutParams);
							rowLayout.addView(titleLayout, lLayoutParams);
							rowLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									// Builds a JSON record of the wine's fields and opens
									// WineDetail with it. org.json removes keys put with a null
									// value, such as _id and entryid, so the detail screen gets
									// only the fields this brand had. varietalId, varietalTitle
									// and varietalDesc are read at tap time, so they match the
									// header shown when the row is tapped.
									JSONObject jsonObject = new JSONObject();
									try {
										jsonObject.put("_id", null);
										jsonObject.put("mywines", "0");
										jsonObject.put("entryid", null);
										jsonObject.put("brandid", finalId);
										jsonObject.put("brandtitle", finalBrandTitle);
										jsonObject.put("brandvintage", finalVintage);
										jsonObject.put("brandregion", finalRegion);
										jsonObject.put("brandprice", finalPrice);
										jsonObject.put("brandrank", finalRank);
										// Notes are converted from HTML only when present, so
										// Html.fromHtml is never called on null.
										jsonObject.put("brandnotes", finalNotes != null ? Html.fromHtml(finalNotes) : null);
										jsonObject.put("brandwinery", finalWinery);
										jsonObject.put("brandlink", finalLink);
										jsonObject.put("shorturl", finalShortUrl);
										jsonObject.put("brandimg", finalImage);
										jsonObject.put("brandcode", finalCode);
										jsonObject.put("brandbadge", finalBadge);
										jsonObject.put("winerank", null);
										jsonObject.put("wishlist", null);
										jsonObject.put("favorite", null);
										jsonObject.put("tastingnotes", null);
										jsonObject.put("timestamp", null);
										jsonObject.put("brandorder", finalOrder);
										jsonObject.put("brandratings", finalRating);
										jsonObject.put("brandsponsor", finalSponsor);
										jsonObject.put("brandyoutube", finalYoutube);
										jsonObject.put("varietalnotes", finalVarietalNotes);
										jsonObject.put("brandpairings", finalPairings);
										jsonObject.put("brandtwitter", finalTwitter);
										jsonObject.put("brandfacebook", finalFacebook);
										jsonObject.put("brandbuy", finalBuy);
										jsonObject.put("brandfind", finalFind);
										jsonObject.put("brandrequest", finalRequest);
										jsonObject.put("varietalid", varietalId);
										jsonObject.put("varietaltitle", varietalTitle);
										jsonObject.put("varietaldesc", varietalDesc);

										WineDetail.start(Recommendations.this, true, 24, answerId, finalId, jsonObject.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							// A 2-pixel line is added before each row, so every row in a card, the
							// first one included, has a line above it.
							dividerView = new TextView(this);
							dividerView.setHeight(2);
							dividerView.setBackgroundColor(getResources().getColor(R.color.tan_input_100));

    						// The badge match ignores case, so "Acclaim" and "acclaim" both go to
    						// the acclaim card. Any badge not listed, including an empty one, goes
    						// to the vino card.
    						if(badgeString.equalsIgnoreCase("acclaim")) {
								acclaimCard.setVisibility(View.VISIBLE);
    							acclaimLayout.addView(dividerView);
    							acclaimLayout.addView(rowLayout);
    						} else if(badgeString.equalsIgnoreCase("fanfav")) {
								fanfavCard.setVisibility(View.VISIBLE);
								fanfavLayout.addView(dividerView);
								fanfavLayout.addView(rowLayout);
    						} else if(badgeString.equalsIgnoreCase("love")) {
								loveCard.setVisibility(View.VISIBLE);
								loveLayout.addView(dividerView);
								loveLayout.addView(rowLayout);
							} else if(badgeString.equalsIgnoreCase("popular")) {
								popularCard.setVisibility(View.VISIBLE);
								popularLayout.addView(dividerView);
								popularLayout.addView(rowLayout);
							} else if(badgeString.equalsIgnoreCase("random")) {
								randomCard.setVisibility(View.VISIBLE);
								randomLayout.addView(dividerView);
								randomLayout.addView(rowLayout);
							} else if(badgeString.equalsIgnoreCase("sponsor")) {
								sponsorCard.setVisibility(View.VISIBLE);
								sponsorLayout.addView(dividerView);
								sponsorLayout.addView(rowLayout);
							} else if(badgeString.equalsIgnoreCase("value")) {
								valueCard.setVisibility(View.VISIBLE);
								valueLayout.addView(dividerView);
								valueLayout.addView(rowLayout);
							} else {
								vinoCard.setVisibility(View.VISIBLE);
								vinoLayout.addView(dividerView);
								vinoLayout.addView(rowLayout);
    						}
    					}
    				}
    			}
    		} else {
				// No brand element at all: the dialog's only button closes the screen. The
				// ContextThemeWrapper applies the AlertDialogButton style to the dialog.
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogButton))
				.setTitle(R.string.hello)
				.setIcon(R.drawable.ic_hello_vino)
				.setMessage(R.string.no_wines)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}).create().show();
    		}
     	} catch (Exception e) {
     		// This catch covers a missing brands file after a failed download, parse errors and
     		// missing field tags. In each case the rows added so far stay, and no message is
     		// shown.
     		e.printStackTrace();
     	}
    }

	/**
	 * After the default back handling finishes this screen, the view manager is started if the
	 * application reports that it is not running, so back leads there instead of out of the app.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if(!app.isActivityRunning(TalbeTixViewManager.class)) {
			Intent intent = new Intent(this, TalbeTixViewManager.class);
			startActivity(intent);
		}
	}

    @Override
  	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		com.c.a.a_2.a("Recommendations");

    	// The layout must be set before any of the findViewById calls below.
    	setContentView(R.layout.recommendations);

    	// FetchTask and the button handlers use app, so it is set before anything that can start a
    	// fetch.
    	app = (TalbeTixApplication) getApplication();
		appContext = getApplicationContext();

		// Database Object..
    	database = new DatabaseAdapter(this);

    	Intent extras = getIntent();
		// Each varietal extra must be present, because the equals("0") checks below throw on null;
		// "0" marks an empty slot.
		answerId =  extras.getStringExtra("answerId");
		varietalId = extras.getStringExtra("varietalId");
		varietalId2 = extras.getStringExtra("varietalId2");
		varietalId3 = extras.getStringExtra("varietalId3");
		String varietalPhoto = extras.getStringExtra("varietalPhoto");
		comingFrom = extras.getIntExtra("comingFrom", 0);

		appBar = (AppBarLayout) findViewById(R.id.appbar);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if(getSupportActionBar() != null) {
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_with_logo);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The toolbar's own title is hidden; the collapsing toolbar shows the varietal name
			// instead.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		fab = (FloatingActionButton) findViewById(R.id.fab);
		// The floating button fetches the current varietal again. The cards are cleared only when
		// a fetch will actually run, and the header is left as it is.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(app.isNetworkAvailable()) {
					if((app.getBridgeToken() != null)) {
						clearRecommendationViews();
						new FetchTask().execute(varietalId);
					}
				} else
					WineSearchUtils.showInternetRequiredDialog(Recommendations.this);
			}
		});

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
		View gradient = findViewById(R.id.gradient);
		// The backdrop height is the screen width scaled by the ratio of two integer resources, so
		// the height grows in proportion to the width. Both the height and the width are passed to
		// the palette loader.
		int imageHeight = Math.round((app.getScreenWidth()*getResources().getInteger(R.integer.int_137))/getResources().getInteger(R.integer.int_320));
		PaletteImageUtils.loadImageWithBackground(varietalPhoto, backdrop, this, gradient, collapsingToolbar, imageHeight, app.getScreenWidth());

		// Cards and their layouts are bound before the first fetch is started, because
		// populateRecommendations and clearRecommendationViews use them without null checks.
		acclaimCard = (CardView) findViewById(R.id.layout_acclaim);
		fanfavCard = (CardView) findViewById(R.id.layout_fanfav);
		loveCard = (CardView) findViewById(R.id.layout_love);
		popularCard = (CardView) findViewById(R.id.layout_popular);
		randomCard = (CardView) findViewById(R.id.layout_random);
		sponsorCard = (CardView) findViewById(R.id.layout_sponsor);
		valueCard = (CardView) findViewById(R.id.layout_value);
		vinoCard = (CardView) findViewById(R.id.layout_vino);

		acclaimLayout = (LinearLayout) findViewById(R.id.recommendations_acclaim);
		fanfavLayout = (LinearLayout) findViewById(R.id.recommendations_fanfav);
		loveLayout = (LinearLayout) findViewById(R.id.recommendations_love);
		popularLayout = (LinearLayout) findViewById(R.id.recommendations_popular);
		randomLayout = (LinearLayout) findViewById(R.id.recommendations_random);
		sponsorLayout = (LinearLayout) findViewById(R.id.recommendations_sponsor);
		valueLayout = (LinearLayout) findViewById(R.id.recommendations_value);
		vinoLayout = (LinearLayout) findViewById(R.id.recommendations_vino);

		// The header is filled only when the first slot holds a varietal.
		if(!varietalId.equals("0"))
			showVarietalHeader(varietalId);

		varietal2Button = (Button) findViewById(R.id.varietal2);
		// Both buttons start hidden, and the setup methods make a button visible only for a slot
		// other than "0".
		varietal2Button.setVisibility(View.GONE);

		if(!varietalId2.equals("0"))
			setupSecondVarietal(varietalId2);

		varietal3Button = (Button) findViewById(R.id.varietal3);
		varietal3Button.setVisibility(View.GONE);

		if(!varietalId3.equals("0"))
			setupThirdVarietal(varietalId3);

		// Initial fetch. Without network, the internet-required dialog is shown. With network but
		// no bridge token, nothing is fetched and the cards stay hidden.
		if(app.isNetworkAvailable()) {
			if((app.getBridgeToken() != null)) {
				new FetchTask().execute(varietalId);
			}
		} else
			WineSearchUtils.showInternetRequiredDialog(Recommendations.this);
    }

    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {
   		// Inflates the home menu; returning true makes the menu show.
   		getMenuInflater().inflate(R.menu.home_menu, menu);
   		return true;
   	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // android.R.id.home is the toolbar's up arrow. With comingFrom 0 it starts the view
	    // manager if that is not running, without finishing this screen, and otherwise finishes
	    // this screen. R.id.home is the menu's own item: it goes to the view manager with
	    // OPEN_GUIDE when comingFrom is 12 and with OPEN_VINO otherwise.
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	if(comingFrom == 0) {
					if(!app.isActivityRunning(TalbeTixViewManager.class)) {
						Intent intent = new Intent(this, TalbeTixViewManager.class);
						startActivity(intent);
					} else
						finish();
				} else
					finish();

				return true;
		    case R.id.home:
		    	if(comingFrom == 12) {
					Intent intent = new Intent(this, TalbeTixViewManager.class);
					intent.setAction("OPEN_GUIDE");
					// CLEAR_TOP together with SINGLE_TOP reuses a running view manager and removes
					// the activities above it, so the action reaches the existing instance instead
					// of a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
		    	} else {
					Intent intent = new Intent(this, TalbeTixViewManager.class);
					intent.setAction("OPEN_VINO");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}

				return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
    }

    @Override
  	public void onResume() {
  	  	super.onResume();
    }
}
