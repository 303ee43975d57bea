/*
 * Shows the user's saved wines in a list split into three tabs, chosen with the all, favorites and
 * wishlist icons. A tab click restyles the icons and bars, reloads the list from MyWinesDatabase
 * with which 0, 1 or 2 and order 0, and records the tab in selectedTab. onAttach has to run before
 * onCreateView, which reads the static application and creates the static wineStore that every
 * reload uses. onResume either starts a background WineSyncTask or just reads the wine id from the
 * intent, depending on network, token, last sync date and a preference. onPause closes the
 * database.
 */
package com.talbetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbetix.android.database.MyWinesDatabase;
import com.talbetix.android.foryou.MyWinesAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyWinesFragment extends Fragment {

    private Activity activity;
    /**
     * Static, so one store is shared by every instance of this fragment. Each onCreateView
     * replaces it, and it stays null until the first view is made.
     */
    private static MyWinesDatabase wineStore;
    /**
     * Set from the "_id" entry of saved state, or else through loadWineIdFromIntent.
     * Bundle.getLong yields 0, not null, when the bundle exists but lacks the key.
     */
    private Long wineId;
    /**
     * Holds the TalbeTixApplication taken in onAttach, so it is null until the fragment is first
     * attached.
     */
    private static TalbeTixApplication application;

    private RecyclerView recyclerView;
    /**
     * Index of the visible tab: 0 for all, 1 for favorites and 2 for wishlist. It is the same
     * number passed as which to getWineList, and setUserVisibleHint reloads with it.
     */
    private int selectedTab = 0;
    private CoordinatorLayout pagerLayout;

    private ImageView allIcon;
    private ImageView favoritesIcon;
    private ImageView wishlistIcon;
    private View allBar;
    private View favoritesBar;
    private View wishlistBar;

    /**
     * Replaces the layout manager while keeping the first visible item on screen. The cast expects
     * the current manager to be a LinearLayoutManager, the kind this method installs.
     */
    private void configureLayoutManager(RecyclerView rv){
        // Save recyclerView current scroll position
        int scrollY = 0;
        if (rv.getLayoutManager() != null) {
            // Stores an adapter position, not a pixel offset. If item 7 is the first visible row,
            // the new manager scrolls so that item 7 is shown again, aligned to its top.
            scrollY = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        rv.setLayoutManager(layoutManager);

        // Set recyclerView to previous scroll position
        rv.scrollToPosition(scrollY);
    }

    /**
     * Queries wineStore for list which in order order and gives it to a new adapter. It then
     * reinstalls the layout manager through configureLayoutManager so the scroll position survives
     * the swap. wineStore must already be set by onCreateView.
     */
    private void populateWineList(final TalbeTixApplication application, final Activity activity, final RecyclerView recyclerView, int which, int order) {

        ArrayList wineList = wineStore.getWineList(which, order);
        MyWinesAdapter myWinesAdapter = new MyWinesAdapter(activity, wineList);
        recyclerView.setAdapter(myWinesAdapter);

        configureLayoutManager(recyclerView);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        activity = (Activity) context;
        application = (TalbeTixApplication) activity.getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.mywines, container, false);

        com.c.a.a_2.a(" mywines ");

        pagerLayout = (CoordinatorLayout)layout.findViewById(R.id.viewPagerLayout);

        // The whole expression is int arithmetic, so the division truncates before Math.round sees
        // it. With a width of 1000 and integers 137 and 320, this gives 137000 / 320 = 428, not
        // 428.125.
        final int cropHeight = Math.round(application.getScreenWidth() * getResources().getInteger(R.integer.int_137) / getResources().getInteger(R.integer.int_320));
        // Same arithmetic on the difference of the first two integers: with 137, 70 and 320 and a
        // width of 1000, 1000 * 67 / 320 = 209.
        final int labelHeight = Math.round(application.getScreenWidth() * (getResources().getInteger(R.integer.int_137) - getResources().getInteger(R.integer.int_70)) / getResources().getInteger(R.integer.int_320));

        // A new store is made for each view, replacing the one a previous view or another instance
        // left in the static field.
        wineStore = new MyWinesDatabase(activity);

        // Only saved state is read here; the intent is read later, in onResume, through
        // loadWineIdFromIntent.
        wineId = savedInstanceState != null ? savedInstanceState.getLong("_id") : null;

        recyclerView = (RecyclerView)layout.findViewById(R.id.recyclerView);
        allIcon = (ImageView)layout.findViewById(R.id.all);
        favoritesIcon = (ImageView)layout.findViewById(R.id.favorites);
        wishlistIcon = (ImageView)layout.findViewById(R.id.wishlist);
        allBar = layout.findViewById(R.id.allBar);
        favoritesBar = layout.findViewById(R.id.favoritesBar);
        wishlistBar  = layout.findViewById(R.id.wishlistBar);

        // The starting look matches tab 0, which is the tab filled at the end of this method.
        allIcon.setImageResource(R.drawable.mywines_subnav_all_active);
        favoritesIcon.setImageResource(R.drawable.mywines_subnav_favorites_inactive);
        wishlistIcon.setImageResource(R.drawable.mywines_subnav_wishlist_inactive);

        allBar.setBackgroundColor(getResources().getColor(R.color.red_navbar_100));
        favoritesBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));
        wishlistBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));

        allIcon.setClickable(true);
        // Each tab listener sets all three icons and all three bars, so exactly one tab shows as
        // active whatever was shown before. It then reloads the list and records the tab.
        allIcon.setOnClickListener(new View.OnClickListener() {
            final public void onClick(final View v) {
                allIcon.setImageResource(R.drawable.mywines_subnav_all_active);
                favoritesIcon.setImageResource(R.drawable.mywines_subnav_favorites_inactive);
                wishlistIcon.setImageResource(R.drawable.mywines_subnav_wishlist_inactive);

                allBar.setBackgroundColor(getResources().getColor(R.color.red_navbar_100));
                favoritesBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));
                wishlistBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));

                populateWineList(application, activity, recyclerView, 0, 0);

                selectedTab = 0;
            }
        });

        favoritesIcon.setClickable(true);
        favoritesIcon.setOnClickListener(new View.OnClickListener() {
            final public void onClick(final View v) {
                allIcon.setImageResource(R.drawable.mywines_subnav_all_inactive);
                favoritesIcon.setImageResource(R.drawable.mywines_subnav_favorites_active);
                wishlistIcon.setImageResource(R.drawable.mywines_subnav_wishlist_inactive);

                favoritesBar.setBackgroundColor(getResources().getColor(R.color.red_navbar_100));
                allBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));
                wishlistBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));

                populateWineList(application, activity, recyclerView, 1, 0);

                selectedTab = 1;
            }
        });

        wishlistIcon.setClickable(true);
        wishlistIcon.setOnClickListener(new View.OnClickListener() {
            final public void onClick(final View v) {
                allIcon.setImageResource(R.drawable.mywines_subnav_all_inactive);
                favoritesIcon.setImageResource(R.drawable.mywines_subnav_favorites_inactive);
                wishlistIcon.setImageResource(R.drawable.mywines_subnav_wishlist_active);

                wishlistBar.setBackgroundColor(getResources().getColor(R.color.red_navbar_100));
                allBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));
                favoritesBar.setBackgroundColor(getResources().getColor(R.color.tan_input_100));

                populateWineList(application, activity, recyclerView, 2, 0);

                selectedTab = 2;
            }
        });

        // Every new view opens on tab 0, even when an earlier view of this fragment had another
        // tab chosen, because the icons were also reset to tab 0 above.
        populateWineList(application, activity, recyclerView, 0, 0);
        selectedTab = 0;

        return layout;
    }

    /**
     * Reads the intent only when no id is known yet, so an id from saved state wins. No extras
     * leave wineId null; extras without "_id" give 0.
     */
    private void loadWineIdFromIntent() {
        if (wineId == null) {
            final Bundle extras = activity.getIntent().getExtras();
            wineId = extras != null ? extras.getLong("_id") : null;
            return;
        }
    }

    /**
     * Closes through the static MyWinesDatabase.closeDatabase. wineStore is never cleared, so
     * every pause after the first view makes this call.
     */
    public void onPause() {
        super.onPause();

        if (wineStore != null) {
            MyWinesDatabase.closeDatabase();
        }
    }

    public void onResume() {
        super.onResume();

        // Without network or a bridge token, no sync is tried and only the wine id is read.
        if ((application.isNetworkAvailable()) && (application.getBridgeToken() != null)) {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean fullSyncSetting = sharedPrefs.getBoolean("mywinesSync", true);
            // A missing date entry falls back to a fixed old date string, which differs from
            // today's, so a sync runs.
            String previousSyncDate = sharedPrefs.getString("mywinesSyncDate", "01-01-1900");
            Calendar c = Calendar.getInstance();
            // Dates are compared as formatted text in the default locale. A sync starts when the
            // stored date differs from today's, or when it matches but "mywinesSync" is true, its
            // default. Only a same-day date with the setting false skips the sync.
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
            String today = df.format(c.getTime());
            if (!today.equals(previousSyncDate)) {
                // The empty String array becomes the params that doInBackground casts back to
                // String[].
                new WineSyncTask().execute(new String[0]);
            } else {
                if (fullSyncSetting != false) {
                    new WineSyncTask().execute(new String[0]);
                } else {
                    loadWineIdFromIntent();
                }
            }
        } else {
            loadWineIdFromIntent();
        }
    }

    /**
     * Runs MyWinesDatabase.syncWines on a worker thread, then on the main thread reads the wine id
     * and calls resetSyncFlag. Casts bridge the raw AsyncTask type to the typed helper methods.
     */
    private class WineSyncTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The array handed to execute reaches this method unchanged, and both callers pass a
            // String[], so the cast holds.
            return this.syncInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // syncInBackground always returns null, so the Void cast never fails.
            this.syncPostExecute((Void)result);
        }

        protected Void syncInBackground(String ... params) {
            MyWinesDatabase.syncWines(activity);
            return null;
        }

        protected void syncPostExecute(Void result) {
            try {
                loadWineIdFromIntent();
                MyWinesDatabase.resetSyncFlag(activity);
            }
            catch (Exception exception) {
                // A failure after the sync is printed and not rethrown, so the task still ends
                // normally.
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        // Each time the fragment becomes visible, the list is rebuilt for the last chosen tab with
        // order 0. Before onCreateView, which fills the list itself, there is no list yet and
        // nothing is done.
        super.setUserVisibleHint(visible);
        // A non-null recyclerView implies that wineStore is set too, since onCreateView assigns
        // the store before looking up the list view.
        if (visible && recyclerView != null)
        {
            // fragment visible
            ArrayList wineList = wineStore.getWineList(selectedTab, 0);
            MyWinesAdapter myWinesAdapter = new MyWinesAdapter(activity, wineList);
            recyclerView.setAdapter(myWinesAdapter);
        }

    }
}
