/*
 * Lists venues found by the location search. Each row is bound with its venue, position and the
 * search widget, so a row can act on that widget.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.PoiRowAdapter;
import me.papa.model.Venues;
import me.papa.publish.widget.PoiSearchView;

public class PoiSearchAdapter extends AbstractAdapter<Venues> {

	/**
	 * 位置搜索widget
	 */
	public PoiSearchView searchView;

	public PoiSearchAdapter(Context context, PoiSearchView searchView) {
		this.context = context;
		this.searchView = searchView;
		this.inflater = LayoutInflater.from(context);
		// Creates the list only when the base class has not already set one.
		if (items == null) {
			items = new ArrayList<Venues>();
		}
	}

	@Override
	public void addItem(int index, Venues object) {
		// Inserts at index, shifting later venues; index must lie between 0 and the current size.
		items.add(index, object);
	}

	@Override
	public void addItem(List<Venues> objects) {
		items.addAll(objects);
	}

	@Override
	public void addItem(Venues object) {
		items.add(object);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list, unlike adapters that
		// return null.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = PoiRowAdapter.createView(viewGroup);
		}
		PoiRowAdapter.bindView(view, items.get(position), position, searchView);
		return view;
	}

}
