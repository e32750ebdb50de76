/*
 * Adapts a grid's column count to the RecyclerView's width, so that each column stays near a
 * reference width from ThemeResolver. The count passed to setSpanCount is kept as the requested
 * count. On attach, or after the first layout if the view has no width yet, an adapted count is
 * computed from it and applied straight to the superclass, so the requested count is left
 * unchanged.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(
			null);
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	protected final class SpanCountListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}
			
			// The adapted count is set past this class's setSpanCount, so spanCount keeps the
			// requested count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	// Picks the span count whose column width is closest to the reference width divided by the given count
	protected final int computeSpanCount(int spanCount) {
		// Example: a reference width of 1200 and a count of 4 give a target of 300 per column. At
		// a width of 1800, counts 4, 5, 6 and 7 give diffs of 150, 60, 0 and 43; the diff grows at
		// 7, so the loop stops and picks 6. It tries at most nine counts and never goes below the
		// requested one.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}
		// A width of 0 means no layout has happened yet, so the request count is used for now and
		// recomputed once the listener fires.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountListener(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		if (ThemeResolver.shouldAdaptColumns(context)) {
			int recyclerWidth = recyclerView.getWidth();
			int spanWidth = ThemeResolver.getReferenceWidth(context) / spanCount;
			int maxSpanChange = 9;
			int bestSpanCount = spanCount;
			int previousDiff = Integer.MAX_VALUE;
			int leastDiff = Integer.MAX_VALUE;
			for (int i = 0; i < maxSpanChange; ++i) {
				int newSpanCount = spanCount + i;
				int currentSpanWidth = recyclerWidth / newSpanCount;
				int diff = Math.abs(currentSpanWidth - spanWidth);
				if (diff < leastDiff) {
					leastDiff = diff;
					bestSpanCount = newSpanCount;
				} else if (diff > previousDiff) {
					break;
				}
				previousDiff = diff;
			}
			return bestSpanCount;
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		int spanCount = computeSpanCount(this.spanCount);
		super.setSpanCount(spanCount);
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Cleared so computeSpanCount returns the requested count until the view is attached
		// again.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	/**
	 * Records the requested count that later adaptation starts from.
	 */
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
