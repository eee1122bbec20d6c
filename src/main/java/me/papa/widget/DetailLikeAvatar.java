/*
 * Small avatar tile that inflates detail_like_avatar_layout into itself and offers two setters.
 * One loads a photo URL into the image view, and the other switches the overlay mask between a
 * pink and a plain indicator drawable.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.papa.R;

public class DetailLikeAvatar extends FrameLayout {
	private Context context;
	private PaImageView avatarView;
	private ImageView maskView;

	/**
	 * This is the only constructor, so the view is created in code; XML inflation needs a
	 * (Context, AttributeSet) constructor.
	 */
	public DetailLikeAvatar(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutView = inflater.inflate(R.layout.detail_like_avatar_layout,
				this);
		this.avatarView = (PaImageView) layoutView
				.findViewById(R.id.detail_like_avatar_view);
		this.maskView = (ImageView) layoutView
				.findViewById(R.id.detail_like_avatar_mask_view);
	}

	public void setAvatar(String photoUrl) {
		// A null or empty URL is ignored, and any image loaded before stays.
		if (this.avatarView != null && !TextUtils.isEmpty(photoUrl)) {
			this.avatarView.load(photoUrl, false);
		}
	}

	/**
	 * active is unboxed, so passing null throws a NullPointerException.
	 */
	public void setMaskStyle(Boolean active) {
		this.maskView.setImageResource(active ? R.drawable.bg_indicater_pink_normal : R.drawable.bg_indicater_normal);
	}
}
