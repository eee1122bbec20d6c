/*
 * Lays out its children two per row from the top-left, with a fixed 10-pixel gap. onMeasure sizes
 * each child to its own wanted size before the default sizing runs. onLayout then places the
 * children and writes the last bottom edge into the layout params as this view's height. Row
 * positions use each child's own height, so rows line up only when the children share a height.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.papa.utils.Log;

public class FeedLikesLayout extends ViewGroup {


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		int rows = 0;
		final int childCount = getChildCount();
		
		// The passed bounds are dropped, so children are placed relative to this view's own
		// origin.
		l = 0;
		t = 0;
		int lastRight = l;
		int lastBottom = t;

		for(int i=0; i<childCount; i++){
			View child = getChildAt(i);

			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			
			int radius = 10;
			
			int right = lastRight + width + radius;
			int bottom = height + radius + (rows * (height + radius)) + t;
			
			// 위치 잡기 
			if(i % 2 == 0){
				lastRight = l;
				lastRight += width + radius;
				
				rows += 1;	
				
				right = lastRight;
				bottom = height + radius + (rows * (height + radius)) + t;
				
			}

			int left = right - width;
			int top = bottom - height;				

			child.layout(left, top, right, bottom);
			lastBottom = bottom;
		}
		
		// The height becomes the last child's bottom edge; with no children it stays 0.
		final ViewGroup.LayoutParams params = getLayoutParams();
		if (params.height != lastBottom) {
			params.height = lastBottom;
			
			Log.d("FeedLikesLayout", "onLayout()aaaaa, params.height="+params.height);
			// setLayoutParams asks for a new layout pass, so the inequality check above stops the
			// layout from repeating once the height is stable.
			setLayoutParams(params);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int childCount = getChildCount();
		
		for(int i=0; i<childCount; i++){
			View child = getChildAt(i);
			
			// UNSPECIFIED used as the whole spec means size 0 with no limit, so each child takes
			// its preferred size.
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected FeedLikesLayout() {
		super(null);
	}

	public FeedLikesLayout(Context context) {
		super(context);
	}

	public FeedLikesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
