/*
 * Adjusts a grid's column count to the RecyclerView's width. The count given through setSpanCount
 * is kept as a base, and when DisplayUtils says columns should adjust, the count from the base
 * upward whose column width is closest to a reference width divided by the base is chosen. The
 * adjustment runs on attach; if the view has no width yet, a one-shot global layout listener
 * repeats it after layout.
 */
package com.lorbeto;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count that each adjustment starts from.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached view alive; it is empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs only once, using the older method name before
         * JELLY_BEAN, then sets the adjusted count on the superclass so the base stays unchanged.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }

    /**
     * Returns the base unchanged when detached, when adjustment is off, or when the width is still
     * 0, in which case it schedules a recount after layout.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(context)) {
            final int totalWidthPx = recyclerView.getWidth();
            final int targetColumnWidthPx = DisplayUtils.getReferenceWidthPx(context)
                    / spanCount;
            // try span counts from spanCount upwards and keep the one whose
            // column width is closest to the target column width.
            int minDiff = Integer.MAX_VALUE;
            int desiredSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Example: base 2, width 1080 and reference width 720 give a target of 360; 2 columns
            // are 540 wide (diff 180), 3 are 360 (diff 0), and 4 are 270 (diff 90, larger than
            // before), so the loop stops and picks 3. At most nine counts are tried.
            for (int factor = 0; factor < 9; ++factor) {
                int factoredSpanCount = spanCount + factor;
                int factoredColumnWidthPx = totalWidthPx / factoredSpanCount;
                int diff = Math.abs(factoredColumnWidthPx - targetColumnWidthPx);
                if (diff < minDiff) {
                    minDiff = diff;
                    desiredSpanCount = factoredSpanCount;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return desiredSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The adjusted count goes to the superclass only, so spanCount stays the base that each
        // attach adjusts anew.
        super.setSpanCount(
                computeSpanCount(spanCount)
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount falls back to the base while the view is detached.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside becomes the base that the width adjusts.
        this.spanCount = spanCount;
    }
}
