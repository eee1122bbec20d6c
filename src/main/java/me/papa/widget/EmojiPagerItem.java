/*
 * Shows a list of Emojicon cells in a grid. The cell size is set through setAdapter and can be
 * changed later with updateItemHeight. An inner adapter reads the shared items list and cell size,
 * and builds a view that suits each emoji.
 */
package me.papa.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.utils.ViewUtils;
import me.papa.widget.emojicon.Emojicon;
import me.papa.widget.image.PaImageView;

/**
 * One page of the emoji keyboard: a grid of emoji cells. A text emoji is drawn as text, a
 * drawable cell (the delete key) as its image and a downloaded one by its thumbnail.
 */
public class EmojiPagerItem extends GridView {

	/**
	 * The grid's own copy of the page's emojis; the inner adapter reads it.
	 */
	private final List<Emojicon> items = new ArrayList<Emojicon>();
	/**
	 * Every cell is given this width and itemHeight as its layout params.
	 */
	private int itemWidth;
	private int itemHeight;
	private final EmojiAdapter adapter = new EmojiAdapter();

	public EmojiPagerItem(Context context) {
		super(context);
		int padding = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
		setPadding(padding, padding, padding, padding);
		setHorizontalSpacing(padding);
		setGravity(Gravity.CENTER);
		// A transparent selector shows no highlight when a cell is pressed.
		setSelector(android.R.color.transparent);
	}

	/**
	 * The size is stored and the data copied before the adapter is attached, so the first getView
	 * calls already use them. Later changes to the caller's list do not reach the grid.
	 */
	public void setAdapter(int columns, int rows, int width, int height, List<Emojicon> data) {
		setNumColumns(columns);
		this.itemWidth = width;
		this.itemHeight = height;
		items.clear();
		items.addAll(data);
		setAdapter(adapter);
	}

	public void updateItemHeight(int height) {
		this.itemHeight = height;
		// The cells are rebuilt, and each gets new params with the new height; the width stays as
		// it was.
		adapter.notifyDataSetChanged();
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; every call builds a new view of the kind this emoji
			// needs.
			Emojicon emojicon = items.get(position);
			View view;
			// The checks run in order: text first, then thumbnail, then icon resource. An emoji
			// that has both text and a thumbnail shows as text.
			if (emojicon.getEmoji() != null) {
				TextView textView = new TextView(parent.getContext());
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				textView.setText(emojicon.getEmoji());
				view = textView;
			} else if (emojicon.getThumb() != null) {
				PaImageView imageView = new PaImageView(parent.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setUrl(emojicon.getThumb().getUrl());
				view = imageView;
			} else {
				ImageView imageView = new ImageView(parent.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setImageResource(emojicon.getIcon());
				view = imageView;
			}
			// Grid children need AbsListView.LayoutParams; the size comes from the fields current
			// at the time of the call.
			view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			return view;
		}
	}
}
