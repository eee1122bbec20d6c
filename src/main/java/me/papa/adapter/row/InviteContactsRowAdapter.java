/*
 * Fills one contact row on the invite screen, either for a phone contact that has a linked user or
 * for a plain address-book entry. createView inflates the row and stores its view holder as the
 * view's tag, and bindView reads that tag back, so every view passed to bindView must come from
 * createView. For a linked user, the follow and block flags are first brought in line with
 * UserStore and then drive the follow button. For a plain contact, the photo comes from the system
 * contacts provider and the button toggles invite selection through the fragment. The fragment's
 * search keyword is highlighted in red in the name and phone text.
 */
package me.papa.adapter.row;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.InviteContactsFragment;
import me.papa.model.ContactInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.utils.FileUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

@SuppressLint("InflateParams")
public class InviteContactsRowAdapter {

	/**
	 * Cached child views of one row, so rebinding a recycled row skips the findViewById lookups.
	 */
	private static class InviteContactsViewHolder {
		public TextView title;
		public CircleImageView avatar;
		public ImageView unreadTip;
		public TextView subTitle;
		public ActionButton followButton;
		public TextView separator;
	}

	/**
	 * Does nothing for a null contact and leaves the recycled row as it was. Otherwise each part
	 * of the row is set explicitly below, because the view may still show a previous contact's
	 * state.
	 */
	public static void bindView(View convertView, final ContactInfo contact, final InviteContactsFragment fragment) {
		final InviteContactsViewHolder holder = (InviteContactsViewHolder) convertView.getTag();

		if (contact != null) {
			String keyWord = fragment.getKeyWord();

			String name = contact.getDisplayName();
			String phoneNum = contact.getPhoneNumber();
			String phoneName = contact.getPhoneName();

			long photoId = contact.getPhotoId();
			long contactID = contact.getContactId();

			boolean unRead = contact.getUnread();
			final UserInfo user = contact.getUser();
			boolean seperator = contact.isSeperator();

			boolean blocking = false;
			boolean followed = false;
			boolean followedMe = false;

			boolean isSelected = contact.isSelected();

			if (seperator) {
				holder.separator.setVisibility(View.VISIBLE);
				holder.separator.setText(contact.getSeperatorText());
			} else {
				holder.separator.setVisibility(View.GONE);
			}

			if (unRead) {
				holder.unreadTip.setVisibility(View.VISIBLE);
			} else {
				holder.unreadTip.setVisibility(View.GONE);
			}

			// For a linked user, followed starts from the user object, and blocking stays false
			// unless UserStore holds an entry for this id.
			if (user != null) {
				followed = user.getFollowed();
				UserInfo userInStore = UserStore.getInstance().get(user.getId());
				if (userInStore != null) {
					// In both branches the stored follow and block flags replace the user's own
					// and are written back into it, so this row and later follow requests see the
					// store's state. When the follow flags already match, only blocking is copied.
					if (followed != userInStore.getFollowed()) {
						if (followed) {
							followed = userInStore.getFollowed();
							blocking = userInStore.getBlocking();
							user.setFollowed(followed);
							user.setBlocking(blocking);
						} else {
							followed = userInStore.getFollowed();
							blocking = userInStore.getBlocking();
							user.setFollowed(followed);
							user.setBlocking(blocking);
						}
					} else {
						blocking = userInStore.getBlocking();
						user.setBlocking(blocking);
					}
				}
				followedMe = user.getFollowedMe();

				holder.avatar.setUrl(user.avatarMid());

				// Only the first match is highlighted. For the phone name "Home Mobile" and the
				// keyword "Mob", indexOf gives 5 and the red span covers 5 to 8.
				if (!TextUtils.isEmpty(keyWord) && phoneName.contains(keyWord)) {
					int start = phoneName.indexOf(keyWord);
					SpannableString highLightStr = new SpannableString(phoneName);
					highLightStr.setSpan(new ForegroundColorSpan(0xffff0000), start, start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.subTitle.setText(highLightStr);
				} else {
					holder.subTitle.setText(phoneName);
				}

				holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_mobile, 0, 0, 0);

				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);

			} else {

				// For a plain contact, the photo is read from the contacts provider only when both
				// ids are positive. Otherwise, or when no photo stream comes back, the bundled
				// default avatar is decoded instead. The stream is closed only after a successful
				// open.
				if (photoId > 0 && contactID > 0) {
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(AppContext.getContext().getContentResolver(), uri);

					if (input != null) {
						Bitmap avatar = BitmapFactory.decodeStream(input);
						holder.avatar.setImageBitmap(avatar);
						FileUtils.closeSilently(input);
					} else {
						holder.avatar.setImageBitmap(BitmapFactory.decodeResource(AppContext.getResources(), R.drawable.avatar_default));
					}
				} else {
					Bitmap avatar = BitmapFactory.decodeResource(AppContext.getResources(), R.drawable.avatar_default);
					holder.avatar.setImageBitmap(avatar);
				}

				holder.subTitle.setText(phoneNum);
				holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			holder.title.setText(name);

			// With a non-empty keyword the subtitle is rewritten below. A digits-only keyword
			// shows the phone number with its match in red and no icon, and any other keyword
			// shows the plain phone number. The phone-name text set earlier therefore remains only
			// when the keyword is empty.
			if (!TextUtils.isEmpty(keyWord)) {
				if (name.contains(keyWord)) {
					int start = name.indexOf(keyWord);
					SpannableString highLightStr = new SpannableString(name);
					highLightStr.setSpan(new ForegroundColorSpan(0xffff0000), start, start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.title.setText(highLightStr);
				}
				if (TextUtils.isDigitsOnly(keyWord)) {
					int start = phoneNum.indexOf(keyWord);
					SpannableString highLightStr = new SpannableString(phoneNum);
					// When the keyword is not in the number, the number is still shown, just
					// without a span. This guard keeps setSpan from getting a negative start.
					if (start >= 0)
						highLightStr.setSpan(new ForegroundColorSpan(0xffff0000), start, start + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.subTitle.setText(highLightStr);
					holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					if (user != null) {
						holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_mobile, 0, 0, 0);
					} else {
						holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}

					holder.subTitle.setText(phoneNum);
				}
			}
			// For a linked user, blocking takes precedence over follow state. Otherwise, not
			// followed shows the follow icon, and followed shows the mutual icon when the user
			// also follows back, else the followed icon.
			if (user != null) {
				holder.followButton.setNeedLoading(true);

				if (blocking) {
					holder.followButton.setText(R.string.unblock, R.color.dark_gray);
				} else {
					if (!followed) {
						holder.followButton.setImageResource(R.drawable.follow_icon);
						holder.followButton.setText(R.string.follow);
					} else {
						holder.followButton.setImageResource(followedMe ? R.drawable.follow_each_other_icon : R.drawable.followed_icon);
						holder.followButton.setText(followedMe ? R.string.follow_each : R.string.followed);
					}
				}
				holder.followButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the user from the contact at click time and hands it to the
						// fragment's relationRequest.
						fragment.relationRequest(contact.getUser());
					}
				});
			} else {
				// A plain contact gets an invite button whose icon reflects isSelected on each
				// bind, and a click passes the contact to fragment.updateSelect.
				holder.followButton.setNeedLoading(false);
				holder.followButton.setImageResource(isSelected ? R.drawable.icon_invite_selected : R.drawable.icon_invite_normal);
				holder.followButton.setText(R.string.invite);
				holder.followButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.updateSelect(contact);
					}
				});
			}
		}
	}

	public static View createView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflated with no root, which the InflateParams suppression on the class allows.
		View convertView = inflater.inflate(R.layout.row_contact_pro, null);
		InviteContactsViewHolder holder = new InviteContactsViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
		holder.unreadTip = (ImageView) convertView.findViewById(R.id.unread_tip);
		holder.followButton = (ActionButton) convertView.findViewById(R.id.follow_button);
		holder.separator = (TextView) convertView.findViewById(R.id.separator);
		holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
		// bindView finds the row's views only through this tag.
		convertView.setTag(holder);

		return convertView;
	}
}
