/*
 * Grid layout manager that recomputes its column count from the attached RecyclerView's width. On
 * attach it keeps a weak reference to the view and recalculates the span count. If the view has
 * not been measured yet, a one-shot global layout listener repeats the calculation after layout.
 * With no view attached, or on non-tablet screens, the requested count is kept; on tablets the
 * count whose column width lands closest to the screen width divided by the requested count is
 * chosen.
 */
package com.ralvevo.umer0103;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Holds null while detached; being weak, it does not keep a detached view from being garbage
     * collected.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Last value passed to setSpanCount, used as the preferred count for each recalculation.
     */
    protected int spanCount;
    
    /**
     * Removes itself before recalculating, so it runs only once per registration.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager gridLayoutManager =
                                    (GridLayoutManager)this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(
                                    ColumnGridLayoutManager.this.calculateSpanCount(
                                            ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * preferredSpanCount must be at least 1, since it divides the screen width; the result lies
     * between it and preferredSpanCount + 8.
     */
    protected final int calculateSpanCount(int preferredSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return preferredSpanCount;
        }
        // A width of 0 means layout has not happened yet, so the real calculation is deferred to
        // the listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new SpanUpdateListener(recyclerView));
            return preferredSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.isTablet(context)) {
            return preferredSpanCount;
        }
        final int gridWidth = recyclerView.getWidth();
        final int windowWidth = ScreenUtils.getScreenWidth(context);
        int bestSpanCount = preferredSpanCount;
        // Example: screen 1200 and preferred 2 give a target of 600; grid width 1800 tries 2 (900,
        // off by 300), 3 (600, off by 0), 4 (450, off by 150, worse), then stops with 3.
        final int targetColumnWidth = windowWidth / preferredSpanCount;
        int lastDifference = Integer.MAX_VALUE;
        final int lastSpanCount = preferredSpanCount + 9;
        int i = preferredSpanCount;
        // Try increasing span counts until column width stops approaching target width
        while (i < lastSpanCount) {
            final int thisDifference = Math.abs((gridWidth/i) - targetColumnWidth);
            if (thisDifference < lastDifference) {
                lastDifference = thisDifference;
                bestSpanCount = i;
            } else if (thisDifference > lastDifference) {
                break;
            }
            i++;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The computed count becomes the stored preference through setSpanCount, so the next
        // attach starts from it.
        this.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes calculateSpanCount fall back to the preferred count while
        // detached.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
