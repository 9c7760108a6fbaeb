/*
 * GridLayoutManager whose span count can grow with the attached RecyclerView's width. setSpanCount
 * records the requested count as a minimum. On attach, computeSpanCount picks the span whose
 * column width comes closest to a target width from ThemeUtils. If the view has not been measured
 * yet, a one-shot layout listener repeats the calculation once the width is known.
 */
package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Set on attach and cleared on detach, so the manager never keeps a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Minimum span count; the computed count goes through super.setSpanCount so it never
	 * overwrites this.
	 */
	protected int spanCount;

	/**
	 * Removes itself on its first global layout, then recomputes the span count with the
	 * now-measured width.
	 */
	protected final class SpanRefresher implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanRefresher(RecyclerView v) {
			recyclerView = v;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	protected final int computeSpanCount(int minSpanCount) {
		final RecyclerView v = recyclerViewRef.get();

		if (v == null)
			return minSpanCount;

		// Width is 0 before the first layout pass, so the minimum is used until SpanRefresher
		// runs.
		if (v.getWidth() == 0) {
			final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new SpanRefresher(
					v);

			// Register a global layout listener to update the span count once
			// the view's width is determined
			v.getViewTreeObserver().addOnGlobalLayoutListener(
					onGlobalLayoutListener);
			return minSpanCount; // Return some defaults in the meantime
		}

		final Context context = v.getContext();

		if (ThemeUtils.useDynamicColumns(context)) {
			// Target column width, e.g. a layout width of 1200 with a minimum of 3 gives 400; a
			// 2000-wide view then tries 3→666 (diff 266), 4→500 (100), 5→400 (0), 6→333 (67, which
			// is rising, so it stops) and returns 5.
			int thresholdWidth = ThemeUtils.getLayoutWidth(context) / minSpanCount;
			int optimalDiff = Integer.MAX_VALUE;
			int optimalSpan = minSpanCount;
			int previousDiff = Integer.MAX_VALUE;

			// Try up to nine span counts above the minimum, stopping once the difference grows
			for (int i = 0; i < 9; ++i) {
				int curSpan = minSpanCount + i;
				int curDiff = Math.abs((v.getWidth() / curSpan)
						- thresholdWidth);

				if (curDiff < optimalDiff) {
					optimalDiff = curDiff;
					optimalSpan = curSpan;
				} else if (curDiff > previousDiff) {
					break;
				}

				previousDiff = curDiff;
			}

			return optimalSpan;
		}
		else {
			int width = v.getWidth();

			return minSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// Recomputes from the stored minimum each time the view is attached.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
