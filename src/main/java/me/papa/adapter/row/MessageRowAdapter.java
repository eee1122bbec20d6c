/*
 * Binds one notification row for a message from another user: the sender's avatar and name, a
 * type-specific text or audio player, an optional line naming mentioned users, and a thumbnail.
 * createView inflates the row and stores the view holder as its tag, which bindView reads back.
 * bindView first resets the parts of a recycled row that only some message types change. It then
 * picks a branch by comparing the type string case-insensitively against each MessageType value,
 * and finally chooses the thumbnail source in a fixed priority order. Clicks go to listeners
 * supplied by the fragment: audio playback, the sender's profile and the linked feed item.
 */
package me.papa.adapter.row;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.model.ImageSize;
import me.papa.model.MessageInfo;
import me.papa.model.MessageInfo.MessageType;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.CommentAudioPlayButton;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

@SuppressLint("InflateParams")
public class MessageRowAdapter extends BaseRowAdapter {

	/**
	 * Child views of a message row, looked up once in createView and reused on each bind.
	 */
	private static class MessageViewHolder {
		public CircleImageView avatar;
		public TextView content;
		public TextView replyText;

		public ImageView unreadTip;
		public TextView audioLength;
		public TextView senderName;
		public CommentAudioPlayButton audioPlayButton;
		public PaImageView photo;
	}

