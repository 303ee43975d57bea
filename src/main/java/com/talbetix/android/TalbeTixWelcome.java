/*
 * First-run intro. A ViewPager shows three layouts above a row of bullet dots. The next button on
 * the last page, or a repeated settled scroll on that page, calls goToMain, which records that the
 * first launch is over and opens TalbeTixViewManager. The page listener does the rest of the work.
 * It repaints the dots and switches the button label on the last page. On page 1 it asks for fine
 * location permission. On page 2 it fills a state spinner, preselects the saved or detected state,
 * and saves choices through the application object.
 */
package com.talbetix.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/***
 * TalbeTixWelcome is an intro screen for first time app users. A list of features is presented,
 * showing how talbeTix works. Users can then click "get started" to start using the app.
 *
 */
public class TalbeTixWelcome extends BaseActivity {

    private ViewPager pager;
    private LinearLayout dotsLayout;
    private Button nextButton;
    private int[] layoutIds;
    private TalbeTixApplication app;
    private RelativeLayout root;

    /**
     * Makes sure the swipe path calls goToMain only once.
     */
    private boolean redirected;
    /**
     * Counts consecutive onPageScrolled calls that land settled on the last page. The count resets
     * on any other scroll.
     */
    private int swipeCount;

    ///MISC FUNCTIONS
    private int offsetPage(int offset) {
        // Index of the page relative to the current one, e.g. page 1 with offset 1 gives 2.
        return pager.getCurrentItem() + offset;
    }

