/*
 * Callback that hands over a ProgressBar for the implementer to bind.
 */
package me.papa.listener;

import android.widget.ProgressBar;

public interface BindSeekBarListener {
	public void bind(ProgressBar progressBar);
}
