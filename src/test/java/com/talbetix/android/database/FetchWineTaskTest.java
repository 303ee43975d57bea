/*
 * Robolectric tests of MyWinesDatabase.FetchWineTask, which looks a wine up by brand ID and saves
 * it. A known brand ends with a saved snackbar, one row in the local database and a matching entry
 * on the server. An unknown brand saves nothing locally. setUp first installs the My Wines
 * database, then builds a plain activity whose content view hosts the snackbar.
 */
package com.talbetix.android.database;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.talbetix.TestHost;
import com.talbetix.android.MyWinesLoadDefaultDB;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.WineDetailTest;
import com.talbetix.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FetchWineTaskTest {

    private TalbeTixApplication app;
    private StandInServer server;
    private Activity activity;
    private View view;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
        // Creating and destroying MyWinesLoadDefaultDB installs the empty database the task writes
        // to.
        Robolectric.buildActivity(MyWinesLoadDefaultDB.class).create().destroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The task gets this content view for its snackbar, and WineDetailTest.snackbar finds it
        // under the activity's decor view.
        view = activity.findViewById(android.R.id.content);
    }

    @Test
    public void catalogueWineIsSavedByItsBrandId() throws Exception {
        new MyWinesDatabase.FetchWineTask(activity, app, view, "1004").execute();
        TestHost.runUntil(() -> WineDetailTest.snackbar(activity, "Coastal Bay Chardonnay" + app.getString(R.string.wine_saved)));

        // The new row is neither a favourite nor wish-listed, and its entryid matches the
        // server's, so both sides describe the same save.
        JSONObject row = new JSONObject((String) new MyWinesDatabase(app).getWineList(0, 0).get(0));
        assertEquals("1004", row.getString("brandid"));
        assertEquals("0", row.getString("favorite"));
        assertEquals("0", row.getString("wishlist"));
        TestHost.runUntil(() -> server.savedWines(app.getBridgeToken()).size() == 1);
        Map<String, String> onServer = server.savedWines(app.getBridgeToken()).get(0);
        assertEquals("1004", onServer.get("brandid"));
        assertEquals(row.getString("entryid"), onServer.get("entryid"));
    }

    @Test
    public void unknownBrandSavesNothingOnTheDevice() {
        new MyWinesDatabase.FetchWineTask(activity, app, view, "9999").execute();
        // Tasks run one after another, so when the second wine's snackbar shows the first is done.
        new MyWinesDatabase.FetchWineTask(activity, app, view, "1004").execute();
        TestHost.runUntil(() -> WineDetailTest.snackbar(activity, "Coastal Bay Chardonnay" + app.getString(R.string.wine_saved)));
        // Only brand 1004's row exists, so the 9999 lookup added none.
        assertEquals(1, new MyWinesDatabase(app).getWineList(0, 0).size());
    }
}
