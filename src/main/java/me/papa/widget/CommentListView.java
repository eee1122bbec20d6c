package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CommentListView extends ListView {

	/**
	 * move에 따른 x, y의 변화값을 구한다.
	 */
	private float lastX;
	private float lastY;

	/**
	 * 하나의 touch sequence에 대한 x, y에 대한 절대값 변화량을 구한다.
	 */
	private float totalDeltaX;
	private float totalDeltaY;
	 
    @Override 
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
         
        // Never intercepts, so child rows always receive touches first.
        return false; 
    }

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean handled = false;
		
		switch (ev.getAction()) {		
		case MotionEvent.ACTION_DOWN:
			
			totalDeltaX = 0;
			totalDeltaY = 0;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			float y = ev.getY();
			
			totalDeltaX += Math.abs(x - lastX);
			totalDeltaY += Math.abs(y - lastY);
			
			lastX = x;
			lastY = y;
			
			// Once summed horizontal travel exceeds vertical travel, moves go unhandled and the
			// list stops scrolling; e.g. moves of (5,2) then (4,1) total 9 against 3.
			if(totalDeltaX > totalDeltaY){            
				handled = false;
				return handled;
			}
			break;
		}
		
		handled = super.onTouchEvent(ev);
		
		return handled;
	}

	protected CommentListView() {
		super(null);
	}

	public CommentListView(Context context) {
		super(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
