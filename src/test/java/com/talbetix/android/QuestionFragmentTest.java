/*
 * Tests the question tab, tab 0. Tapping answers walks down VinoChildren screens until a leaf
 * screen opens Recommendations. That screen's intent carries an answerId and three varietal ids,
 * and "0" fills each unused slot. The TabScreens helpers open the main screen, tap by text and
 * read the texts on screen.
 */
package com.talbetix.android;

import static com.talbetix.android.TabScreens.list;
import static com.talbetix.android.TabScreens.tap;
import static com.talbetix.android.TabScreens.texts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.talbetix.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentTest {

    private TalbeTixViewManager main;

    @Before
    public void setUp() {
        main = TabScreens.openMain();
    }

    @Test
    public void answeringDownToALeafShowsTheWinesForThatAnswer() {
        RecyclerView grid = TabScreens.tab(main, 0);
        // These are the four top-level answers served to the test.
        assertEquals(Arrays.asList("Red", "White", "With food", "Something sweet"), texts(grid));

        VinoChildren red = tap(main, grid, "Red", VinoChildren.class);
        assertEquals("How bold do you like your red?", texts(red, R.id.subtitle).get(0));
        VinoChildren smooth = tap(red, list(red), "Smooth and mellow", VinoChildren.class);
        assertEquals(Arrays.asList("Dark fruit", "Earthy"), texts(list(smooth)));
        // "Earthy" has no further answers, so its screen goes straight on to Recommendations.
        VinoChildren earthy = tap(smooth, list(smooth), "Earthy", VinoChildren.class);

        Recommendations wines = TestHost.follow(earthy, Recommendations.class);
        assertEquals("Pinot Noir", texts(wines, R.id.title).get(0));
        // The acclaim card fills in after the wines load, so the test waits for it before checking
        // the fanfav card.
        TestHost.runUntil(() -> texts(wines, R.id.recommendations_acclaim).contains("Foggy Point Pinot Noir"));
        assertEquals(Arrays.asList("Willow Lane Pinot Noir"), texts(wines, R.id.recommendations_fanfav));
    }

    @Test
    public void aLeafTileAndADovetailAnswerGoStraightToTheirVarietal() {
        RecyclerView grid = TabScreens.tab(main, 0);
        VinoChildren sweet = tap(main, grid, "Something sweet", VinoChildren.class);
        // A top-level leaf tile gives answer 4 with varietal 601 and "0" in both other slots.
        assertVarietals(TestHost.follow(sweet, Recommendations.class).getIntent(), "4", "601", "0", "0");

        VinoChildren white = tap(main, grid, "White", VinoChildren.class);
        VinoChildren crisp = tap(white, list(white), "Crisp and zesty", VinoChildren.class);
        // "Crisp and zesty" gives answer 9 with two varietals, 401 and 201.
        assertVarietals(TestHost.follow(crisp, Recommendations.class).getIntent(), "9", "401", "201", "0");
        VinoChildren touch = tap(white, list(white), "A touch of sweetness", VinoChildren.class);
        // A path through "White" that ends on answer 4 gets the same varietals as the "Something
        // sweet" tile.
        assertVarietals(TestHost.follow(touch, Recommendations.class).getIntent(), "4", "601", "0", "0");
    }

    /**
     * Compares answerId, then varietalId, varietalId2 and varietalId3 in that order.
     */
    private static void assertVarietals(Intent wines, String answer, String... varietals) {
        assertEquals(answer, wines.getStringExtra("answerId"));
        assertEquals(Arrays.asList(varietals), Arrays.asList(wines.getStringExtra("varietalId"),
                wines.getStringExtra("varietalId2"), wines.getStringExtra("varietalId3")));
    }
}
