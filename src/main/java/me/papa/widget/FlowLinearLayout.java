/*
 * Flow layout that places visible children left to right and starts a new row when the next child
 * would cross the right padding. onMeasure measures each child, fixes one row height for all rows
 * and counts the wraps to size the view. onLayout then repeats the same wrapping with the stored
 * rowHeight, so it depends on onMeasure having run first. gap separates children within a row and
 * is also added to the row height.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLinearLayout extends ViewGroup {
	private int gap;
	private int rowHeight;
	private OnChildLayoutListener childLayoutListener;

	public static interface OnChildLayoutListener {
		void onChildLayout();
	}

	public FlowLinearLayout(Context context) {
		super(context);
	}

	public FlowLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getGap() {
		return gap;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the same wrap test as onMeasure. For example, with width 300, no padding, gap 8 and
		// widths 120, 120 and 80, the first two children start at x 0 and 128. The third would end
		// at 336, so it moves to x 0, one rowHeight down.
		final int width = r - l;
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childw = child.getMeasuredWidth();
				final int childh = child.getMeasuredHeight();
				if (xpos + childw > width - getPaddingRight()) {
					xpos = getPaddingLeft();
					ypos += rowHeight;
				}

				child.layout(xpos, ypos, xpos + childw, ypos + childh);
				xpos += childw + gap;
			}
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int childCount = getChildCount();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();
		int childHeightMeasureSpec;
		// Children may be as tall as an AT_MOST height allows. Otherwise, including EXACTLY, their
		// height is left unconstrained.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		rowHeight = 0;
		int rows = 0;
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(
						MeasureSpec.makeMeasureSpec(widthSize,
								MeasureSpec.AT_MOST), childHeightMeasureSpec);
				final int childw = child.getMeasuredWidth();
				// This keeps the tallest visible child's height plus gap. With heights 40 then
				// 30 and gap 8, every row is 48. Rows are only counted here, since onLayout
				// advances each of them by the final rowHeight.
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + gap);
				if (xpos + childw > widthSize - getPaddingRight()) {
					xpos = getPaddingLeft();
					rows++;
				}
				// The listener fires once for each visible child on every measure pass, not during
				// layout.
				if (childLayoutListener != null) {
					childLayoutListener.onChildLayout();
				}
				xpos += childw + gap;
			}
		}

		final int contentHeight = (childCount > 0 ? ypos + (rows + 1) * rowHeight - gap : ypos)
				+ getPaddingBottom();
		// EXACTLY keeps the given height, UNSPECIFIED takes the content height, and AT_MOST takes
		// the smaller of the two.
		int height = heightSize;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = contentHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
				&& contentHeight < heightSize) {
			height = contentHeight;
		}

		// With top and bottom padding 10, one row of 30 px children and gap 8: 10 + 38 = 48,
		// minus 8, plus 10 gives 50.
		setMeasuredDimension(widthSize, height);
	}

	/**
	 * A new gap takes effect only at the next measure and layout.
	 */
	public void setGap(int gap) {
		this.gap = gap;
	}

	public void setOnChildLayoutListener(OnChildLayoutListener childLayoutListener) {
		this.childLayoutListener = childLayoutListener;
	}
}
