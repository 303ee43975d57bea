/*
 * Covers the guide tab, tab 4 of the main screen: its varietal list, a varietal's styles screen,
 * and the route back. The test edits a varietal's info to hold an HTML entity and checks that it
 * shows decoded. It then opens a style's wines in Recommendations, presses Home there, and checks
 * that the intent it starts brings the main screen's pager back to the guide page.
 */
package com.talbetix.android;

import static com.talbetix.android.TabScreens.child;
import static com.talbetix.android.TabScreens.list;
import static com.talbetix.android.TabScreens.tap;
import static com.talbetix.android.TabScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.talbetix.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuideFragmentTest {

    @Test
    public void aVarietalShowsItsStylesWhoseWinesLeadBackToTheGuide() {
        TalbeTixViewManager main = TabScreens.openMain();
        TabScreens.updateGuide(main, "UPDATE varietals SET varietalInfo = 'Decant &amp; serve at 60-65 F.' WHERE ID = 101");
        RecyclerView guide = TabScreens.tab(main, 4);
        // The adapter count covers all six varietals, not only the rows laid out on screen.
        assertEquals(6, guide.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Cabernet Sauvignon", "Chardonnay", "Pinot Noir"), texts(guide).subList(0, 3));

        VarietalStyle cabernet = tap(main, guide, "Cabernet Sauvignon", VarietalStyle.class);
        // The subtitle shows the pronunciation, not the name.
        assertEquals("kab-er-nay so-vin-yohn", texts(cabernet, R.id.subtitle).get(0));
        assertEquals(2, list(cabernet).getChildCount());
        assertTrue(texts(list(cabernet).getChildAt(0)).contains("Bold"));
        assertTrue(texts(list(cabernet).getChildAt(0)).contains("Decant & serve at 60-65 F."));

        child(list(cabernet), "Smooth").findViewById(R.id.guide_text).performClick();
        Recommendations wines = TestHost.follow(cabernet, Recommendations.class);
        // The style's guide text opens Recommendations with comingFrom set to exactly 12.
        assertEquals(12, wines.getIntent().getIntExtra("comingFrom", 0));
        TestHost.runUntil(() -> texts(wines, R.id.recommendations_value).contains("Hillside Smooth Cabernet"));

        shadowOf(wines).clickMenuItem(R.id.home);
        Intent back = shadowOf(wines).getNextStartedActivity();
        assertEquals("OPEN_GUIDE", back.getAction());
        assertTrue(wines.isFinishing());
        ViewPager pages = main.findViewById(R.id.viewpager);
        pages.setCurrentItem(0);
        main.onNewIntent(back);
        assertEquals(4, pages.getCurrentItem());
    }
}
