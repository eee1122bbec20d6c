/*
 * Builds and fills list rows for phone contacts on a contact finder screen. createView inflates
 * the row and keeps its child views in a ContactViewHolder set as the view's tag, and bindView
 * reads that tag back, so every view passed to bindView must come from createView. bindView picks
 * one of two layouts by whether the contact has a UserInfo: a matched-user layout with an avatar
 * and the joined phone names, or a plain phone-number layout. It highlights the fragment's search
 * keyword in red and sets the action button to follow or unblock for matched users, and to invite
 * or a checkbox for the others. Follow and block flags are refreshed from the shared UserStore,
 * and a changed follow state is written back into the fragment's final contact list.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.FinderContactsFragment;
import me.papa.model.ContactInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.utils.NumberUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.PaImageView;

public class FriendsContactsRowAdapter {

	public static View createView(ViewGroup parent) {
		// The row is inflated with no parent, so it is not attached here; the list view attaches
		// it when the row is returned.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_contact, null);
		ContactViewHolder holder = new ContactViewHolder();
		holder.nameView = (TextView) view.findViewById(R.id.nickname_view);
		holder.phoneView = (TextView) view.findViewById(R.id.phoneview);
		holder.userLayout = (LinearLayout) view.findViewById(R.id.userlayout);
		holder.userNameView = (TextView) view.findViewById(R.id.username_view);
		holder.actionButton = (ActionButton) view.findViewById(R.id.btn_add);
		holder.separatorView = (TextView) view.findViewById(R.id.separator_view);
		holder.avatar = (PaImageView) view.findViewById(R.id.avatar);
		view.setTag(holder);
		return view;
	}

	/**
	 * When info is null nothing is bound, so a recycled view keeps the previous contact's content.
	 * The fragment must be non-null because its keyword is read first.
	 */
	public static void bindView(View view, final ContactInfo info, final FinderContactsFragment fragment) {
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		if (info != null) {
			String keyWord = fragment.getKeyWord();
			String displayName = info.getDisplayName();
			String phoneNumber = info.getPhoneNumber();
			List<String> names = info.getPhoneNames();
			UserInfo user = info.getUser();
			boolean isFollow = false;
			boolean isFollowEachOther = false;
			boolean isBlock = false;
			boolean isSeperator = info.isSeperator();
			boolean isSelected = info.isSelected();
			// The separator header is hidden explicitly on other rows, so a recycled view does not
			// keep an old header.
			if (isSeperator) {
				holder.separatorView.setVisibility(View.VISIBLE);
				holder.separatorView.setText(info.getSeperatorText());
			} else {
				holder.separatorView.setVisibility(View.GONE);
			}
			if (user != null) {
				isFollow = user.getFollowed();
				// The UserStore entry for this user id, when present, takes priority over the
				// flags carried on the contact's own UserInfo.
				UserInfo userInfo = UserStore.getInstance(AppContext.getContext()).get(user.getId());
				if (userInfo != null) {
					// When the follow state has changed, the contact is removed from the
					// fragment's final list and added again after its flags are updated, so it
					// ends up last in that list. removeAll drops every element equal to info.
					if (isFollow != userInfo.getFollowed()) {
						// 使与此相关的值失效
						List<ContactInfo> invalidList = new ArrayList<ContactInfo>(2);
						invalidList.add(info);
						fragment.getFinalContactList().removeAll(invalidList);
						isFollow = userInfo.getFollowed();
						isBlock = userInfo.getBlocking();
						user.setFollowed(isFollow);
						user.setBlocking(isBlock);
						fragment.getFinalContactList().add(info);
					} else {
						// Block state is copied from the store even when the follow state already
						// agrees.
						isBlock = userInfo.getBlocking();
						user.setBlocking(isBlock);
					}
				}
				isFollowEachOther = user.getFollowedMe();
				holder.phoneView.setVisibility(View.GONE);
				holder.userLayout.setVisibility(View.VISIBLE);
				String result = "";
				// Each phone name is followed by the contacts_format string, so the result ends
				// with one trailing separator.
				for (String strings : names) {
					result = new StringBuilder(result).append(strings)
							.append(AppContext.getContext().getResources().getString(R.string.contacts_format))
							.toString();
				}
				// Removes the last three characters, which is the trailing separator when
				// contacts_format is three characters long. For example, with a three-character
				// separator S, the names Ann and Bo build AnnSBoS, which is cut to AnnSBo. The
				// joined text must be at least three characters long or substring throws.
				String tempStr = result.substring(0, result.length() - 3);
				// The phone text is set even though phoneView is hidden, so the numeric-keyword
				// branch below can reveal it.
				holder.phoneView.setText(phoneNumber);
				holder.avatar.setVisibility(View.VISIBLE);
				holder.avatar.setUrl(user.avatarMid());
				// Only the first occurrence of the keyword is coloured, because indexOf returns
				// the earliest match.
				if (!TextUtils.isEmpty(keyWord) && tempStr.contains(keyWord)) {
					int start = tempStr.indexOf(keyWord);
					SpannableString span = new SpannableString(tempStr);
					span.setSpan(new ForegroundColorSpan(Color.RED), start, start + keyWord.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.userNameView.setText(span);
				} else {
					holder.userNameView.setText(tempStr);
				}
			} else {
				holder.userLayout.setVisibility(View.GONE);
				holder.phoneView.setVisibility(View.VISIBLE);
				holder.phoneView.setText(phoneNumber);
				holder.avatar.setVisibility(View.GONE);
			}
			// 匹配关键字
			if (!TextUtils.isEmpty(keyWord) && displayName.contains(keyWord)) {
				int startNum = displayName.indexOf(keyWord);
				SpannableString spString = new SpannableString(displayName);
				spString.setSpan(new ForegroundColorSpan(Color.RED), startNum, startNum + keyWord.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameView.setText(spString);
			} else {
				holder.nameView.setText(displayName);
			}
			// 匹配手机号
			if (!TextUtils.isEmpty(keyWord)) {
				// A keyword that parses to a nonzero number is treated as a phone search. The
				// phone line then replaces the user layout, even for matched users, and the first
				// match is coloured only if the number contains the keyword.
				int number = NumberUtils.parseInt(keyWord);
				if (number != 0) {
					int phoneStart = phoneNumber.indexOf(keyWord);
					SpannableString spString = new SpannableString(phoneNumber);
					if (phoneStart >= 0)
						spString.setSpan(new ForegroundColorSpan(Color.RED), phoneStart, phoneStart + keyWord.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.phoneView.setText(spString);
					holder.userLayout.setVisibility(View.GONE);
					holder.phoneView.setVisibility(View.VISIBLE);
				} else {
					// A non-numeric keyword restores the same layout choice that was made above
					// from whether a user is present.
					if (user != null) {
						holder.userLayout.setVisibility(View.VISIBLE);
						holder.phoneView.setVisibility(View.GONE);
					} else {
						holder.userLayout.setVisibility(View.GONE);
						holder.phoneView.setVisibility(View.VISIBLE);
					}
					holder.phoneView.setText(phoneNumber);
				}
			}

			final boolean isAdd = false;
			if (user != null) {
				// The loading indicator is enabled only for matched users, whose button runs a
				// follow action. Unmatched rows only toggle a local selection.
				holder.actionButton.setNeedLoading(true);
				// Button state is chosen in this order: unblock text if blocked, otherwise the add
				// icon if not followed, otherwise btn_white for mutual follows and btn_bu for
				// one-way follows.
				if (isBlock) {
					holder.actionButton.setTextResource(R.string.btn_unblock_up, R.color.btn_text);
				} else {
					if (!isFollow) {
						holder.actionButton.setImageResource(R.drawable.btn_add);
					} else {
						if (isFollowEachOther)
							holder.actionButton.setImageResource(R.drawable.btn_white);
						else
							holder.actionButton.setImageResource(R.drawable.btn_bu);
					}
				}
				// Because isAdd is false, a tap always passes this contact to the fragment's
				// followContact.
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isAdd)
							fragment.blockContact(info);
						else
							fragment.followContact(info);
					}
				});
			} else {
				holder.actionButton.setNeedLoading(false);
				// In edit mode the checkbox mirrors info.isSelected(); otherwise the invite text
				// is shown. In both modes a tap toggles the contact's selection through the
				// fragment.
				if (fragment.isEditMode()) {
					holder.actionButton.setImageResource(isSelected ? R.drawable.checkbox_checked
							: R.drawable.checkbox_unchecked);
				} else {
					holder.actionButton.setTextResource(R.string.invite_btn, R.color.btn_text);
				}
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.toggleSelection(info);
					}
				});
			}
		}
	}

	private static class ContactViewHolder {
		public TextView nameView;
		public TextView phoneView;
		public LinearLayout userLayout;
		public TextView userNameView;
		public ActionButton actionButton;
		public TextView separatorView;
		public PaImageView avatar;
	}
}
