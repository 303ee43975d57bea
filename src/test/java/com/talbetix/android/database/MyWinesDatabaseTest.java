/*
 * Robolectric tests of MyWinesDatabase on its own. They cover inserting, listing, updating and
 * deleting rows, how saveWine treats a brand already stored, and how the shared database handle
 * behaves when two open/close pairs overlap. As the asserts show, getWineList's first argument
 * picks the list: 0 for all wines, 1 for favourites, 2 for the wish list.
 */
package com.talbetix.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyWinesDatabaseTest {

    private MyWinesDatabase db;

    @Before
    public void setUp() {
        db = new MyWinesDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Minimal wine JSON as saveWine takes it; only the brand ID and title vary between calls.
     */
    private static JSONObject wine(String brandId, String title) throws Exception {
        return new JSONObject().put("brandid", brandId).put("brandtitle", title)
                .put("brandprice", "$14.99").put("brandvintage", "2016");
    }

    @Test
    public void insertListUpdateAndDelete() throws Exception {
        ContentValues values = new ContentValues();
        values.put("mywines", "true");
        values.put("timestamp", "1500000000000");
        values.put("brandtitle", "House Red");
        values.put("brandprice", "12");
        values.put("winerank", "3.5");
        values.put("wishlist", 0);
        values.put("favorite", 1);
        // The returned row id is positive on success and is kept for the update and delete below.
        long id = db.insertWine(values);
        assertTrue(id > 0);

        assertTrue(MyWinesDatabase.saveWine(RuntimeEnvironment.getApplication(), 0,
                wine("17", "Ridge Merlot"), "1600000000000", 1, 0));

        ArrayList all = db.getWineList(0, 0);
        assertEquals(2, all.size());
        // The later save, Ridge Merlot, is listed first.
        assertEquals("Ridge Merlot", new JSONObject((String) all.get(0)).getString("brandtitle"));
        // House Red, stored with favorite 1, is the only favourite, while Ridge Merlot lands in
        // the wish list.
        assertEquals("House Red", new JSONObject((String) db.getWineList(1, 0).get(0)).getString("brandtitle"));
        assertEquals("Ridge Merlot", new JSONObject((String) db.getWineList(2, 0).get(0)).getString("brandtitle"));

        ContentValues update = new ContentValues();
        update.put("_id", id);
        update.put("tastingnotes", "plum and oak");
        // updateWine finds the row by _id; without one it returns false and leaves the stored
        // notes untouched.
        assertTrue(db.updateWine(update));
        ContentValues noId = new ContentValues();
        noId.put("tastingnotes", "lost");
        assertFalse(db.updateWine(noId));
        assertEquals("plum and oak", new JSONObject((String) db.getWineList(1, 0).get(0)).getString("tastingnotes"));

        assertTrue(MyWinesDatabase.deleteWine(id));
        // A second delete of the same id returns false because the row is gone.
        assertFalse(MyWinesDatabase.deleteWine(id));
        assertEquals(1, db.getWineList(0, 0).size());
    }

    @Test
    public void savingAnExistingBrandOnlyTogglesTheFlagItWasAskedFor() throws Exception {
        MyWinesDatabase.saveWine(RuntimeEnvironment.getApplication(), 0, wine("42", "Chalk Hill"), "1", 0, 0);
        MyWinesDatabase.saveWine(RuntimeEnvironment.getApplication(), 0, wine("42", "Chalk Hill"), "2", 1, 1);
        // Saving brand 42 again adds no second row, and with a first argument of 0 the later flag
        // values do not make it a favourite.
        assertEquals(1, db.getWineList(0, 0).size());
        assertEquals(0, db.getWineList(1, 0).size());

        MyWinesDatabase.saveWine(RuntimeEnvironment.getApplication(), 2, wine("42", "Chalk Hill"), "3", 0, 1);
        // A save with a first argument of 2 makes the same brand a favourite, and it is not in the
        // wish list afterwards.
        assertEquals(1, db.getWineList(1, 0).size());
        assertEquals(0, db.getWineList(2, 0).size());
    }

    @Test
    public void aSaveInProgressKeepsItsHandleWhileTheListIsRead() throws Exception {
        // The save task, on its own thread, has opened the database and looked the wine up...
        MyWinesDatabase.openDatabase();
        assertEquals(0, MyWinesDatabase.queryByBrandId("17").getCount());
        // ...when the UI thread lists the wines with its own open/close pair.
        assertEquals(0, db.getWineList(0, 0).size());
        // The save goes on with the handle it opened: that pair's close left it open.
        Cursor all = MyWinesDatabase.queryAll();
        assertNotNull(all);
        all.close();
        // Closes the pair opened by openDatabase at the start of this test.
        MyWinesDatabase.closeDatabase();
    }
}
