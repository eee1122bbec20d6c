/*
 * Builds one clickable avatar per editor. Each call to setEditorList throws away the old avatars
 * and fills the row again. Each tap is handed to the fragment's user-link listener with that
 * avatar's editor.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.UserInfo;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.CircleImageView;

/**
 * Row of a channel's editors as small round avatars; tapping one opens that user's profile.
 */
public class EditorLayout extends LinearLayout {

	public EditorLayout(Context context) {
		super(context);
		// Both constructors force a horizontal row, whatever the XML says.
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public EditorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setEditorList(final BaseFragment fragment, List<UserInfo> editors) {
		// Clearing first means a repeated call replaces the avatars rather than adding more; a
		// null list leaves the row empty.
		removeAllViews();
		if (editors == null) {
			return;
		}
		int size = ViewUtils.getDimenPx(R.dimen.avatar_s);
		int margin = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
		for (final UserInfo editor : editors) {
			CircleImageView avatar = new CircleImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// Left, top and bottom margins but no right one, so neighbouring avatars are one
			// margin apart.
			params.setMargins(margin, margin, 0, margin);
			addView(avatar, params);
			avatar.setUrl(editor.avatarSmall());
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read from the fragment at tap time, and gets the editor
					// captured for this avatar.
					fragment.getUserLinkClickListener().onClick(editor);
				}
			});
		}
	}
}
