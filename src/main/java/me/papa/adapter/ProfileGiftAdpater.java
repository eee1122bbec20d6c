/*
 * Shows one given view as a single list entry or shows nothing, depending on the showView flag.
 * Adds and clears do nothing, and the same view is returned for every position.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ProfileGiftAdpater extends AbstractAdapter {
	private boolean showView;
	private View view;

	public ProfileGiftAdpater(View view) {
		this.view = view;
	}

	@Override
	public void addItem(Object object) {
	}

	@Override
	public void addItem(List objects) {

	}

	@Override
	public void clearItem() {
	}

	@Override
	public int getCount() {
		// One entry while showView is set, otherwise none.
		return isShowView() ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Ignores any recycled view and always returns the view held here, which setView can
		// replace.
		return this.view;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean isShowView() {
		return showView;
	}

	public void setShowView(boolean showView) {
		this.showView = showView;
	}

	public void setView(View view) {
		this.view = view;

	}

}