    private void goToMain() {
        WelcomePrefs welcomePrefs = new WelcomePrefs(TalbeTixWelcome.this);
        // Clears the first-launch flag before leaving, then finishes so Back does not return to
        // the intro.
        welcomePrefs.setFirstTimeLaunch(false);

        startActivity(new Intent(TalbeTixWelcome.this, TalbeTixViewManager.class));
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = getWindow().getDecorView();
            // From Lollipop on, content is laid out behind the status bar, which
            // makeStatusBarTransparent later makes see-through.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        setContentView(R.layout.talbetix_welcome_viewpager);


        app = (TalbeTixApplication) getApplication();

        root = (RelativeLayout) findViewById(R.id.activity_welcome);
        pager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        nextButton = (Button) findViewById(R.id.btn_next);


        // The array order fixes the page indices: assistant 0, near_you 1, locale 2. The listener
        // hard-codes 1 and 2, so reordering moves the permission check and the spinner setup.
        layoutIds = new int[]{R.layout.talbetix_welcome_assistant, R.layout.talbetix_welcome_near_you, R.layout.talbetix_welcome_locale};

        // Paints the dots for the first page, because the page listener only repaints when the
        // page changes.
        showDots(0);

        //transparent status bar on lollipop
        makeStatusBarTransparent();

        WelcomePagerAdapter welcomePagerAdapter = new WelcomePagerAdapter();
        pager.setAdapter(welcomePagerAdapter);
        pager.setOnPageChangeListener(pageListener);


        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // On the last page, 2 + 1 = 3 is not less than the 3 layouts, so goToMain runs
               // instead of paging.
               int current = offsetPage(1);

                //goes to next pager content
                if (current < layoutIds.length) {
                    pager.setCurrentItem(current);

                //ends the welcome screen pager
                } else {
                    goToMain();
                }

            }
        });
    }

    /**
     * Rebuilds every dot on each call. All dots get the inactive color for the current page, then
     * the current dot gets the active color. Both color arrays are indexed by page number, so each
     * needs an entry for every page.
     */
    private void showDots(int currentPage) {
        TextView[] dots = new TextView[layoutIds.length];
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        // Old dots are removed first, otherwise each page change would add another row of dots.
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards the index for the case of zero pages.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    //Sets up the scrolling pages
    public class WelcomePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        WelcomePagerAdapter() {
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == obj;
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching to the container, then added explicitly, so destroyItem
            // can remove that same view.
            View view = inflater.inflate(layoutIds[pos], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object obj) {
            View view = (View) obj;
            container.removeView(view);
        }
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {

            showDots(pos);

            // changing the next button text
            if (pos == layoutIds.length - 1) {

                nextButton.setText(getString(R.string.get_started));
            } else {

                nextButton.setText(getString(R.string.next));
            }


            // The permission check runs each time page 1 is selected.
            if (pos == 1) {
                // check permissions
                checkLocationPermission();

            // location picker
            } else if (pos == 2) {
                // The spinner is found through the activity because page 2's layout is already
                // attached inside the pager when it is selected.
                Spinner locationSpinner = (Spinner) findViewById(R.id.location_spinner);
                locationSpinner.setAdapter(new StateSpinnerAdapter(TalbeTixWelcome.this, getResources().getStringArray(R.array.state_array)));

                int defaultPosition = 0;
                final String[] stateList = getResources().getStringArray(R.array.state_array);
                List<String> listOfStates = Arrays.asList(stateList);
                String userSavedState = app.getSavedUserState();
                // indexOf returns -1 when the saved state is not in the list. The >= 1 check also
                // skips index 0, so a missing value or the first entry falls back to position 0.
                int userSavedStatePosition = listOfStates.indexOf(userSavedState);

                if (userSavedStatePosition >= 1 && userSavedStatePosition <= stateList.length) {
                    defaultPosition = userSavedStatePosition;
                } else {
                    // If there is no usable saved state, the state the application reports for the
                    // user is tried the same way.
                    String userState = app.getUserState();
                    int listIndex = listOfStates.indexOf(userState);
                    if (listIndex >= 1 && listIndex <= stateList.length) {
                        defaultPosition = listIndex;
                    }
                }

                // This override replaces LocationItemListener's save-every-selection behaviour:
                // position 0 is not saved, and any later position is saved by its state_array
                // text.
                locationSpinner.setOnItemSelectedListener(new LocationItemListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        String state = String.valueOf(getResources().getStringArray(R.array.state_array)[position]);
                        if (position > 0) {
                            app.saveUserState(state);
                        }
                    }
                });

                // The listener is attached before this call, so selecting the default position
                // goes through the same rule, and position 0 saves nothing.
                locationSpinner.setSelection(defaultPosition);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Called with position 2 and offset 0 while resting on the last page. The first such
            // call raises swipeCount from 0 to 1; a second call in a row calls goToMain and sets
            // redirected so it is not called again.
            if (position == 2 && positionOffset == 0 && !redirected) {
                // Check this is second time scroll action on last page
                if (swipeCount != 0) {
                    redirected = true;
                    goToMain();
                }
                swipeCount++;
            } else {
                // Reset swipe count
                swipeCount = 0;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Lollipop and later only; it lets the status bar draw its own background and makes that
     * background transparent.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /****LOCATION CODE****/
    private static final int LOCATION_PERMISSION_RESULT = 0;


    /**
     * Every call inflates a new row and ignores convertView. The label is read from state_array by
     * position, which matches the list given to the constructor in this class.
     */
    private class StateSpinnerAdapter extends ArrayAdapter<String> {

        StateSpinnerAdapter(Context context, String[] stateList) {
            super(context, R.layout.state_spinner_layout_red, stateList);
        }

        View createStateView(int position, ViewGroup parent) {
            View row = LayoutInflater.from(TalbeTixWelcome.this).inflate(R.layout.state_spinner_layout_red, parent, false);

            TextView mSpinnerLabel = (TextView) row.findViewById(R.id.state_name);
            String selection = getResources().getStringArray(R.array.state_array)[position];
            mSpinnerLabel.setText(selection);
            return row;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createStateView(position, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createStateView(position, parent);
        }
    }

    /**
     * Base listener that saves every selected item's text; the page-2 spinner overrides
     * onItemSelected.
     */
    private class LocationItemListener implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String state = parent.getItemAtPosition(position).toString();
            app.saveUserState(state);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Nothing happens when fine location is already granted.
     */
    private void checkLocationPermission() {
        // request location permission when it is not granted
        int permissionCheckLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheckLocation != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

    }

    private void requestLocationPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // If the platform asks for a rationale, usually after an earlier denial, an indefinite
        // snackbar explains the need and its OK action repeats the request. Otherwise the request
        // is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //permission refused, show user explanation
            Snackbar snackbar = Snackbar.make(root, getResources().getString(R.string.location_permission_needed), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.WHITE);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(TalbeTixWelcome.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_RESULT);
                }
            };

            snackbar.setAction(getResources().getString(R.string.ok), onClickListener);

            snackbar.show();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_RESULT);
        }

    }
}
