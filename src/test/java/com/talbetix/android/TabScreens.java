package com.talbetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.TestHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Opens the main screen as a returning user does, and reads and taps what its screens show. */
final class TabScreens {

    private TabScreens() {
    }

    static TalbeTixViewManager openMain() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.server();
        TestHost.installPlayStore(app);
        return TestHost.mainScreen();
    }

    /** Changes the installed guide database, as a database update from the backend would. */
    static void updateGuide(Activity screen, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("talbetix.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /** Selects the tab and returns the list its page shows. */
    static RecyclerView tab(TalbeTixViewManager main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)
                .getView().findViewById(R.id.recyclerView);
    }

    static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recyclerView);
    }

    /** Every non-empty text under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    static List<String> texts(Activity screen, int id) {
        return texts(screen.findViewById(id));
    }

    /** The direct child of parent (a list row, a card) that shows text. */
    static View child(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (texts(parent.getChildAt(i)).contains(text)) {
                return parent.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + texts(parent));
    }

    /** Taps the list row showing text and runs the screen it opens. */
    static <T extends Activity> T tap(Activity from, RecyclerView list, String text, Class<T> next) {
        child(list, text).findViewById(R.id.layout).performClick();
        return TestHost.follow(from, next);
    }
}