	public static void bindView(final BaseListFragment fragment, View convertView, final MessageInfo message, final int position) {
		// Rows without a message or without a sender are left untouched.
		if (message != null && message.getSender() != null) {
			final MessageViewHolder holder = (MessageViewHolder) convertView.getTag();

			// Default visibilities: play button hidden, sender name and content shown. The audio
			// and text-comment branches hide the content line again.
			holder.audioPlayButton.setVisibility(View.GONE);
			holder.senderName.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);

			final UserInfo sender = message.getSender();
			final PostInfo post = message.getPost();
			final AlbumInfo album = message.getAlbum();
			String senderName = sender.getName();
			String senderAvatarUrl = sender.avatarMid();
			String imageUrl = "";
			final String messageType = message.getType();

			// The album's mini image takes precedence over the post's. With neither present, the
			// value stays empty and the photo step below treats it as no image.
			if (album == null) {
				if (post == null)
					imageUrl = "";
				else
					imageUrl = post.getImageMini();
			} else {
				imageUrl = album.getImageMini();
			}

			holder.replyText.setVisibility(View.GONE);

			if (message.isUnread()) {
				holder.unreadTip.setVisibility(View.VISIBLE);
			} else {
				holder.unreadTip.setVisibility(View.GONE);
			}
			// Undoes the single-line, ellipsis and end-icon settings that the audio and hot-tag
			// branches apply, so a reused row does not carry them into another type.
			holder.senderName.setEllipsize(null);
			holder.senderName.setSingleLine(false);
			holder.senderName.setCompoundDrawablePadding(0);
			holder.senderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeAudioComment.getValue())) {
				// The length label comes from the post's audio, or from the message's own audio
				// when there is no post. The play button uses the message's own audio.
				if (post != null)
					holder.audioLength.setText(post.getAudio().getLength() + "\"");
				else
					holder.audioLength.setText(message.getAudio().getLength() + "\"");

				final AudioInfo audio = message.getAudio();
				holder.audioPlayButton.setVisibility(View.VISIBLE);
				holder.senderName.setVisibility(View.VISIBLE);
				// The sender name shares its line with the player, so it is cut to one line that
				// ends in an ellipsis.
				holder.senderName.setEllipsize(TruncateAt.valueOf("END"));
				holder.senderName.setSingleLine(true);
				holder.senderName.setText(sender.getName() + "：");
				holder.content.setVisibility(View.GONE);
				// If this message's audio is the one the controller is playing, the button shows
				// the controller's active audio so its play state matches.
				if (MediaController.getInstance().isSameAudioAsPlaying(audio)) {
					holder.audioPlayButton.update(MediaController.getInstance().getActiveAudio());
				} else {
					// not the playing audio: show it as stopped
					audio.setState(AudioInfo.STOPPED);
					holder.audioPlayButton.update(audio);
				}

				// Picks the background by audio length: 30 or less uses audio_m_30, over 30 up to
				// 60 uses audio_m_60, and anything above uses audio_m_90. A length of 45 picks
				// audio_m_60.
				if (audio.getLength() <= 30) {
					holder.audioPlayButton.setBackgroundResource(R.drawable.audio_m_30);
				} else if (audio.getLength() <= 60) {
					holder.audioPlayButton.setBackgroundResource(R.drawable.audio_m_60);
				} else {
					holder.audioPlayButton.setBackgroundResource(R.drawable.audio_m_90);
				}

				holder.audioPlayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing happens without a fragment; otherwise playback is left to the
						// fragment's audio listener.
						if (fragment != null)
							fragment.getAudioClickListener().onClick(audio, null, false);

					}
				});

				// Mentioned users are joined with ", " and the trailing separator is cut at its
				// last occurrence. For names A and B the builder holds "A, B, ", lastIndexOf gives
				// 4, and the line reads the reply prefix plus "A, B".
				if (!CollectionUtils.isEmpty(message.getAtList())) {
					StringBuilder reply = new StringBuilder();
					for (int i = 0; i < message.getAtList().size(); i++) {
						UserInfo u = message.getAtList().get(i);
						reply.append(u.getName()).append(", ");
					}

					holder.replyText.setVisibility(View.VISIBLE);
					holder.replyText.setText(AppContext.getString(R.string.reply) + reply.substring(0, reply.lastIndexOf(", ")));
				} else {
					holder.replyText.setVisibility(View.GONE);
				}
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeTextComment.getValue())) {
				// Text comments put the name, a colon and the comment together in the sender line
				// and hide the content line.
				holder.senderName.setText(sender.getName() + "：" + message.getComment());
				holder.content.setVisibility(View.GONE);

				if (!CollectionUtils.isEmpty(message.getAtList())) {
					StringBuilder reply = new StringBuilder();
					for (int i = 0; i < message.getAtList().size(); i++) {
						UserInfo u = message.getAtList().get(i);
						reply.append(u.getName() + " ");
					}
				}

				// Builds the same mention line as for audio comments, or hides it when nobody is
				// mentioned.
				if (!CollectionUtils.isEmpty(message.getAtList())) {
					holder.content.setVisibility(View.GONE);
					StringBuilder reply = new StringBuilder();
					for (int i = 0; i < message.getAtList().size(); i++) {
						UserInfo u = message.getAtList().get(i);
						reply.append(u.getName()).append(", ");
					}

					holder.replyText.setVisibility(View.VISIBLE);
					holder.replyText.setText(AppContext.getString(R.string.reply) + reply.substring(0, reply.lastIndexOf(", ")));
				} else {
					holder.replyText.setVisibility(View.GONE);
				}
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeAddToAlbum.getValue())) {
				holder.senderName.setText(senderName);
				// Requires the message to carry an album, since its title is read with no null
				// check.
				holder.content.setText(AppContext.getString(R.string.add_to_album_message, message.getAlbum().getTitle()));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeAlbumFavor.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.album_favor_message));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeLike.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.like_your_photo));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeRecommend.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.message_hot_recommend));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeAt.getValue())) {
				holder.senderName.setText(senderName);

				holder.content.setText(AppContext.getString(R.string.at_you));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeTag.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.message_tag) + message.getTag());
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypeBlockPostOnTag.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.message_block_post_on_tag, message.getTag()));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypePlainText.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(message.getComment());
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypePostHotTagRecommend.getValue())) {

				// Hot-tag recommendations show the name on one line with an editor icon at its
				// end. The resets at the top of bindView undo this for the next message bound to
				// the row.
				holder.senderName.setEllipsize(TruncateAt.valueOf("END"));
				holder.senderName.setSingleLine(true);
				holder.senderName.setCompoundDrawablePadding(ViewUtils.getDimenPx(R.dimen.normal_little_margin));
				holder.senderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_editor_icon, 0);
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.message_tag_recommend, message.getTag()));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.GiftSend.getValue())) {
				holder.senderName.setText(senderName);
				// Requires the message to carry a gift, whose name is read with no null check.
				holder.content.setText(AppContext.getString(R.string.gift_send_msg, message.getGift().getName()));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.GiftReceive.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.gift_receive_msg));
			} else if (StringUtils.equalsIgnoreCase(messageType, MessageType.PhotoDraftCreate.getValue())) {
				holder.senderName.setText(senderName);
				holder.content.setText(AppContext.getString(R.string.message_co_publish));
			}

			// Avatar clicks open the sender's profile through the fragment and log the click. With
			// no fragment, nothing happens.
			holder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fragment != null) {
						fragment.getUserLinkClickListener().onClick(sender);
						AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_avatar");
					}

				}
			});

			// An empty URL resets the avatar.
			if (!TextUtils.isEmpty(senderAvatarUrl)) {
				holder.avatar.setUrl(senderAvatarUrl);
			} else {
				holder.avatar.initOriginalDrawable();
			}

			// Photo priority: a draft-create message uses its draft image at the Image_200 size;
			// otherwise a gift with a large image; otherwise the post or album thumbnail computed
			// above. photoSet records whether any of these applied.
			boolean photoSet = false;
			if (StringUtils.equalsIgnoreCase(messageType, MessageType.PhotoDraftCreate.getValue())) {
				// A draft-create message without draft info gets no photo and does not fall
				// through to the gift or thumbnail cases.
				if (message.getDraftsInfo() != null) {
					holder.photo.setOriginalDrawable(new ColorDrawable(AppContext.getColor(R.color.transparent)));
					holder.photo.setUrl(message.getDraftsInfo().getImage().createImageUrlSize(ImageSize.Image_200));
					// Draft and gift images are made non-clickable. Only the thumbnail case sets a
					// listener, which makes the view clickable again when the row is reused.
					holder.photo.setClickable(false);
					photoSet = true;
				}

			} else if (message.getGift() != null && !TextUtils.isEmpty(message.getGift().getImageLarge())) {
				holder.photo.setOriginalDrawable(new ColorDrawable(AppContext.getColor(R.color.transparent)));
				holder.photo.setUrl(message.getGift().getImageLarge());
				holder.photo.setClickable(false);
				photoSet = true;
			} else if (!TextUtils.isEmpty(imageUrl)) {
				holder.photo.setOriginalDrawable(new ColorDrawable(AppContext.getColor(R.color.dark_gray)));
				holder.photo.setUrl(imageUrl);
				photoSet = true;
				holder.photo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Looks up the stored feed entry for the post and opens it at this row's
						// position.
						FeedInfo feed = FeedStore.getInstance().get(post);
						fragment.getFeedLinkClickListener().onClick(feed, position, 0, false);
					}
				});
			}

			// Plain-text messages, and rows with no photo set above, never show a photo.
			if (StringUtils.equalsIgnoreCase(messageType, MessageType.MessageTypePlainText.getValue()) || !photoSet) {
				holder.photo.setVisibility(View.GONE);
			} else {
				holder.photo.setVisibility(View.VISIBLE);
			}

		}
	}

	public static View createView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflated with no root, which the InflateParams suppression on the class allows.
		View convertView = inflater.inflate(R.layout.row_message, null);
		MessageViewHolder holder = new MessageViewHolder();

		holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
		holder.content = (TextView) convertView.findViewById(R.id.content);
		holder.audioLength = (TextView) convertView.findViewById(R.id.audio_length);
		holder.replyText = (TextView) convertView.findViewById(R.id.row_comment_reply);
		holder.photo = (PaImageView) convertView.findViewById(R.id.photo);
		holder.audioPlayButton = (CommentAudioPlayButton) convertView.findViewById(R.id.audio_play_button);
		holder.unreadTip = (ImageView) convertView.findViewById(R.id.unread_tip);
		holder.senderName = (TextView) convertView.findViewById(R.id.msg_sender);

		// bindView finds the row's views only through this tag.
		convertView.setTag(holder);

		return convertView;
	}
}
