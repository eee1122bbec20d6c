/*
 * Lists offline audio entries for the play history screen, ignoring null or empty input on add and
 * binding each row through PlayHistoryRowAdapter.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.PlayHistoryRowAdapter;
import me.papa.model.AudioOfflineInfo;
import me.papa.utils.CollectionUtils;

public class PlayHistoryAdapter extends AbstractAdapter<AudioOfflineInfo> {

	public PlayHistoryAdapter() {
		this.items = new ArrayList<AudioOfflineInfo>();
	}

	@Override
	public void addItem(List<AudioOfflineInfo> objects) {
		if (!CollectionUtils.isEmpty(objects)) {
			items.addAll(objects);
		}
	}

	@Override
	public void addItem(AudioOfflineInfo object) {
		if (object != null) {
			items.add(object);
		}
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
	public AudioOfflineInfo getItem(int position) {
		// Returns null instead of throwing when position is past the end.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Inflates only when there is no recycled view; binding still runs for every position so
		// reused rows are refilled.
		if (view == null) {
			view = PlayHistoryRowAdapter.createView(viewGroup);
		}
		PlayHistoryRowAdapter.bindView(view, position, items.get(position));
		return view;
	}

}
