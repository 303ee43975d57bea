package com.talbetix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.TestHost;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the For You screens, shared by their tests. */
final class ForYouSteps {

    /** A saved profile as the foryou route could send it: red, rich and bold, plum, $20 to $30. */
    static final String RED_BOLD_PROFILE = "{\"priceRanges\":[{\"priceRange\":\"$20 to $30\",\"priceRangeFlag\":\"1\"}],"
            + "\"varietalColors\":[{\"varietalColor\":\"Red\",\"varietalColorFlag\":1,\"varietalTypes\":[{\"varietalType\":"
            + "\"Rich, Bold\",\"varietalTypeFlag\":1,\"varietalTags\":[{\"varietalTag\":\"PLUM\",\"varietalTagFlag\":1}]}]}]}";

    private ForYouSteps() {
    }


    /** Picks colour, style and price on the profile screen once loaded, then presses its button. */
    static void pickProfile(ForYouProfile profile, String colour, String style, String price) {
        RecyclerView colours = profile.findViewById(R.id.recyclerViewColor);
        TestHost.runUntil(() -> colours.getChildCount() > 0);
        if (colour != null) tap(colours, colour);
        tap(profile.findViewById(R.id.recyclerViewStyle), style);
        tap(profile.findViewById(R.id.recyclerViewPrice), price);
        profile.findViewById(R.id.fab).performClick();
    }

    /** Toggles the flavours and presses the button; returns what the screen started. */
    static Intent pickFlavours(ForYouFlavors flavours, String... tags) {
        for (String tag : tags) tap(flavours.findViewById(R.id.recyclerView), tag);
        flavours.findViewById(R.id.fab).performClick();
        return shadowOf(flavours).getNextStartedActivity();
    }

    /** Labels of the tiles a grid shows. */
    static List<String> labels(RecyclerView grid) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return labels;
    }

    /** A finger tap on the tile with this label. */
    static void tap(RecyclerView grid, String label) {
        int i = labels(grid).indexOf(label);
        assertTrue("no tile " + label + " in " + labels(grid), i >= 0);
        tap(grid.getChildAt(i));
    }

    /** A finger tap at the middle of the view, delivered through its window as the device does. */
    static void tap(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Message of the dialog now showing, which is then dismissed. */
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The For You tab's own view inside the main screen. */
    static View forYouPage(TalbeTixViewManager main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ForYouFragment) return f.getView();
        }
        throw new AssertionError("no For You tab");
    }

    /** Varietal headings of a recommendations carousel, each followed by its number of wine cards. */
    static List<String> carousel(RecyclerView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.varietal)).getText() + " " + cards(row).size());
        }
        return rows;
    }

    /** The wine cards' images of one carousel row. */
    static List<View> cards(View row) {
        List<View> images = new ArrayList<View>();
        ViewGroup strip = (ViewGroup) ((ViewGroup) row.findViewById(R.id.label_list)).getChildAt(0);
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof ViewGroup) images.add(((ViewGroup) strip.getChildAt(i)).getChildAt(0));
        }
        return images;
    }

    /** Forgets the screens an activity started so far. */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }
}
