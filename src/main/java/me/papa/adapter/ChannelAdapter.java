/*
 * Passes list work to a row adapter set through setAdapter, whose fields start as CHANNEL_NEW and
 * null. Adds go through only when the subclass's getFragmentAdapterType equals the type paired
 * with the current adapter, so items meant for another channel are dropped. setAdapter must come
 * before any other call, since every method here dereferences rowAdapter.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.enumeration.ChannelType;

/**
 * 
 * 曲库
 */
public abstract class ChannelAdapter extends AbstractAdapter {
	private ChannelType adapterType = ChannelType.CHANNEL_NEW;
	private AbstractRowAdapter rowAdapter;

	@Override
	public void addItem(Object item) {
		// Drops the item when this fragment's type differs from the type set with the current
		// adapter.
		if (getFragmentAdapterType() == adapterType) {
			rowAdapter.addItem(item);
		}

	}

	@Override
	public void addItem(List list) {
		if (getFragmentAdapterType() == adapterType) {
			rowAdapter.addItem(list);
		}

	}

    @Override
    public void clearItem() {
        rowAdapter.clearItem();
    }

	public ChannelType getAdapterType() {
		return adapterType;
	}

	@Override
	public int getCount() {
		return rowAdapter.getCount();
	}

	public abstract ChannelType getFragmentAdapterType();

	@Override
	public Object getItem(int position) {
		return rowAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return rowAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Every position gets the current type's value. With getViewTypeCount of 2, Android
		// requires that value to lie in 0..1.
		return adapterType.getValue();
	}

	public int getListCount() {
		return rowAdapter.getListCount();
	}

	@Override
	public List getList() {
		return rowAdapter.getList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return rowAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return rowAdapter.isEmpty();
	}

	@Override
	public Object removeItem(int position) {
		return rowAdapter.removeItem(position);
	}

	public void setAdapter(AbstractRowAdapter adapter, ChannelType adaterType) {
		this.rowAdapter = adapter;
		this.adapterType = adaterType;
	}
}
