/*
 * Returns whether the given key event is to be intercepted.
 */
package me.papa.listener;

import android.view.KeyEvent;

public interface OnInterceptKeyListener {
	public boolean isInterceptKey(KeyEvent event);
}
