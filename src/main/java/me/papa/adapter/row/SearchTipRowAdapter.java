/*
 * Shows one search suggestion row whose text is the search_tip format string filled with the
 * info's key. createView stores the holder as the view's tag, and bindView reads it back.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.FollowInfo;

public class SearchTipRowAdapter {

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_searchtip, null);
		SearchTipViewHolder holder = new SearchTipViewHolder();
		holder.keyTextView = (TextView) view.findViewById(R.id.search_text);
		view.setTag(holder);
		return view;
	}

	public static void bindView(View view, FollowInfo info) {
		SearchTipViewHolder holder = (SearchTipViewHolder) view.getTag();
		// With a null info or an empty key the text is left unchanged, so a recycled view keeps
		// whatever tip it showed before.
		if (info != null && !TextUtils.isEmpty(info.getKey())) {
			holder.keyTextView.setText(String.format(AppContext.getContext().getString(R.string.search_tip),
					info.getKey()));
		}
	}

	private static class SearchTipViewHolder {
		public TextView keyTextView;
	}
}
