package com.talbetix.android.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.view.View;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.android.utils.WineSearchUtils;
import com.tapjoy.TapjoyConnect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every instance and thread. The query and update methods use
 * the database field as it stands, so the caller must call openDatabase before them and
 * closeDatabase after. Open/close pairs are counted: the first open makes helper and handle, later
 * ones share them, and only the last close closes them, so a pair running on another thread, or
 * nested inside, keeps its handle open.
 */
public class MyWinesDatabase {

	// Database Helper class
	private static MyWinesDbHelper helper;
	
	// Database variable
	private static SQLiteDatabase database;

	// Open/close pairs in progress on any thread
	private static int openCount = 0;
	
	// Calling context
	private static Context context = null;

	/** Constructor to set activity that is using database
	 * @param activity - Calling activity
	 */
	public MyWinesDatabase(Context activity)
	{
		// Constructing any instance replaces the shared context used by openDatabase and
		// copyDatabaseFromAssets, so one must exist before the first open.
		context						= activity;
	}
	
	/** Insert wine into MyWines Database
	 * @param myWines - Integer (Flag for private wine entry)
	 * @param entryId - Text (Private wine entry ID)
	 * @param brandId - Text (Wine ID)
	 * @param brandTitle - Text (Name of wine)
	 * @param brandVintage - Text (Wine vintage year)
	 * @param brandRegion - Text (Origin of wine)
	 * @param brandPrice - Text (Price of wine)
	 * @param brandRank - Text (Wine score)
	 * @param brandNotes - Text (Description of wine)
	 * @param brandWinery - Text (Winery or producer)
	 * @param brandPairings - Text (Wine pairings)
	 * @param brandRatings - Text (Wine ratings)
	 * @param brandLink - Text (Website URL for wine)
	 * @param shortUrl - Text (Share URL)
	 * @param brandImg - Text (Bottle image)
	 * @param brandCode - Text (Wine code)
	 * @param brandBadge - Text (Bottle badge)
	 * @param varietalId - Text (Wine varietal ID code)
	 * @param wineRank - Text (Customer rating)
	 * @param wishlist - int (Flag for wishlist status - 1=on, 0=off)
	 * @param favorite - int (Flag for favorite status - 1=on, 0=off)
	 * @param tastingNotes - 	Text (Customer's tasting notes recorded for wine)
	 * @param timestamp - Text (Timestamp of the entry)
	 * @return Long (DB id of inserted wine)
	 */
	private static long insertWineRow(
			int 	myWines, 
			String 	entryId, 
			String 	brandId, 
			String 	brandTitle, 
			String 	brandVintage, 
			String 	brandRegion, 
			String 	brandPrice, 
			String 	brandRank, 
			String 	brandNotes, 
			String 	brandWinery, 
			String 	brandPairings, 
			String 	brandRatings,
			String 	brandLink,
			String 	shortUrl, 
			String 	brandImg, 
			String 	brandCode,
			String 	brandBadge, 
			String 	varietalId, 
			String	wineRank, 
			int	wishlist, 
			int favorite,
			String 	tastingNotes, 
			String 	timestamp) 
	{
		// Create a new row of values to insert.
		ContentValues values 						= new ContentValues();
		
		// Assign values for each row.
		values.put("mywines"			, myWines);
		// Keys must match the column names created in MyWinesDbHelper.onCreate. A key with no
		// matching column makes insert return -1.
		values.put("entryid"      	, entryId);
		values.put("brandid"      	, brandId);
		values.put("brandtitle"   	, brandTitle);
		values.put("brandvintage" 	, brandVintage);
		values.put("brandregion"  	, brandRegion);
		values.put("brandprice"   	, brandPrice);
		values.put("brandrank"    	, brandRank);
		values.put("brandnotes"   	, brandNotes);
		values.put("brandwinery"   	, brandWinery);
		values.put("brandpairings"   	, brandPairings);
		values.put("brandratings"   	, brandRatings);
		values.put("brandlink" 		, brandLink);
		values.put("shorturl" 		, shortUrl);
		values.put("brandimg" 		, brandImg);
		values.put("brandcode" 		, brandCode);
		values.put("brandbadge" 		, brandBadge);
		values.put("varietalid" 		, varietalId);
		values.put("winerank" 		, wineRank);
		values.put("wishlist"   		, wishlist);
		values.put("favorite" 		, favorite);
		values.put("tastingnotes" 	, tastingNotes);
		values.put("timestamp" 		, timestamp);

		// Insert the row.
		return database.insert("hvMyWines", null, values);
	}

