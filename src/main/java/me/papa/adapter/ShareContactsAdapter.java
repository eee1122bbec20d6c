/*
 * Holds ContactInfo entries in one list, and each getView binds the entry at that position into a
 * ShareContactsRowAdapter row with the share fragment. The constructor takes the fragment before
 * the context.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ShareContactsRowAdapter;
import me.papa.fragment.ShareContactsFragment;
import me.papa.model.ContactInfo;

/**
 * Phone contacts to share with, one per row.
 */
public class ShareContactsAdapter extends AbstractAdapter<ContactInfo> {
	protected ShareContactsFragment fragment;

	public ShareContactsAdapter(ShareContactsFragment fragment, Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<ContactInfo>();
	}

	@Override
	public void addItem(List<ContactInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(ContactInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	/**
	 * Same effect as clearItem, which it calls.
	 */
	public void clearIteam() {
		clearItem();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Created only when none is recycled. It is rebound on every call.
			convertView = ShareContactsRowAdapter.createView(parent);
		}
		ShareContactsRowAdapter.bindView(convertView, items.get(position), fragment);
		return convertView;
	}
}
