/*
 * Binds a tag search result into one of two layouts in the same row: a keyword label, or a tag
 * entry with its name and post count. createView inflates the row and stores a holder of its views
 * as the tag. bindView reads that holder back and shows exactly one of the two layouts for each
 * tag.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.TagInfo;

public class TagRowAdapter {
	 
	private static class TagRowViewHolder {
		public TextView topicName;
		public TextView topicNum;
		public TextView keywordText; 
		public RelativeLayout tagLayout;
		public RelativeLayout labelLayout;
	}


	/**
	 * Shorthand that binds with a null fragment.
	 */
	public static void bindView(final View view, final TagInfo tagInfo) {
		bindView(view, tagInfo, null);
	}

	public static void bindView(final View view, final TagInfo tagInfo,
			final BaseFragment fragment) {

		if (tagInfo != null) {
			
			final TagRowViewHolder holder = (TagRowViewHolder) view.getTag();

			// A non-empty key switches the row to keyword mode. The key is inserted into the
			// search_tag_keyword string, and the tag layout is hidden.
			if (!TextUtils.isEmpty(tagInfo.getKey())){
				holder.labelLayout.setVisibility(View.VISIBLE);
				holder.tagLayout.setVisibility(View.GONE);
				holder.keywordText.setText(String.format(AppContext.getContext().getString(R.string.search_tag_keyword), tagInfo.getKey()));
			} else {
				// With no key, the tag name and count are shown. The count goes through the
				// papa_count_farmat format string, and the label layout is hidden.
				holder.labelLayout.setVisibility(View.GONE);
				holder.tagLayout.setVisibility(View.VISIBLE);
				holder.topicName.setText(tagInfo.getTag());
				holder.topicNum.setText(String.format(view.getResources().getString(
						R.string.papa_count_farmat), tagInfo.getCount()));
			}
			

		}
	}

	public static View createView(ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.row_tag_with_seperator, null);
		final TagRowViewHolder holder = new TagRowViewHolder();
		holder.topicName = (TextView) view.findViewById(R.id.topic_name);
		holder.topicNum = (TextView) view.findViewById(R.id.topic_num);
		holder.tagLayout = (RelativeLayout) view.findViewById(R.id.item);
		holder.labelLayout = (RelativeLayout) view.findViewById(R.id.listLabel);
		holder.keywordText = (TextView) view.findViewById(R.id.text);
		view.setTag(holder);
		return view;
	}

}