	/**
	 * Query all wines sorted by provided sort key
	 * @param sortBy - integer key for sort order
	 */
	private Cursor queryWines(int sortBy) {

		Cursor cursor 							= null;
		
		try {
			cursor = database.query(
					"hvMyWines",
					new String[] { 
							"_id", 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				null,
				null, 
				null, 
				null, 
				orderClause(sortBy)
			);

			// moveToFirst puts the cursor on the first row so callers can read it at once. On an
			// empty result it returns false and getCount is 0.
			if (cursor != null) {
				cursor.moveToFirst();
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 
		
		// Return this cursor to the caller.
		return cursor;
	}
	
	/**
	 * Query wine by brand ID
	 * @param brandId - String brand ID for wine
	 */
	public static Cursor queryByBrandId(String brandId) {

		Cursor cursor 							= null;
		
		try {
			// String.valueOf on a null brandId gives "null", so that value matches only a row
			// whose brandid is the text "null".
			cursor = database.query(
					true,
					"hvMyWines",
					new String[] { 
							"_id", 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				"brandid=?",
				new String[] { String.valueOf(brandId) }, 
				null, 
				null, 
				null, 
				null
			);

			// saveWine relies on this positioning to read _id from the first match without moving
			// the cursor.
			if (cursor != null) {
				cursor.moveToFirst();
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 
		
		// Return this cursor to the caller.
		return cursor;
	}
	
	/** Delete wine from MyWines Database
	 * @param rowId - Long (Database row ID for wine)
	 */
	public static Boolean deleteWine(long rowId) {
		// Intialize result variable
		Boolean result 							= false;
		
		// Open database
		MyWinesDatabase.openDatabase();
		
		// rowId is a long, so the clause is e.g. "_id=42". This method opens and closes the shared
		// handle itself, as one counted open/close pair. Returns true when at
		// least one row was deleted.
		result = database.delete("hvMyWines", "_id=" + rowId, null) > 0;
		
		// Close database
		MyWinesDatabase.closeDatabase();

		// Return status of deletion 
		return result;
	}

	/** Save wine to MyWines Database
	 * @param myWines - JSONObject (Wine JSON object to save)
	 * @param entryId - String (ID to save to MyWines wine)
	 * @param wishlist - int (Flag for wishlist status - 1=on, 0=off)
	 * @param favorite - int (Flag for favorite status - 1=on, 0=off)
	 * 
	 * @return status of save operation - true if successfully saved, false if failed
	 */
	public static Boolean saveWine(
			Context activity,
			int     dbMode, // dbMode = 0 for new/update wine, 1 for toggle wishlist, 2 for toggle favorite
			JSONObject myWines, 
			String entryId, 
			int wishlist, 
			int favorite
			) 
	{
		String vBrandTitle = null;
		String vBrandId = null;
		String vBrandBadge = null;
		String vBrandImage = null;
		String vBrandLink = null;
		String vBrandNotes = null;
		String vBrandPrice = null;
		String vBrandRegion = null;
		String vBrandRank = null;
		String vBrandRatings = null;
		String vBrandVintage = null;
		String vBrandWinery = null;
		String vBrandPairings = null;
		String vBrandCode = null;
		int vWishlist = 0;
		int vFavorite = 0;
		String vTastingNotes = null;
		String vShortUrl = null;
		String vVarietalId = null;
		String vWineRank = null;
		String vEntryId = null;

		// Fields are read in order inside one try. A getInt failure on wishlist or favorite leaves
		// every later field null, and the save still goes ahead. Keys absent from the JSON stay
		// null or 0.
		try {
			if (myWines.has("brandid")) {
				vBrandId = myWines.getString("brandid");
			}
			
			if (myWines.has("entryid")) {
				vEntryId = myWines.getString("entryid");
			}
			if (myWines.has("brandtitle")) {
				vBrandTitle = myWines.getString("brandtitle");
			}
			if (myWines.has("brandvintage")) {
				vBrandVintage = myWines.getString("brandvintage");
			}
			if (myWines.has("brandregion")) {
				vBrandRegion = myWines.getString("brandregion");
			}
			if (myWines.has("brandprice")) {
				vBrandPrice = myWines.getString("brandprice");
			}
			if (myWines.has("brandrank")) {
				vBrandRank = myWines.getString("brandrank");
			}
			if (myWines.has("brandnotes")) {
				vBrandNotes = myWines.getString("brandnotes");
			}
			if (myWines.has("brandwinery")) {
				vBrandWinery = myWines.getString("brandwinery");
			}
			if (myWines.has("brandpairings")) {
				vBrandPairings = myWines.getString("brandpairings");
			}
			if (myWines.has("brandratings")) {
				vBrandRatings = myWines.getString("brandratings");
			}
			if (myWines.has("brandlink")) {
				vBrandLink = myWines.getString("brandlink");
			}
			if (myWines.has("shorturl")) {
				vShortUrl = myWines.getString("shorturl");
			}
			if (myWines.has("brandimg")) {
				vBrandImage = myWines.getString("brandimg");
			}
			if (myWines.has("brandcode")) {
				vBrandCode = myWines.getString("brandcode");
			}
			if (myWines.has("brandbadge")) {
				vBrandBadge = myWines.getString("brandbadge");
			}
			if (myWines.has("winerank")) {
				vWineRank = myWines.getString("winerank");
			}
			if (myWines.has("wishlist")) {
				vWishlist = myWines.getInt("wishlist");
			}
			if (myWines.has("favorite")) {
				vFavorite = myWines.getInt("favorite");
			}
			if (myWines.has("tastingnotes")) {
				vTastingNotes = myWines.getString("tastingnotes");
			}
			if (myWines.has("varietalid")) {
				vVarietalId = myWines.getString("varietalid");
			} else {
				vVarietalId = null;
			}
			if (myWines.has("varietalid")) {
				vVarietalId = myWines.getString("varietalid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		com.c.a.a_2.a(" my wines (saved) ");
		
		// Initialize save status variable
		Boolean saved							= false;
		
		try
		{
			// Open MyWines db for access
			MyWinesDatabase.openDatabase();
			
			// Check for wine in database
			Cursor wineCursor 						= null;
			
			// Fetch wine by brandid
			if (myWines.has("brandid"))
			    wineCursor 						= MyWinesDatabase.queryByBrandId(myWines.getString("brandid"));
			
			// Else fetch wine by entryid
			else if (myWines.has("entryid"))
			    wineCursor 						= MyWinesDatabase.queryByEntryId(myWines.getString("entryid"));
			
    		// The lookup above uses brandid when the JSON has one and entryid otherwise. With
    		// neither key, wineCursor stays null and the method returns false.
    		if (wineCursor != null)
    		{
    			long newWineId 					= 0;
    			// When a row already exists and dbMode is 0 (or any value other than 1 or 2),
    			// nothing is written and updateResult stays true, so saveWine still reports
    			// success.
    			boolean updateResult			= true; // return true by default (no updates)
    			
    			try
    			{
			    	// If no wine record exists, create one
			    	if (wineCursor.getCount() == 0)
			    	{
			    		// The new row takes its entry ID, wishlist and favorite from the method
			    		// arguments, not from the JSON. entryId also fills the timestamp column,
			    		// and mywines is always 0 for rows inserted here.
			    		newWineId  					= MyWinesDatabase.insertWineRow(
			    				0, 
			    				entryId,
			    				vBrandId, 
			    				vBrandTitle, 
			    				vBrandVintage, 
			    				vBrandRegion, 
			    				vBrandPrice, 
			    				vBrandRank, 
			    				vBrandNotes,
			    				vBrandWinery,
			    				vBrandPairings,
			    				vBrandRatings,
			    				vBrandLink,
			    				vShortUrl,
			    				vBrandImage,
		    					vBrandCode,
		    					vBrandBadge,
		    					vVarietalId,
		    					vWineRank,
			    				wishlist, 
			    				favorite,
			    				vTastingNotes, 
			    				entryId
			    				);
			    		updateResult				= true; // insert was performed
			    	}
			    	
			    	// Else if wishlist status changed, update it
			    	else if (dbMode == 1)
			    	{
			    		updateResult 			= setWishlist(wineCursor.getInt(wineCursor.getColumnIndexOrThrow("_id")), wishlist);	
			    	}
			    	
			    	// Else if favorite status changed, update it
			    	else if (dbMode == 2)
			    	{
			    		updateResult 			= setFavorite(wineCursor.getInt(wineCursor.getColumnIndexOrThrow("_id")), favorite);	
			    	}
    			} catch (Exception e)
    			{
    				e.printStackTrace();
    			}
		    	
	    		wineCursor.close();

			    // If new wine id was created or updated, exit with success
	    		if (newWineId > 0 || updateResult) 
	    		{ 
	    			// Close MyWines database
	    			MyWinesDatabase.closeDatabase();
	    			saved							= true;
	    		}
	    		// Else the flag update matched no row; the database is closed all the same
	    		else
	    		{
	    			MyWinesDatabase.closeDatabase();
	    		}
			    
    		} 
    		else // Exit with error
    		{
    			// Close MyWines database
				MyWinesDatabase.closeDatabase();
    		}
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return saved;
	}
	
	/** Convert Cursor to JSON object
	 * 
	 * @return JSONObject - JSONObject of passed in cursor
	 */
	public static JSONObject cursorToJson(Cursor cursor)
	{
		// Reads the row the cursor currently points at; the caller positions it. Integer columns
		// come back as strings, e.g. wishlist "1".
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
			jsonObj.put("entryid", cursor.getString(cursor.getColumnIndexOrThrow("entryid")));
			jsonObj.put("brandid", cursor.getString(cursor.getColumnIndexOrThrow("brandid")));
			// Title is HTML-decoded and price is formatted by WineSearchUtils, so these two values
			// differ from the stored text.
			jsonObj.put("brandtitle", WineSearchUtils.decodeHtml(cursor.getString(cursor.getColumnIndex("brandtitle")), true));
			jsonObj.put("brandvintage", cursor.getString(cursor.getColumnIndexOrThrow("brandvintage")));
			jsonObj.put("brandregion", cursor.getString(cursor.getColumnIndexOrThrow("brandregion")));
			jsonObj.put("brandprice", (WineSearchUtils.formatCurrency(cursor.getString(cursor.getColumnIndex("brandprice")))));
			jsonObj.put("brandrank", cursor.getString(cursor.getColumnIndexOrThrow("brandrank")));
			
			// Non-standard text formatting (HTML tags)
			if (cursor.getString(cursor.getColumnIndexOrThrow("brandnotes")) != null)
				jsonObj.put("brandnotes", Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("brandnotes"))));
				
			// brandnotes above is left out when null. Otherwise it holds the Spanned from
			// Html.fromHtml, which JSONObject writes through toString, so the tags are removed.
			jsonObj.put("brandwinery", cursor.getString(cursor.getColumnIndexOrThrow("brandwinery")));
			jsonObj.put("brandpairings", cursor.getString(cursor.getColumnIndexOrThrow("brandpairings")));
			jsonObj.put("brandratings", cursor.getString(cursor.getColumnIndexOrThrow("brandratings")));
			jsonObj.put("brandlink", cursor.getString(cursor.getColumnIndexOrThrow("brandlink")));
			jsonObj.put("brandimg", cursor.getString(cursor.getColumnIndexOrThrow("brandimg")));
			jsonObj.put("brandcode", cursor.getString(cursor.getColumnIndexOrThrow("brandcode")));
			jsonObj.put("brandbadge", cursor.getString(cursor.getColumnIndexOrThrow("brandbadge")));
			jsonObj.put("shorturl", cursor.getString(cursor.getColumnIndexOrThrow("shorturl")));
			jsonObj.put("varietalid", cursor.getString(cursor.getColumnIndexOrThrow("varietalid")));
			jsonObj.put("winerank", cursor.getString(cursor.getColumnIndexOrThrow("winerank")));
			jsonObj.put("mywines", cursor.getString(cursor.getColumnIndexOrThrow("mywines")));
		    jsonObj.put("wishlist", cursor.getString(cursor.getColumnIndexOrThrow("wishlist")));
		    jsonObj.put("favorite", cursor.getString(cursor.getColumnIndexOrThrow("favorite")));
		    jsonObj.put("tastingnotes", cursor.getString(cursor.getColumnIndexOrThrow("tastingnotes")));
			jsonObj.put("timestamp", cursor.getString(cursor.getColumnIndexOrThrow("timestamp")));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}
	
	/** Open MyWines Database for access.
	 * 
	 */
	public static synchronized void openDatabase() {

		// Only the first open of the pairs in progress makes the helper and handle
		if (openCount == 0) {
			// Create database helper for MyWines database
			helper 								= new MyWinesDbHelper(context);

			// Open database for editing
			database 							= helper.getWritableDatabase();
		}
		openCount++;
	}

	/** Asks server for wines from device owned by user
	 * 
	 */
	public static void syncWines(Activity activity) {
		TalbeTixApplication app = (TalbeTixApplication) activity.getApplication();
		HttpUtils httpUtils = new HttpUtils();
		String returnValue = "";
		JSONArray returnJson = null;
		
		try
		{
			// Get all My Wines from device database
			JSONArray myWines = MyWinesDatabase.getAllWinesAsJson();

			// Service URL for syncing saved wines
        	String restServiceUrl 					= ApiUrls.getPutSavedWinesUrl(app);
		
			// If list of local wines exist, send to server to sync with remote wines and get master list back
			if (myWines != null)
			{
				// Send local list to server and get wines as JSON response
				FormEncodingBuilder formData = new FormEncodingBuilder();
	        	
		        // The whole local list is sent as a single form field holding the JSON array text.
		        formData.add("mywines", (myWines.toString() 							!= null ? myWines.toString() : ""));
		        
		        try
		        {
		        	// On either path the reply must parse as a JSON array. Any network or parse
		        	// failure leaves returnJson null, and nothing is merged.
		        	returnValue					= httpUtils.postRequest(restServiceUrl, formData);
					returnJson					= new JSONArray(returnValue);
		        }
		        catch (Exception e)
		        {
		        	returnJson					= null;
		        }
			
			}
			// Else, fetch the server's list of wines
			else
			{
		        try
		        {
					// With no local wines the server's list is only fetched; nothing is sent.
					returnValue					= httpUtils.getText(restServiceUrl);
					returnJson					= new JSONArray(returnValue);
		        }
		        catch (Exception e)
		        {
		        	returnJson					= null;
		        }
			}
			

			// If server returned a list of remote wines, merge remote to local wine list
			if (returnJson != null)
			{
				// Adds only the remote wines whose entry ID is not already on the device.
				MyWinesDatabase.mergeWines(returnJson);
			}
	        
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/** Merge passed in JSONArray of wines to local MyWines database.
	 *  Wines whose entry ID already exists locally are skipped.
	 */
	private static void mergeWines(JSONArray remoteWines) {

		try
		{
	    	// Open MyWines Database for editing
	    	MyWinesDatabase.openDatabase();
	
	    	// Read each remote wine and add to local MyWines database
	    	for (int i=0; i < remoteWines.length(); i++)
	        {
				// Retrieve a wine from the remote wine list
	    		JSONObject wine 				= remoteWines.getJSONObject(i);
	    	    
				String 		vBrandTitle 		= null;
				String 		vBrandId 			= null;
				String 		vBrandBadge 		= null;
				String 		vBrandImage 		= null;
				String 		vBrandLink 			= null;
				String 		vBrandNotes 		= null;
				String 		vBrandPrice 		= null;
				String 		vBrandRegion 		= null;
				String 		vBrandRank 			= null;
				String 		vBrandRatings 		= null;
				String 		vBrandVintage 		= null;
				String 		vBrandWinery 		= null;
				String 		vBrandPairings 		= null;
				String 		vBrandCode 			= null;
				String 		vMyWines 			= null;
				String 		vTastingNotes 		= null;
				String 		vShortUrl 			= null;
				String 		vVarietalId 		= null;
				String 		vWineRank 			= null;
				String 		vEntryId			= null;
				String 		vTimestamp 			= null;
				int 		vMyWinesVal 		= 0;
				int 		vWishlist 			= 0;
				int 		vFavorite 			= 0;
				
				// Parse JSON wine into individual fields
				vEntryId 						= wine.getString("entryid");
				try {
					// getBoolean accepts a JSON boolean or the strings "true"/"false". Anything
					// else, such as 1 or "1", falls to the catch, where the string form "true" or
					// "1" gives 1 and every other value gives 0.
					vMyWinesVal 				= wine.getBoolean("mywines") ? 1 : 0;
				} catch (Exception e) {
					vMyWines 					= wine.getString("mywines");
					vMyWinesVal 				= vMyWines.equals("true") || vMyWines.equals("1") ? 1 : 0;
				}

				vBrandId 						= wine.getString("brandid");
				vBrandTitle 					= wine.getString("brandtitle");
				vBrandVintage 					= wine.getString("brandvintage");
				vBrandRegion 					= wine.getString("brandregion");
				vBrandPrice 					= wine.getString("brandprice");
				vBrandRank 						= wine.getString("brandrank");
				vBrandNotes 					= wine.getString("brandnotes");
				vBrandWinery 					= wine.getString("brandwinery");
				vBrandPairings 					= wine.getString("brandpairings");
				vBrandRatings 					= wine.getString("brandratings");
				vBrandLink 						= wine.getString("brandlink");
				vShortUrl 						= wine.getString("shorturl");
				vBrandImage 					= wine.getString("brandimg");
				vBrandCode 						= wine.getString("brandcode");
				vBrandBadge 					= wine.getString("brandbadge");
				vVarietalId 					= wine.getString("varietalid");
				vWineRank 						= wine.getString("winerank");
				vWishlist 						= wine.getBoolean("wishlist") ? 1 : 0;
				vFavorite 						= wine.getBoolean("favorite") ? 1 : 0;
				vTastingNotes 					= wine.getString("tastingnotes");
				vTimestamp 						= wine.getString("timestamp");

				// If wine does not exist in user's wine list, add it
				if (!entryExists(
					vMyWinesVal, 
					vEntryId, 
					vBrandId, 
					vBrandTitle, 
					vBrandVintage, 
					vBrandRegion, 
					vBrandPrice, 
					vBrandRank, 
					vBrandNotes, 
					vBrandWinery, 
					vBrandPairings, 
					vBrandRatings, 
					vBrandLink, 
					vShortUrl, 
					vBrandImage, 
					vBrandCode, 
					vBrandBadge, 
					vVarietalId, 
					vWineRank, 
					vWishlist, 
					vFavorite,
					vTastingNotes, 
					vTimestamp
					))
				{
					// Only wines whose entry ID is new on the device are inserted, so a local row
					// is never replaced by the server's copy.
					try
					{
						insertWineRow(
							vMyWinesVal, 
							vEntryId, 
							vBrandId, 
							vBrandTitle, 
							vBrandVintage, 
							vBrandRegion, 
							vBrandPrice, 
							vBrandRank, 
							vBrandNotes, 
							vBrandWinery, 
							vBrandPairings, 
							vBrandRatings, 
							vBrandLink, 
							vShortUrl, 
							vBrandImage, 
							vBrandCode, 
							vBrandBadge, 
							vVarietalId, 
							vWineRank, 
							vWishlist, 
							vFavorite,
							vTastingNotes, 
							vTimestamp
							);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
	        }
			
	    	// Close the MyWines databases
			MyWinesDatabase.closeDatabase();
		
		} catch (JSONException e) 
		{
			e.printStackTrace();
			MyWinesDatabase.closeDatabase();
		}
		
	}

	/** Set wishlist flag of a wine
	 * @param rowId - Database row ID for wine
	 * @param wishlist - Wishlist flag (1=on, 0=off)
	 * @return true if a row was updated
	 */
	public static boolean setWishlist(int rowId, int wishlist) {
	
		ContentValues values 						= new ContentValues();
		
		// Assign values for each row.
		values.put("wishlist"   		, wishlist);
		
		// Expects the database already open, as it is inside saveWine. Returns true only when a
		// row with this _id exists.
		return database.update("hvMyWines", values, "_id=" + rowId, null) > 0;

	}
	
	/**
	 * Query wines marked as favorites sorted by provided sort key
	 * @param sortBy - integer key for sort order
	 */
	private Cursor queryFavorites(int sortBy) {

		// This cursor is not moved to the first row; getWineList does that.
		return database.query(
			"hvMyWines",
			new String[] { 
					"_id", 
					"mywines",
					"entryid",
					"brandid",
					"brandtitle",
					"brandvintage",
					"brandregion",
					"brandprice",
					"brandrank",
					"brandnotes",
					"brandwinery",
					"brandpairings",
					"brandratings", 
					"brandlink", 
					"shorturl",
					"brandimg",
					"brandcode",
					"brandbadge",
					"varietalid",
					"winerank",
					"wishlist",
					"favorite",
					"tastingnotes", 
					"timestamp" }, 
			"favorite=1",
			null, 
			null, 
			null, 
			orderClause(sortBy),
			null
		);
	}

	/**
	 * Query wine based on MyWines ID
	 * @param rowId - long DB row ID for wine
	 */
	public static Cursor queryById(long rowId) {

		Cursor cursor 							= null;
		
		try {
			// rowId is a long, so the clause is e.g. "_id=7". The query is distinct and returns at
			// most that one row.
			cursor = database.query(
					true,
					"hvMyWines",
					new String[] { 
							"_id", 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				"_id=" + rowId,
				null, 
				null, 
				null, 
				null, 
				null
			);

			if (cursor != null) {
				cursor.moveToFirst();
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 
		
		// Return this cursor to the caller.
		return cursor;
	}
	
	/**
	 * Query wine based on entry ID
	 * @param entryId - String entry ID for wine
	 */
	private static Cursor queryByEntryId(String entryId) {

		Cursor cursor 							= null;
		
		try {
			cursor = database.query(
					true,
					"hvMyWines",
					new String[] { 
							"_id", 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				"entryid=?",
				new String[] { String.valueOf(entryId) }, 
				null, 
				null, 
				null, 
				null
			);

			if (cursor != null) {
				cursor.moveToFirst();
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 
		
		// Return this cursor to the caller.
		return cursor;
	}
	
	/** Closes MyWines Database connection.
	 * 
	 */
	public static synchronized void closeDatabase() {

		// Close database connection, if open and no other pair still uses it; a close without an
		// open pair in progress does nothing
		if ( helper != null && openCount > 0 && --openCount == 0 ) {
			// Closing the helper closes the handle in database, but the field still refers to it,
			// so any use before the next openDatabase fails. Cursors taken from it should be
			// finished before this call.
			helper.close();
		}
	}

	/** 
	 * Trigger refresh of MyWines database
	 * @param context - activity for shared preferences
	 */
	public static void resetSyncFlag(Activity context) {
		SharedPreferences.Editor mPrefsEditor 	= PreferenceManager.getDefaultSharedPreferences(context).edit();
		Calendar c 								= Calendar.getInstance();
		SimpleDateFormat dateFormat 			= new SimpleDateFormat("MM-dd-yyyy");

		// Clear sync flag and store today's date
		mPrefsEditor.putBoolean("mywinesSync", false);
		// Clears the flag and records today's date as MM-dd-yyyy in the default preferences.
		// apply() writes asynchronously.
		mPrefsEditor.putString("mywinesSyncDate", dateFormat.format(c.getTime()));
		mPrefsEditor.apply();
	}

	/** Set favorite flag of a wine
	 * @param rowId - Database row ID for wine
	 * @param favorite - Favorite flag (1=on, 0=off)
	 * @return true if a row was updated
	 */
	public static boolean setFavorite(int rowId, int favorite) {
	
		ContentValues values 						= new ContentValues();
		
		// Assign values for each row.
		values.put("favorite", 		favorite);
		
		// Same rules as setWishlist: the database must be open, and the result is true only when
		// the _id matched a row.
		return database.update("hvMyWines", values, "_id=" + rowId, null) > 0;

	}
	
	/**
	 * Check if wine entry ID exists in My Wines Database
	 * @param entryId - Wine entry ID to check
	 */
	private static boolean entryExists(
			int 	myWines, 
			String 	entryId, 
			String 	brandId, 
			String 	brandTitle, 
			String 	brandVintage, 
			String 	brandRegion, 
			String 	brandPrice, 
			String 	brandRank, 
			String 	brandNotes, 
			String 	brandWinery, 
			String 	brandPairings, 
			String 	brandRatings,
			String 	brandLink,
			String 	shortUrl, 
			String 	brandImg, 
			String 	brandCode,
			String 	brandBadge, 
			String 	varietalId, 
			String	wineRank, 
			int	wishlist, 
			int favorite,
			String 	tastingNotes, 
			String 	timestamp
			) {

		Cursor cursor 							= null;
		boolean 		result 					= false;
		
		try {
			// Runs on the handle that mergeWines opened; entryid is bound as an argument.
			cursor = database.query(
					true,
					"hvMyWines",
					new String[] { 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				"entryid=?",
				new String[] { String.valueOf(entryId) }, 
				null, 
				null, 
				null, 
				null
			);

			// A wine counts as present when any row has the same entryid; no other column is
			// compared.
			if (cursor != null && cursor.getCount() > 0) {
				result 							= true;
			} else {
				result 							= false;
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 

		// Close cursor
    	cursor.close();

		// Return result
		return result;
	}

	/**
	 * Query all wines
	 */
	public static Cursor queryAll() {

		Cursor cursor 							= null;
		
		try {
			cursor = database.query(
					"hvMyWines",
					new String[] { 
							"_id", 
							"mywines",
							"entryid",
							"brandid",
							"brandtitle",
							"brandvintage",
							"brandregion",
							"brandprice",
							"brandrank",
							"brandnotes",
							"brandwinery",
							"brandpairings",
							"brandratings", 
							"brandlink", 
							"shorturl",
							"brandimg",
							"brandcode",
							"brandbadge",
							"varietalid",
							"winerank",
							"wishlist",
							"favorite",
							"tastingnotes", 
							"timestamp" }, 
				null,
				null, 
				null, 
				null, 
				null
			);

			if (cursor != null) {
				cursor.moveToFirst();
			}
			
		} 
		catch 
		(Exception e) {
	    	e.printStackTrace();
			} 
		
		// Return this cursor to the caller.
		return cursor;
	}
	
	/**
	 * Query wines marked as wishlist sorted by provided sort key
	 * @param sortBy - integer key for sort order
	 */
	private Cursor queryWishlist(int sortBy) {

		return database.query(
			"hvMyWines",
			new String[] { 
					"_id", 
					"mywines",
					"entryid",
					"brandid",
					"brandtitle",
					"brandvintage",
					"brandregion",
					"brandprice",
					"brandrank",
					"brandnotes",
					"brandwinery",
					"brandpairings",
					"brandratings", 
					"brandlink", 
					"shorturl",
					"brandimg",
					"brandcode",
					"brandbadge",
					"varietalid",
					"winerank",
					"wishlist",
					"favorite",
					"tastingnotes", 
					"timestamp" }, 
			"wishlist=1",
			null, 
			null, 
			null, 
			orderClause(sortBy),
			null
		);
	}
	
	/**
	 * Build sort order clause
	 * @param sortBy - integer key for sort order of MyWines list
	 */
	private String orderClause(int sortBy)
	{	
		// Any sortBy outside 0..7 sorts by name ascending, the same as case 4.
		String clause							= "BRANDTITLE ASC";
		
		// Upper-case names match the lower-case columns because SQLite column names are
		// case-insensitive. Timestamps written through FetchWineTask are 13-digit
		// currentTimeMillis strings, so sorting them as text gives the same order as by time.
		switch (sortBy){
	    	case 0: // Date entered (most recent to oldest)
	    		clause 						= "TIMESTAMP DESC";
	    		break;
	    		
	    	case 1: // Date entered (oldest to most recent)
	    		clause 						= "TIMESTAMP ASC";
	    		break;
	    		
	    	case 2: // Rank (highest to lowest)
	    		clause 						= "BRANDRANK DESC";
	    		break;
	    		
	    	case 3: // Rank (lowest to highest)
	    		clause 						= "BRANDRANK ASC";
	    		break;
	    		
	    	case 4: // Name (ascending)
	    		clause 						= "BRANDTITLE ASC";
	    		break;
	    		
	    	case 5: // Name (descending)
	    		clause 						= "BRANDTITLE DESC";
	    		break;
	    		
	    	case 6: // Price (highest to lowest)
	    		clause 						= "BRANDPRICE DESC";
	    		break;
	    		
	    	case 7: // Price (lowest to highest)
	    		clause 						= "BRANDPRICE ASC";
	    		break;

	    	default: // Name (ascending) - default fallback sort
	    		clause 						= "BRANDTITLE ASC";
	    		break;
		}
		
		return clause;
	}

	/** Retrieve current MyWines list as JSON to send to server (if exists)
	 * 
	 * @return null if device does not contain any wines
	 */
	private static JSONArray getAllWinesAsJson()
	{
		// Stays null when the table is empty. syncWines then fetches the server list with GET
		// instead of posting the local list.
		JSONArray myWines 						= null;
		
		// MyWines database cursor
		Cursor myWinesCursor					= null;

		// Open MyWines Database for editing
		MyWinesDatabase.openDatabase();
		
		// Get cursor to user's existing My Wines list
		myWinesCursor 							= MyWinesDatabase.queryAll();
	    
		// If My Wines list not null, add wines to JSON
		if (myWinesCursor != null && myWinesCursor.getCount() != 0)
		{
			JSONObject myWinesObj 				= new JSONObject();
			myWines 							= new JSONArray();
			
			try
			{
				// Loop through My Wines list and add to JSONArray to send to server
				for (int i=0; i < myWinesCursor.getCount(); i++)
		        {
					// cursorToJson reads the current row. queryAll already moved to the first row,
					// so the loop starts at row 0, and moveToNext advances once per item.
					myWinesObj					= MyWinesDatabase.cursorToJson(myWinesCursor);

					myWines						= myWines.put(myWinesObj);
		            myWinesCursor.moveToNext();
		        }  
			  
		    } finally
			{
		    	// Close Cursors
		    	myWinesCursor.close();
			}
		}
		else if (myWinesCursor != null)
		{
			myWinesCursor.close();
		}

		// Closed on both paths, also when the table is empty
		MyWinesDatabase.closeDatabase();
		
		return myWines;
	}

	public long insertWine(ContentValues values)
	{
		MyWinesDatabase.openDatabase();
		long result = database.insert("hvMyWines", null, values);
		MyWinesDatabase.closeDatabase();
		// Returns the new row ID, or -1 if the insert failed.
		return result;
	}
	
	public boolean updateWine(ContentValues values)
	{
		// Open MyWines Database for editing
		MyWinesDatabase.openDatabase();
		
		// The values must carry "_id". Without it getAsLong returns null and the clause reads
		// "_id=null", which matches no row, so the result is false. When present, the same _id is
		// written back into the row unchanged.
		boolean result = database.update("hvMyWines", values, "_id=" + values.getAsLong("_id"), null) > 0;

		// Close MyWines database
		MyWinesDatabase.closeDatabase();
		
		return result;
	}
	
	public ArrayList getWineList(int listType, int sortKey)
	{

		// Open MyWines Database for editing
		MyWinesDatabase.openDatabase();
		
		Cursor cursor = null;

		// listType 0 lists all wines, 1 lists favorite=1 and 2 lists wishlist=1; any other value
		// falls back to all. The result holds one JSON string per row, in the order
		// orderClause(sortKey) gives.
		switch (listType)
		{
			case 0: // List all wines
				cursor 							= queryWines(sortKey);
			break;
			
			case 1: // List favorite wines
				cursor 							= queryFavorites(sortKey);
			break;
			
			case 2: // List wishlist wines
				cursor 							= queryWishlist(sortKey);
			break;
			
			default: // List all wines
				cursor 							= queryWines(sortKey);
			break;
		}
		
		// Prepare my wines array
		ArrayList winesData						= new ArrayList();
		
		// queryFavorites and queryWishlist leave their cursor unpositioned, so this move is needed
		// before the loop; for queryWines it repeats a move already made. On an empty result
		// isAfterLast is true at once, and an empty list comes back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) 
		{
			winesData.add(MyWinesDatabase.cursorToJson(cursor).toString());
			cursor.moveToNext();
		}
		cursor.close();
		
		// Close MyWines database
		MyWinesDatabase.closeDatabase();
		
		return winesData;
	}

	/** Copies hellovinomywines.sqlite from application assets (bundled)
	 * directory to the application's databases directory.
	 * 
	 * @throws IOException	
	 */
	public void copyDatabaseFromAssets() throws IOException {

		// Both streams open before the try, so a missing asset or an unwritable target throws
		// IOException to the caller.
		InputStream mInput						= context.getAssets().open("hellovinomywines.sqlite");
		OutputStream mOutput					= new FileOutputStream(context.getDatabasePath("hellovinomywines.sqlite"));
		int read;
		
	    try {
	    	
	    	// Initialize byte buffer
	        byte[] mBuffer						= new byte[1024];

	        // Copy 1k bytes at a time
	        while ((read = mInput.read(mBuffer)) > 0) {
	            // read returns -1 at end of stream, which ends the loop; only the bytes actually
	            // read are written.
	            mOutput.write(mBuffer, 0, read);
	        }

	    } catch (IOException e) {
	        // Copy failed; streams are closed below
	    } finally {
		    try {
				mOutput.flush();
		        mOutput.close();
			    mInput.close();            
	        } catch (Exception e) {
			}

	    }
	}

	public boolean databaseExists() {
		SQLiteDatabase mDatabase				= null;
		try {
			// OPEN_READONLY comes without create-if-necessary, so a missing file throws
			// SQLiteException and mDatabase stays null. The handle is opened only for this test
			// and closed at once.
			mDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath("hellovinomywines.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}

		if (mDatabase != null) {
		    mDatabase.close();
		}

		return mDatabase != null;
	}

	/**
	 * Database helper to manage create/upgrade operations
	 * 
	 *
	 */
	private static class MyWinesDbHelper extends SQLiteOpenHelper
	{
		MyWinesDbHelper(Context context)
		{
			// With version 2, an existing version-1 file runs onUpgrade and a missing file runs
			// onCreate. The file name must match the path used by copyDatabaseFromAssets and
			// databaseExists.
			super(
				context,
				"hellovinomywines.sqlite",
				null, 
				2
			);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try {

	    		// A table created here must end up with the same columns as a version-1 table
	    		// after onUpgrade. A new column goes into both places, together with a version
	    		// bump in the constructor.
	    		db.execSQL("create table hvMyWines" 		+ " ("
	    		+ "_id" 		+ " integer primary key autoincrement, "
	    		
	    		+ "mywines" 	+ " int, "
	    		+ "entryid" 	+ " text, "
	    		+ "brandid" 	+ " text, "
	    		+ "brandtitle" 	+ " text, "
	    		+ "brandvintage"+ " text, "
	    		+ "brandregion" + " text, "
	    		+ "brandprice"  + " text, "
	    		+ "brandrank" 	+ " text, "
	    		+ "brandnotes" 	+ " text, "
	    		+ "brandwinery"	+ " text, "
				+ "brandlink" 	+ " text, "
				+ "shorturl" 	+ " text, " 
				+ "brandimg" 	+ " text, " 
				+ "brandcode" 	+ " text, " 
				+ "brandbadge" 	+ " text, " 
				+ "varietalid" 	+ " text, " 
				+ "winerank"	+ " text, "
	    		+ "wishlist"	+ " int, "
				+ "favorite"	+ " int, "
	    		+ "tastingnotes" 	+ " text, " 
	    		+ "timestamp" 	+ " text, "
				+ "brandbuy" 	+ " text, "
				+ "brandfacebook" 	+ " text, " 
				+ "brandfind" 	+ " text, "
				+ "brandorder" 	+ " text, "
				+ "brandpairings" 	+ " text, "
				+ "brandratings" 	+ " text, " 
				+ "brandrequest" 	+ " text, "
				+ "brandsponsor" 	+ " text, "
				+ "brandtwitter" 	+ " text, "
				+ "brandyoutube" 	+ " text, "
				+ "dataorder" 	+ " text, "
				+ "varietaldesc" 	+ " text, "
				+ "varietalimg" 	+ " text, "
				+ "varietalMP3" 	+ " text, "
				+ "varietalnotes" 	+ " text, "
				+ "varietaltitle" 	+ " text"
	    		+ ");");
				
	    		// Set version number
	    		db.setVersion(2);
	    		
	    	} catch (SQLiteException ex) {
			}
		}

		@Override
		public void onUpgrade(
			SQLiteDatabase db,
			int oldVersion, 
			int newVersion
		) {
			// Only the step to version 2 is handled. It adds the columns a version-1 table lacks,
			// including brandpairings and brandratings, which insertWineRow writes.
			if (newVersion > oldVersion) {
				// Add new columns to existing table
				if (newVersion == 2) {
					// All sixteen ALTERs run in one transaction. If any throws,
					// setTransactionSuccessful is skipped and endTransaction rolls back every
					// column added so far.
					db.beginTransaction();

					try {
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandbuy TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandfacebook TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandfind TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandorder TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandpairings TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandratings TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandrequest TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandsponsor TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandtwitter TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN brandyoutube TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN dataorder TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN varietaldesc TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN varietalimg TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN varietalMP3 TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN varietalnotes TEXT;");
						db.execSQL("ALTER TABLE hvMyWines ADD COLUMN varietaltitle TEXT;");

						db.setTransactionSuccessful();
					}
					catch (Exception e) {}

					db.endTransaction();
				}

			}
		}
	}
	
	// Save wine service call AsyncTask
	/**
	 * HTTP request to add wine to database
	 * 
	 */
	public static class FetchWineTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String http_Text_Response = null;
			
			try {
				// Define post string
				FormEncodingBuilder formData = new FormEncodingBuilder();
						        
		        // brandId comes from the constructor and the execute() params are not read. A null
		        // brandId is sent as an empty string.
		        formData.add("brandid", brandId != null ? brandId : "");
		        
				http_Text_Response = new HttpUtils().postRequest(ApiUrls.getSaveWineUrl(app), formData);
				
	    	} catch (IOException e) {
	    		// Nothing to do - http_Text_Response will be null
	    		e.printStackTrace();
	    	}
			
			return http_Text_Response;
		}

		@Override
		protected void onPostExecute(String http_Text_Response) {
			// Persist wine to My Wines on device and to the server
			// Create current timestamp for use as entry ID
			if (http_Text_Response != null) {
				// A null response means the fetch failed, so nothing is saved on the device or
				// sent to the server.
				try {
					// One timestamp serves as both entry ID and timestamp for the device row and
					// the server submission, so the two records share an entry ID.
					String timestamp 			= Long.toString(System.currentTimeMillis());
					
					// Persist new wine to device (not on wishlist, not a favorite)
					SaveWineTask mSaveWineTask = new SaveWineTask(activity, view);
					// Parameter order is wine JSON, entry ID, wishlist flag, favorite flag; both
					// flags start at "0".
					mSaveWineTask.execute(
						http_Text_Response,
						timestamp,
						"0",
						"0"
					);
	
					// Persist new wine to server
					SubmitWineTask mSubmitWineTask = new SubmitWineTask(app);
					mSubmitWineTask.execute(
						http_Text_Response, 
						timestamp
					);
	
					// Tapjoy call
					TapjoyConnect.requestTapjoyConnect(activity, tapjoyConnect_KEY, tapjoySecret_KEY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private final Activity activity;
		private final TalbeTixApplication app;
		private final String brandId;
		// Layout view
		private final View view;

		/** Contstructor for parameters that are called by the task
		 * @param act - calling activity
		 * @param app - TalbeTix application
		 * @param view - Layout view object for the snackbar
		 * @param brandId - Brand ID of wine to fetch
		 */
		public FetchWineTask(
			Activity act,
			TalbeTixApplication app,
			View view,
			String brandId
		) {
			this.activity = act;
			this.app = app;
			this.view = view;
			this.brandId = brandId;
		}
    }

	// Save wine service call AsyncTask
	/**
	 * AsyncTask to store wine to hellovinomywines.sqlite
	 * Params: wine JSON, timestamp, wishlist flag, favorite flag
	 */
	private static class SaveWineTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String wineJson = params[0];
			String timestamp = params[1];
			String wishlist = params[2];
			String favorite = params[3];
					
			String wineName = null;
			
			try {
				// JSON object to store response from search service
				JSONObject wineResultObj = new JSONObject (wineJson);

				// Check search result object for values
				if (wineResultObj.has("brandtitle")) {
					// Retrieve name of wine
					wineName = wineResultObj.getString("brandtitle");
					
					// A missing or empty title saves nothing and shows no Snackbar.
					if (wineName != null && wineName.length() > 0) {
						// Remove HTML encodings from name of wine
						wineName = WineSearchUtils.decodeHtml(wineName, true);
								
						// Persist new wine to hellovinomywines database on device
						if (MyWinesDatabase.saveWine(
			    			activity,
							SAVE_WINE_DB,
							wineResultObj,
							timestamp,
							Integer.parseInt(wishlist),
							Integer.parseInt(favorite)
							)
						) {
							// Nothing to do
						} else {
							// Returning null after a failed save suppresses the Snackbar in
							// onPostExecute.
							wineName = null;
						}
					}
				}
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
			
			return wineName;
		}

		@Override
		protected void onPostExecute(String wineName) {
			try {
				if (wineName != null && wineName.length() > 0)
	    		{
	    			// onPostExecute runs on the UI thread, so the Snackbar can be shown here. The
	    			// message is the decoded name followed by the wine_saved string.
	    			Snackbar.make(view, wineName + activity.getResources().getString(R.string.wine_saved), Snackbar.LENGTH_LONG)
					        .setAction("Action", null).show();
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private final Activity activity;
		private final View view;

		/** Contstructor for parameters that are called by the task
		 * @param act - calling activity
		 * @param view - Layout view object for the snackbar
		 */
		public SaveWineTask(
			Activity act,
			View view
		) {
			this.activity = act;
			this.view = view;
		}
    }

	// Submit wine service call AsyncTask
	/**
	 * AsyncTask to submit wine to server for addition to application backend
	 * 
	 */
	private static class SubmitWineTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// params[0] is the wine JSON returned by the fetch. params[1] is the timestamp, sent
			// as both timestamp and entryid so the server record matches the device row.
			String wineResultStr = params[0];
			String timestamp = params[1];
			
			try {
				// JSON object to store response from search service
				JSONObject wineResultObj = new JSONObject (wineResultStr);
		         
					// Define post string
					FormEncodingBuilder formData = new FormEncodingBuilder();

					// mywines
					formData.add("myWines", 		"false");

					// brandid
					formData.add("brandid", 		(wineResultObj.has("brandid") ? wineResultObj.getString("brandid") 	!= null ? wineResultObj.getString("brandid") 	: "" : ""));

					// brandtitle
					formData.add("brandtitle", 	(wineResultObj.has("brandtitle") ? wineResultObj.getString("brandtitle") 	!= null ? wineResultObj.getString("brandtitle") 	: "" : ""));

					// brandimg
					formData.add("brandimg", 		(wineResultObj.has("brandimg") ? wineResultObj.getString("brandimg") 	!= null ? wineResultObj.getString("brandimg") 	: "" : ""));

					// brandvintage
					formData.add("brandvintage", 	(wineResultObj.has("brandvintage") ? wineResultObj.getString("brandvintage") 	!= null ? wineResultObj.getString("brandvintage") 	: "" : ""));

					// brandprice
					formData.add("brandprice", 	(wineResultObj.has("brandprice") ? wineResultObj.getString("brandprice") 	!= null ? wineResultObj.getString("brandprice") 	: "" : ""));

					// wishlist
					formData.add("wishlist", 		(wineResultObj.has("wishlist") ? wineResultObj.getString("wishlist") 	!= null ? wineResultObj.getString("wishlist") 	: "" : ""));

					// favorite
					formData.add("favorite", 		(wineResultObj.has("favorite") ? wineResultObj.getString("favorite") 	!= null ? wineResultObj.getString("favorite") 	: "" : ""));

					// tastingnotes
					formData.add("tastingnotes", 	(wineResultObj.has("tastingnotes") ? wineResultObj.getString("tastingnotes") 	!= null ? wineResultObj.getString("tastingnotes") 	: "" : ""));

					// winerank
					formData.add("winerank", 		(wineResultObj.has("winerank") ? wineResultObj.getString("winerank") 	!= null ? wineResultObj.getString("winerank") 	: "" : ""));

					// ratewine
					formData.add("ratewine", 		"false");

					// timestamp
					formData.add("timestamp", 	(timestamp 												!= null ? timestamp 										: "") );

					// entryid
					formData.add("entryid", 		(timestamp 													== null ? "" 										: timestamp) );

					formData.build();

					// Submit wine to server
					new HttpUtils()
						.postRequest(ApiUrls.getSaveWineGeoUrl(application), formData);

					// Report success
					result = "1";
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		
	    		// Report failure
	    		result = "0";
			}
			
			// "1" once the POST returns without an exception, "0" on any exception.
			return result;
		}
		
		public SubmitWineTask(TalbeTixApplication app) {
			this.application = app;
		}

        private final TalbeTixApplication application;
    }

    private static final String tapjoyConnect_KEY = "YOUR_TAPJOY_APP_ID";

    private static final String tapjoySecret_KEY = "YOUR_TAPJOY_SECRET_KEY";

    /**
     * dbMode 0 for saveWine inserts the wine, or leaves an existing row untouched.
     */
    private static final int SAVE_WINE_DB = 0;
}
