/*
 * Binds friend profiles into row_follow views for two different friends screens: createView keeps
 * a PostRemindRowHolder as the view's tag, and each public bindView passes its fragment's search
 * word and check box action to one private bindView that fills the row. The check box image
 * follows ProfileInfo.getWatched, and its tap goes to the fragment.
 */
package me.papa.adapter.row;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.ProfileInfo;
import me.papa.model.UserInfo;
import me.papa.setting.fragment.FriendsPostRemindFragment;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

/**
 * Row of a friend whose new posts the user may be told about: avatar, name with the search word
 * in red, and a check box that turns the reminder on or off.
 */
public class PostRemindRowAdapter extends BaseRowAdapter {

	private static class PostRemindRowHolder {
		public TextView separator;
		public CircleImageView avatar;
		public TextView username;
		public ImageView unreadTip;
		public ActionButton watchButton;
	}

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_follow, null);
		PostRemindRowHolder holder = new PostRemindRowHolder();
		holder.separator = (TextView) view.findViewById(R.id.separator);
		holder.avatar = (CircleImageView) view.findViewById(R.id.user_avatar);
		holder.username = (TextView) view.findViewById(R.id.username);
		holder.unreadTip = (ImageView) view.findViewById(R.id.unread_tip);
		holder.watchButton = (ActionButton) view.findViewById(R.id.follow_button);
		view.setTag(holder);
		return view;
	}

	public static void bindView(View view, final ProfileInfo profile, final FriendsPostRemindFragment fragment) {
		// The settings screen passes its current search word, so matching names are highlighted,
		// and routes the check box tap to performWatchRequest.
		bindView(view, profile, fragment.getKeyWord(), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.performWatchRequest(profile);
			}
		});
	}

	/**
	 * The older friends screen has no search, so no name is highlighted, and its watchUser takes
	 * the tap on the check box.
	 */
	public static void bindView(View view, final ProfileInfo profile, final me.papa.fragment.FriendsPostRemindFragment fragment) {
		bindView(view, profile, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.watchUser(profile);
			}
		});
	}

	/**
	 * A null profile or user leaves the row as it was.
	 */
	private static void bindView(View view, final ProfileInfo profile, String keyWord, View.OnClickListener onWatchClick) {
		if (profile == null || profile.getUser() == null) {
			return;
		}
		final PostRemindRowHolder holder = (PostRemindRowHolder) view.getTag();
		UserInfo user = profile.getUser();
		// A profile marked as a separator shows the section header text above its row.
		if (profile.isSeperator()) {
			holder.separator.setVisibility(View.VISIBLE);
			holder.separator.setText(profile.getSeperatorText());
		} else {
			holder.separator.setVisibility(View.GONE);
		}
		// The unread mark of the shared layout is always hidden here.
		holder.unreadTip.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(user.avatarSmall())) {
			holder.avatar.setUrl(user.avatarSmall());
		} else {
			holder.avatar.initOriginalDrawable();
		}
		// A null name becomes empty, so contains and indexOf below have a string to work on.
		String name = user.getName() == null ? "" : user.getName();
		// Only the first occurrence is colored; for the name Anna and the word n, only the
		// character at index 1 turns red.
		if (!TextUtils.isEmpty(keyWord) && name.contains(keyWord)) {
			int start = name.indexOf(keyWord);
			SpannableString span = new SpannableString(name);
			span.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyWord.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.username.setText(span);
		} else {
			holder.username.setText(name);
		}
		holder.watchButton.setNeedLoading(false);
		// Checked when the user is watched, unchecked otherwise.
		holder.watchButton.setImageResource(profile.getWatched() ? R.drawable.checkbox_checked
				: R.drawable.checkbox_unchecked);
		holder.watchButton.setOnClickListener(onWatchClick);
	}
}
