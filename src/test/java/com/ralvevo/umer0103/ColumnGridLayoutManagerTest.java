/*
 * Checks that ColumnGridLayoutManager replaces a preferred count of 3 columns with one fitted to
 * the window under Robolectric device qualifiers. The helper builds an activity whose whole
 * content is a RecyclerView and attaches the manager either before or after the first layout pass.
 * It then drains the main looper, and each test reads getSpanCount. A phone window keeps 3
 * columns, and a landscape tablet ends with 5 either way.
 */
package com.ralvevo.umer0103;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Shared by both tablet tests so that the two attach orders are compared in the same window.
     */
    private static final String TABLET_LANDSCAPE = "sw800dp-w1280dp-h800dp-land-mdpi";

    /* A grid of the whole window, its manager set before or after the first layout pass. */
    private ColumnGridLayoutManager showGrid(boolean beforeLayout) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recyclerView = new RecyclerView(controller.get());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        if (beforeLayout)
            recyclerView.setLayoutManager(manager);
        controller.get().setContentView(recyclerView);
        controller.start().resume().visible();
        // Runs the pending layout, so in the after case the window already has its size when the
        // manager arrives.
        shadowOf(Looper.getMainLooper()).idle();
        if (!beforeLayout)
            recyclerView.setLayoutManager(manager);
        // Lets the layout requested by setLayoutManager run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aPhoneKeepsThePreferredCount() {
        assertEquals(3, showGrid(false).getSpanCount());
    }

    // 1280 px wide, upright 800 px: 3 columns of 266 px are the aim, and 5 columns of 256 px come nearest.
    @Test
    @Config(qualifiers = TABLET_LANDSCAPE)
    public void aTabletTakesColumnsNearestTheUprightWidth() {
        assertEquals(5, showGrid(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = TABLET_LANDSCAPE)
    public void aTabletRecountsAfterTheFirstLayoutPass() {
        // Attaching before the first pass must still give 5, so the count is recomputed once the
        // real width is known.
        assertEquals(5, showGrid(true).getSpanCount());
    }
}
