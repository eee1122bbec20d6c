/*
 * Tags become text labels that FlowLinearLayout wraps onto new lines, with a gap set in both
 * constructors. Each call to setTags rebuilds the labels. A tap on a label goes to the fragment's
 * channel-link listener.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.TagInfo;
import me.papa.utils.ViewUtils;

/**
 * Wrapping row of views, e.g. a post's tags; a tap on a tag opens its channel.
 */
public class FlowLayout extends FlowLinearLayout {

	public FlowLayout(Context context) {
		super(context);
		// Space between the wrapped children, taken from a dimension resource in pixels.
		setGap(ViewUtils.getDimenPx(R.dimen.normal_middle_margin));
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGap(ViewUtils.getDimenPx(R.dimen.normal_middle_margin));
	}

	/**
	 * One label per tag; hidden when there are none.
	 */
	public void setTags(List<TagInfo> tags, final BaseFragment fragment) {
		// The old labels are removed first, so calling this again replaces the tags instead of
		// adding to them.
		removeAllViews();
		if (tags == null || tags.isEmpty()) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		for (final TagInfo tag : tags) {
			// Each label is styled in code: 14sp text, a faded colour and the tag background.
			TextView tagView = new TextView(getContext());
			tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tagView.setTextColor(getResources().getColor(R.color.black_fade));
			tagView.setBackgroundResource(R.drawable.tag_bg);
			tagView.setText(tag.getTag());
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is fetched at tap time and gets the tag captured for this
					// label.
					fragment.getChannelLinkClickListener().onClick(tag, -1);
				}
			});
			addView(tagView);
		}
	}
}
