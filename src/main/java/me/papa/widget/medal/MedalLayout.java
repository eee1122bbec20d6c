/*
 * Rebuilds a horizontal row from a medal list on each update. Old views are removed first, then
 * one square image per medal is added, sized from the small avatar dimension with a tiny margin on
 * both sides, and its URL is set for loading. A null list leaves the row empty.
 */
package me.papa.widget.medal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.papa.R;
import me.papa.model.MedalInfo;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

/**
 * Row of a user's channel medals, one image each.
 */
public class MedalLayout extends LinearLayout {

	public MedalLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public MedalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void updateMedals(List<MedalInfo> medals) {
		removeAllViews();
		if (medals == null) {
			return;
		}
		int size = ViewUtils.getDimenPx(R.dimen.avatar_s);
		int margin = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
		for (MedalInfo medal : medals) {
			PaImageView medalView = new PaImageView(getContext());
			medalView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			medalView.setContentDescription(medal.getName());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// Each medal has the margin on both sides, so two neighbours end up two margins apart.
			params.setMargins(margin, 0, margin, 0);
			addView(medalView, params);
			medalView.setUrl(medal.getUrl());
		}
	}
}
