/*
 * Renders one checkbox row that toggles inviting Weibo friends during registration. bindView sets
 * the button from the info's saved flag. Each tap flips the button and saves the new state in
 * Preferences. When the host is a RegisterRecommendFragment, the tap also tells it the new choice.
 */
package me.papa.adapter.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.Preferences;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.RegisterRecommendFragment;
import me.papa.model.InternalInfo;
import me.papa.widget.ActionButton;

public class RegisterInternalRowWeiboAdapter extends BaseRowAdapter {

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_register_internal_weibo, null);
		RegisterWeiboViewHolder holder = new RegisterWeiboViewHolder();
		holder.inviteButton = (ActionButton) view.findViewById(R.id.switch_button);
		view.setTag(holder);
		return view;
	}

	public static void bindView(final View view, InternalInfo info, final BaseListFragment fragment) {
		final RegisterWeiboViewHolder holder = (RegisterWeiboViewHolder) view.getTag();
		// 载入设置状态
		boolean isChecked = info.isInviteWeiboChecked();
		holder.inviteButton.setChecked(isChecked);
		// Loading is turned off because a tap only changes local state and preferences.
		holder.inviteButton.setNeedLoading(false);
		holder.inviteButton.setImageResource(isChecked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);

		holder.inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle reads the button's own checked state, not info, so info keeps its
				// bound value until the next bind reloads it.
				holder.inviteButton.setChecked(!holder.inviteButton.isChecked());
				holder.inviteButton.setImageResource(holder.inviteButton.isChecked() ? R.drawable.checkbox_checked
						: R.drawable.checkbox_unchecked);

				// 将设置保存
				Preferences.getInstance(v.getContext()).setInviteWeiboChecked(holder.inviteButton.isChecked());
				if (fragment instanceof RegisterRecommendFragment) {
					if (holder.inviteButton.isChecked()) {
						((RegisterRecommendFragment) fragment).setInviteWeiboFriends(true);
					} else {
						((RegisterRecommendFragment) fragment).setInviteWeiboFriends(false);
					}
				}
			}
		});
	}

	private static class RegisterWeiboViewHolder {
		public ActionButton inviteButton;
	}
}
