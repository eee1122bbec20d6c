/*
 * Fronts one inner adapter at a time for the profile screen and forwards counts, items and views
 * to it. A subclass says which profile type it expects, and additions pass through only while the
 * inner adapter set by setAdapter has that type, so data that arrives after a tab switch is
 * dropped. setAdapter must run before any other call, since every method uses the inner adapter.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.profile.fragment.ProfileFragment;

public abstract class ProfileAdapter extends AbstractAdapter {
	/* 普通帖子Type */
	public static final int TYPE_RESOURCE_POST = 2;

	/* 喜欢 Type */
	public static final int TYPE_LIKE = 3;

	private ProfileFragment.ProfileType adapterType = ProfileFragment.ProfileType.RESOURCE;

	private AbstractAdapter adapter;

	@Override
	public void addItem(Object object) {
		// Drops the addition unless the subclass's current type matches the type the inner adapter
		// was set with.
		if (getFragmentAdapterType() == adapterType) {
			adapter.addItem(object);
		}
	}

	@Override
	public void addItem(List objects) {
		if (getFragmentAdapterType() == adapterType) {
			adapter.addItem(objects);
		}
	}

	@Override
	public void clearItem() {
		adapter.clearItem();
	}

	public ProfileFragment.ProfileType getAdapterType() {
		return adapterType;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	public abstract ProfileFragment.ProfileType getFragmentAdapterType();

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;

		// RESOURCE and ALBUM get a fixed view type, 2 and 3. TIMELINE and any other type take the
		// inner adapter's own view type per position.
		if (adapterType == ProfileFragment.ProfileType.RESOURCE) {
			viewType = ProfileAdapter.TYPE_RESOURCE_POST;
		} else if (adapterType == ProfileFragment.ProfileType.ALBUM) {
			viewType = ProfileAdapter.TYPE_LIKE;
		} else if (adapterType == ProfileFragment.ProfileType.TIMELINE) {
			viewType = adapter.getItemViewType(position);
		} else {
			viewType = adapter.getItemViewType(position);
		}
		return viewType;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		return adapter.getView(position, view, viewGroup);
	}

	@Override
	public int getViewTypeCount() {
		// Android needs every view type to be below this count, so inner adapters must keep their
		// types within 0 to 4.
		return 5;
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	public void setAdapter(AbstractAdapter adapter, ProfileFragment.ProfileType adapterType) {
		this.adapterType = adapterType;
		this.adapter = adapter;
	}
}
