/*
 * Robolectric tests that ColumnGridLayoutManager takes its column count from the width it is laid
 * out at. columnsAtWidth lays a fresh grid out at a given pixel width and reads getSpanCount after
 * idle; the second test detaches one grid and attaches it again at the same width.
 */
package com.lorbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void aWideGridHasMoreColumnsThanANarrowOne() {
        // Only the ordering is checked, not exact counts: 1080 px must give more columns than 360
        // px.
        assertTrue(columnsAtWidth(1080) > columnsAtWidth(360));
    }

    @Test
    public void aGridAttachedAgainKeepsItsColumns() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 1);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(1080, 100));
        Device.idle();
        int columns = layoutManager.getSpanCount();

        ((ViewGroup) grid.getParent()).removeView(grid);
        activity.setContentView(grid, new ViewGroup.LayoutParams(1080, 100));
        Device.idle();
        // Attaching again at the same width must leave the count unchanged.
        assertEquals(columns, layoutManager.getSpanCount());
    }

    private static int columnsAtWidth(int widthPx) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 1);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(widthPx, 100));
        Device.idle();
        return layoutManager.getSpanCount();
    }
}
