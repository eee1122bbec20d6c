/*
 * Contract for views that offer a public and an internal empty-view setter.
 */
package me.papa.widget;

import android.view.View;

public abstract interface EmptyViewMethodAccessor {
	public abstract void setEmptyView(View emptyView);

	public abstract void setEmptyViewInternal(View emptyView);
}
