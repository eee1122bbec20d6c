/*
 * Shows one Venues entry in a row_search_seperator view: createView keeps a PoiRowHolder as its
 * tag, and bindView sets the name and the address and makes a tap pass the name to
 * PoiSearchView.onPoiClick.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.Venues;
import me.papa.publish.widget.PoiSearchView;

/**
 * Row of a place found near the user: its name and its address. A tap hands the name to the
 * search view.
 */
public class PoiRowAdapter {

	private static class PoiRowHolder {
		public ImageView icon;
		public TextView name;
		public TextView address;
	}

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_seperator, null);
		PoiRowHolder holder = new PoiRowHolder();
		holder.icon = (ImageView) view.findViewById(R.id.icon);
		holder.name = (TextView) view.findViewById(R.id.title);
		holder.address = (TextView) view.findViewById(R.id.sub_title);
		view.setTag(holder);
		return view;
	}

	/**
	 * A null place leaves the row as it was.
	 */
	public static void bindView(View view, final Venues venue, int position, final PoiSearchView searchView) {
		if (venue == null) {
			return;
		}
		PoiRowHolder holder = (PoiRowHolder) view.getTag();
		// The icon is hidden for every place.
		holder.icon.setVisibility(View.GONE);
		holder.name.setText(venue.getName());
		// An empty address hides its line instead of leaving a blank one.
		if (!TextUtils.isEmpty(venue.getAddress())) {
			holder.address.setVisibility(View.VISIBLE);
			holder.address.setText(venue.getAddress());
		} else {
			holder.address.setVisibility(View.GONE);
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no search view, the tap does nothing.
				if (searchView != null) {
					searchView.onPoiClick(venue.getName());
				}
			}
		});
	}
}
