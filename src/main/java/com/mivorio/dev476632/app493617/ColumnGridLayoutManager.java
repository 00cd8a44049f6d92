/*
 * Keeps the grid's configured column count as a baseline. On tablets it raises the count so that
 * each column stays close to the width it would have across the full screen. The count is worked
 * out again on attach. If the view has no width yet, a one-shot layout listener repeats the
 * calculation after layout.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, and cleared on detach. While it is empty, calculateSpanCount returns the configured
	 * count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		recyclerView = new WeakReference<>(view);
		// Calls the superclass directly so the computed count does not overwrite the configured
		// one.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<>((RecyclerView) null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the count set from outside, the configured one, so each recalculation starts from
		// it. The computed counts go straight to the superclass.
		this.spanCount = spanCount;
	}

	// Recalculates the span count once the view has been laid out and has a width
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once. Platforms before Jelly Bean only have the
			// older method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(
					ColumnGridLayoutManager.this.spanCount));
		}
	}

	/**
	 * On tablets it tries spanCount up to spanCount+8 columns and keeps the count whose column
	 * width is nearest to screen width divided by spanCount, stopping once the gap grows. Example:
	 * screen 1200 and spanCount 3 give a target of 400. In a 2000-wide view, 3, 4 and 5 columns
	 * leave gaps of 266, 100 and 0, and 6 leaves 67, so 5 wins.
	 */
	protected final int calculateSpanCount(int spanCount) {
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		}

		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();
		if (ThemeUtils.isTablet(context)) {
			int recyclerViewWidth = recyclerView.getWidth();
			int targetColumnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
			int newSpanCount = spanCount;
			int minDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			for (int n = 0; n < 9; n++) {
				int candidateSpanCount = spanCount + n;
				int candidateColumnWidth = recyclerViewWidth / candidateSpanCount;
				int diff = Math.abs(candidateColumnWidth - targetColumnWidth);
				if (diff < minDiff) {
					minDiff = diff;
					newSpanCount = candidateSpanCount;
				}
				else if (diff > lastDiff) {
					break;
				}
				lastDiff = diff;
			}
			return newSpanCount;
		}
		else {
			recyclerView.getWidth();
			return spanCount;
		}
	}
}
