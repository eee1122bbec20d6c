/*
 * Lays items into rows of getColoumnCount cells. Each list row is a horizontal LinearLayout with
 * one child per column, made by the subclass's per-cell getView and wired to its onClick. Data
 * lives in rows, apart from the base items list, and getCount counts rows.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.utils.CollectionUtils;

/**
 * 网格适配器
 * 
 */
public abstract class BaseGridAdapter<T> extends AbstractAdapter<T> {

	/**
	 * Weight 1 on every cell spreads the row's width evenly across the columns.
	 */
	private LinearLayout.LayoutParams cellParams;

	protected ArrayList<ArrayList<T>> rows;

	public BaseGridAdapter() {
		cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		cellParams.weight = 1;
		rows = new ArrayList<ArrayList<T>>();
	}

	@Override
	public void addItem(T t) {
		// A null item is ignored. Otherwise it fills the last row if that row is short, or else
		// starts a new row.
		if (t != null) {
			if (rows.size() > 0) {
				ArrayList<T> lastList = rows.get(rows.size() - 1);
				if (lastList.size() < getColoumnCount()) {
					lastList.add(t);
					return;
				}
			}
			ArrayList<T> newList = new ArrayList<T>();
			newList.add(t);
			rows.add(newList);
		}
	}

	@Override
	public void addItem(List<T> list) {
		if (!CollectionUtils.isEmpty(list)) {

			// 首先把最后一项补满
			if (rows.size() > 0) {
				// The last row is taken out, topped up from the front of the caller's list (which
				// is consumed), and put back. Example: with 3 columns, a last row of 1 takes two
				// items.
				ArrayList<T> lastList = rows.remove(rows.size() - 1);
				if (lastList.size() < getColoumnCount()) {
					for (int i = lastList.size(); i < getColoumnCount()
							&& list.size() > 0; i++) {
						lastList.add(list.remove(0));
					}

				}
				rows.add(lastList);
			}

			// After topping up, count / columns full rows are cut, then any remainder forms one
			// short row. Example: 3 columns and 7 left give two full rows and a row of 1.
			int count = list.size();

			if (count == 0) {
				return;
			}

			// 重新组合
			for (int i = 0; i < count / getColoumnCount(); i++) {
				ArrayList<T> subList = new ArrayList<T>();
				for (int j = 0; j < getColoumnCount() && list.size() > 0; j++) {
					subList.add(list.remove(0));
				}
				rows.add(subList);
			}

			count = list.size();

			if (count == 0) {
				return;
			}

			ArrayList<T> lastList = new ArrayList<T>();

			for (int i = 0; i < count; i++) {
				lastList.add(list.remove(0));
			}

			rows.add(lastList);

		}
	}

	@Override
	public void clearItem() {
		// Only rows is cleared, since this class keeps its data there.
		rows.clear();
	}

	/**
	 * 获取列数
	 * 
	 * @return
	 */
	public abstract int getColoumnCount();

	@Override
	public int getCount() {
		return rows.size();
	}

	public T getItem(int row, int coloumn) {

		return rows.get(row).get(coloumn);
	}

	@Override
	public ArrayList<T> getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {

		if (convertView == null) {

			convertView = new LinearLayout(parent.getContext());
			convertView.setBackgroundResource(R.drawable.list_item);
			((LinearLayout) convertView)
					.setOrientation(LinearLayout.HORIZONTAL);

			for (int i = 0; i < getColoumnCount(); i++) {
				final View childView;
				// Columns past the row's items still get a cell, built from the row's first item
				// and set INVISIBLE so it keeps its width. The recycled branch relies on every
				// column having a child at getChildAt(i).
				if (i >= getItem(position).size()) {

					childView = getView(position, i, getItem(position, 0),
							null, parent);
					childView.setVisibility(View.INVISIBLE);

				} else {

					childView = getView(position, i, getItem(position, i),
							null, parent);

					final T item = getItem(position, i);

					childView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							BaseGridAdapter.this.onClick(v, item);
						}
					});
				}

				((ViewGroup) convertView).addView(childView, cellParams);
			}
		} else {

			// Each existing child is passed to the subclass as its convertView. The returned view
			// is not re-added, so a subclass must bind into the given child. Short columns are
			// hidden with their click cleared, and filled ones are made visible again because a
			// recycled cell may have been hidden.
			for (int i = 0; i < getColoumnCount(); i++) {

				if (i >= getItem(position).size()) {

					final View childView = getView(position, i,
							getItem(position, 0),
							((ViewGroup) convertView).getChildAt(i), parent);
					childView.setVisibility(View.INVISIBLE);
					childView.setOnClickListener(null);

				} else {

					View childView = getView(position, i,
							getItem(position, i),
							((ViewGroup) convertView).getChildAt(i), parent);
					childView.setVisibility(View.VISIBLE);
					final T item = getItem(position, i);

					childView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							BaseGridAdapter.this.onClick(v, item);
						}
					});
				}

			}
		}

		return convertView;
	}

	/**
	 * Builds or binds one cell. For a hidden padding cell, item is the row's first item.
	 */
	public abstract View getView(final int position, final int coloumn,
			T item, View convertView, ViewGroup parent);

	public abstract void onClick(View view, T item);
}
