/*
 * Reads a version 2 SQLite database of answers, questions, varietals and a varietal guide. The
 * helper creates no tables, so the queried tables must already be in the file. The list methods
 * run a query, turn every row into a JSON string, close the cursor and return the strings in a
 * list. Four private helpers read the shared database field without opening it, so their callers
 * call open() first. The Cursor-returning methods hand back a cursor already moved to its first
 * row.
 */
package com.talbetix.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbetix.android.utils.WineSearchUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DatabaseAdapter {

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // With version 2 here, SQLiteOpenHelper calls onUpgrade for a file recorded at a lower
            // version, such as 1.
            super(context, "talbetix.sqlite", null, 2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the target version chooses the case, so going from 1 to 2 runs case 2, and any
            // other target changes nothing.
            if (newVersion > oldVersion)
                switch (newVersion) {
                    case 2:
                        // The four ALTER statements share one transaction. If any of them throws,
                        // the exception is swallowed, setTransactionSuccessful is skipped, and
                        // endTransaction rolls back the columns already added.
                        db.beginTransaction();
                        try {
                            db.execSQL("ALTER TABLE hvAnswers ADD COLUMN urlFragment TEXT;");
                            db.execSQL("ALTER TABLE hvQuestions ADD COLUMN urlFragment TEXT;");
                            db.execSQL("ALTER TABLE varietals ADD COLUMN urlFragment TEXT;");
                            db.execSQL("ALTER TABLE varietalsGuide ADD COLUMN urlFragment TEXT;");
                            db.setTransactionSuccessful();
                         } catch (Exception ignored) {
                         }
                        db.endTransaction();
                        break;
                }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }
    }

    private final DatabaseHelper helper;
    /**
     * Set by open() and used by every query. It stays null until open() succeeds.
     */
    private SQLiteDatabase database;

    public DatabaseAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Copies three columns as strings. getColumnIndexOrThrow throws for a missing column, and that
     * is caught and printed, so the object keeps only the fields put before the failure.
     */
    private JSONObject answerJson(Cursor cursor) {
        JSONObject ansJson = new JSONObject();

        try {
            ansJson.put("ID", cursor.getString(cursor.getColumnIndexOrThrow("ID")));
            ansJson.put("answerTxt", cursor.getString(cursor.getColumnIndexOrThrow("answerTxt")));
            ansJson.put("dovetailID", cursor.getString(cursor.getColumnIndexOrThrow("dovetailID")));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ansJson;
    }

    /**
     * Builds one guide entry from the six columns that both guide queries select. Only the
     * varietal name goes through WineSearchUtils.decodeHtml.
     */
    private JSONObject varietalGuideJson(Cursor cursor) {
        JSONObject gdeJson = new JSONObject();

        try {
            gdeJson.put("varietal", WineSearchUtils.decodeHtml((cursor.getString(cursor.getColumnIndexOrThrow("varietal"))), false));
            gdeJson.put("urlFragment",cursor.getString(cursor.getColumnIndexOrThrow("urlFragment")));
            gdeJson.put("varietalPhoto", cursor.getString(cursor.getColumnIndexOrThrow("varietalPhoto")));
            gdeJson.put("varietalMP3", cursor.getString(cursor.getColumnIndexOrThrow("varietalMP3")));
            gdeJson.put("varietalPhonetic",cursor.getString(cursor.getColumnIndexOrThrow("varietalPhonetic")));
            gdeJson.put("varietalSort",cursor.getString(cursor.getColumnIndexOrThrow("varietalSort")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gdeJson;
    }

    /**
     * Reads the nine columns selected by queryVarietalByUrl. The JSON keys are the column names,
     * so the order of selection does not matter.
     */
    private JSONObject varietalJson(Cursor cursor) {
        JSONObject varJson = new JSONObject();

        try {
            varJson.put("ID", cursor.getString(cursor.getColumnIndexOrThrow("ID")));
            varJson.put("varietal", cursor.getString(cursor.getColumnIndexOrThrow("varietal")));
            varJson.put("varietalColor", cursor.getString(cursor.getColumnIndexOrThrow("varietalColor")));
            varJson.put("varietalStyle", cursor.getString(cursor.getColumnIndexOrThrow("varietalStyle")));
            varJson.put("varietalTags", cursor.getString(cursor.getColumnIndexOrThrow("varietalTags")));
            varJson.put("varietalDesc", cursor.getString(cursor.getColumnIndexOrThrow("varietalDesc")));
            varJson.put("varietalInfo", cursor.getString(cursor.getColumnIndexOrThrow("varietalInfo")));
            varJson.put("varietalPhoto", cursor.getString(cursor.getColumnIndexOrThrow("varietalPhoto")));
            varJson.put("varietalMP3", cursor.getString(cursor.getColumnIndexOrThrow("varietalMP3")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return varJson;
    }

    /**
     * Pairs with queryFoodAnswers, which selects only ID and answerApp.
     */
    private JSONObject answerAppJson(Cursor cursor) {
        JSONObject foodJson = new JSONObject();

        try {
            foodJson.put("ID", cursor.getString(cursor.getColumnIndexOrThrow("ID")));
            foodJson.put("answerApp", cursor.getString(cursor.getColumnIndexOrThrow("answerApp")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foodJson;
    }

    private Cursor queryVarietalGuide() {
        return database.rawQuery("SELECT varietal, urlFragment, varietalPhoto, varietalMP3, varietalPhonetic, varietalSort FROM varietalsGuide ORDER BY varietalSort", null);
    }

    private Cursor queryAnswers(String qID) {
        open();
        // qID is joined into the selection text as it stands and compared with LIKE. With no
        // wildcards, LIKE acts as equality, ignoring case for ASCII letters. Only rows whose
        // display is 'shown' are returned, ordered by theOrder, and duplicate rows are dropped.
        Cursor mCursor = database.query(true, "hvAnswers", new String[]{"ID",
                        "answerTxt", "answerApp", "answerType", "parentQuestion", "dovetailID", "varietalID",
                        "varietalID2", "varietalID3", "varietalID4", "varietalID5", "addVarietals", "display",
                        "theOrder"}, "parentQuestion like " + qID + " AND display like 'shown'", //selection
                null, //selection args
                null, null, "theOrder", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }

    private Cursor queryVarietalGuideByUrl(String urlFragment) {
        // String.valueOf turns a null fragment into the text "null", which is bound as an ordinary
        // argument.
        return database.rawQuery("SELECT varietal, urlFragment, varietalPhoto, varietalMP3, varietalPhonetic, varietalSort FROM varietalsGuide WHERE urlFragment = ?",
                new String[]{String.valueOf(urlFragment)});
    }

    private Cursor queryVarietalByUrl(String urlFragment) {
        return database.rawQuery("SELECT ID, varietal, varietalColor, varietalStyle, varietalDesc, varietalTags, varietalInfo, varietalPhoto, varietalMP3 FROM varietals WHERE urlFragment = ?"
        + " ORDER BY varietalStyle", new String[]{String.valueOf(urlFragment)});
    }

    private Cursor queryFoodAnswers(String qID) {

        // The same id fills all five placeholders, so a shown food answer matches when any one of
        // its five varietal columns holds that id.
        final String statement = "SELECT ID, answerApp FROM hvAnswers WHERE answerType = 'Food' and display = 'shown' and (varietalID = ?"
                + " or varietalID2 = ?"
                + " or varietalID3 = ?"
                + " or varietalID4 = ?"
                + " or varietalID5 = ?"
                + ") order by answerApp";

        String id = String.valueOf(qID);
        return database.rawQuery(statement, new String[]{id, id, id, id, id});
    }


    /**
     * queryAnswers opens the database and positions the cursor. An empty result makes isAfterLast
     * true at once, so the method returns an empty list.
     */
    public ArrayList listAnswers(String qID) {
        Cursor mCursor = queryAnswers(qID);
        ArrayList<String> answerList = new ArrayList<>();
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            answerList.add(answerJson(mCursor).toString());
            mCursor.moveToNext();
        }
        mCursor.close();
        return answerList;
    }


    /**
     * A SQLException from getWritableDatabase is logged and swallowed, and database keeps its
     * previous value.
     */
    public void open() {
        try {
            database = helper.getWritableDatabase();

        } catch (SQLException e) {
            Log.e("TalbeTixDBAdapter", "SQL Exception:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the ID of the first hvAnswers row whose urlFragment equals the argument, or null if
     * no row matches.
     */
    public String findIdByUrl(String urlFragment) {
        open();

        String ansId = null;
        Cursor cursor = database.rawQuery("SELECT ID FROM hvAnswers WHERE urlFragment = ?", new String[]{String.valueOf(urlFragment)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ansId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
        }
        if (cursor != null) {
            cursor.close();
        }

        close();

        return ansId;
    }

    /**
     * Closes the database the helper opened. A later open() gets it again through
     * getWritableDatabase.
     */
    public void close() {
        helper.close();
    }

    /**
     * parentAnswerId is placed into the selection text as it stands and compared with LIKE, as in
     * queryAnswers, with duplicate rows dropped.
     */
    public Cursor queryQuestions(String parentAnswerId) {
        open();
        Cursor mCursor = database.query(true, "hvQuestions", new String[]{"ID",
                        "questionTxt", "questionType", "parentAnswer", "breadCrumb"}, "parentAnswer like " + parentAnswerId, //selection
                null, //selection args
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }

    /**
     * Returns the whole guide in varietalSort order. An empty table gives an empty list.
     */
    public ArrayList listVarietalGuide() {
        open();
        Cursor mCursor = queryVarietalGuide();
        ArrayList<String> varietalList = new ArrayList<>();

        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            varietalList.add(varietalGuideJson(mCursor).toString());
            mCursor.moveToNext();
        }
        mCursor.close();

        close();
        return varietalList;
    }

    public Cursor queryVarietal(String qID) {
        open();
        Cursor mCursor = database.query(true, "varietals",
                new String[]{"ID", "varietal", "varietalColor", "varietalStyle",
                        "varietalTags", "varietalDesc", "varietalInfo", "varietalPhoto", "varietalMP3"},
                "ID like " + qID, //selection
                null, //selection args
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }


    /**
     * Matches answers by ID instead of by parent question, and leaves out the display filter that
     * queryAnswers applies.
     */
    public Cursor queryAnswer(String qID) {
        open();
        Cursor mCursor = database.query(true, "hvAnswers", new String[]{"ID",
                        "answerTxt", "answerApp", "answerType", "parentQuestion", "dovetailID", "varietalID",
                        "varietalID2", "varietalID3", "varietalID4", "varietalID5", "addVarietals", "display",
                        "theOrder"}, "ID like " + qID, null, null, null, "theOrder", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        close();
        return mCursor;
    }

    /**
     * Returns the guide rows for one fragment. If no row matches, the list is empty and its
     * toString is "[]", so a caller that strips the brackets gets an empty string.
     */
    public ArrayList listVarietalGuideByUrl(String url) {
        open();
        Cursor mCursor = queryVarietalGuideByUrl(url);
        ArrayList<String> varietalList = new ArrayList<>();

        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            varietalList.add(varietalGuideJson(mCursor).toString());
            mCursor.moveToNext();
        }
        mCursor.close();

        close();
        return varietalList;
    }

    /**
     * Works like listVarietalGuideByUrl but over the varietals table, returning full varietal
     * objects ordered by varietalStyle.
     */
    public ArrayList listVarietalsByUrl(String url) {
        open();
        Cursor mCursor = queryVarietalByUrl(url);
        ArrayList<String> varietalList = new ArrayList<>();

        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            varietalList.add(varietalJson(mCursor).toString());
            mCursor.moveToNext();
        }
        mCursor.close();

        close();
        return varietalList;
    }

    /**
     * Collects the food answers linked to a varietal id as ID and answerApp pairs, sorted by
     * answerApp.
     */
    public ArrayList listFoodAnswers(String qID) {
        open();
        Cursor mCursor = queryFoodAnswers(qID);
        ArrayList<String> foodList = new ArrayList<>();
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            foodList.add(answerAppJson(mCursor).toString());
            mCursor.moveToNext();
        }
        mCursor.close();
        close();
        return foodList;
    }
}
