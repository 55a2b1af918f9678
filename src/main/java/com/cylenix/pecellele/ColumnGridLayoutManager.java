package com.cylenix.pecellele;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} whose number of columns is initially set to the specified value
 * and then computed based on the view width and a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /** Reference to the RecyclerView this LayoutManager has been attached to. */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /** Number of columns originally specified in the constructor or set through the public setter. */
    protected int spanCount;
    
    /**
     * Calculates a number of columns to be computed, depending on view width and column width.
     * 
     * @param spanCount number of columns as set in the constructor, or changed through the 
     *      setSpanCount(int) method
     * @return the original spanCount value if there is no attached view, its width is 0 or no
     *      reference column width applies, otherwise an updated number of columns
     */
    protected final int computeSpanCount(int spanCount) {
        // Chooses how many columns to use. Non-large screens always keep spanCount.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view is not laid out yet. The listener recomputes once layout is
        // done.
        if (recyclerView.getWidth() == 0) {
            // recompute once the view has been laid out
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            // calculates the optimal number of columns from the view width
            int recyclerViewWidth = recyclerView.getWidth();
            // Target column width, e.g. a 1200 px screen with spanCount 3 gives 400 px.
            int minimumColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            // calculate colCount minimizing the difference between column width and a reference min width
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int optimalSpanCount = spanCount;
            // Tries spanCount up to spanCount + 8 and stops once the difference grows. Example:
            // with a 1600 px view and a 400 px target, 3 columns give 533 (diff 133), 4 give 400
            // (diff 0), and 5 give 320 (diff 80), so the result is 4.
            for (int delta = 0; delta < 9; delta++) {
                int colCount = spanCount + delta;
                int colWidth = recyclerViewWidth / colCount;
                int iDiff = Math.abs(colWidth - minimumColumnWidth);
                if (iDiff < minDiff) {
                    minDiff = iDiff;
                    optimalSpanCount = colCount;
                }
                else if (iDiff > prevDiff) {
                    // stop increasing spanCount once the difference starts growing again
                    break;
                }
                prevDiff = iDiff;
            }
            return optimalSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is weak, so this manager does not hold on to the view.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // compute spanCount every time the layoutManager is attached to a RecyclerView
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns the count unchanged until the next
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Computed counts go to super.setSpanCount, so this keeps the base for the next
        // computation.
        this.spanCount = spanCount;
    }
    
    public ColumnGridLayoutManager(Context ctx, int spanCount) {
        super(ctx, spanCount);
        // Starts empty, so computeSpanCount can call get() before any attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removes itself first so each registration recomputes only once. Before Jelly
                // Bean the method had the older name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount)); // trigger view update
        }
    }
}
