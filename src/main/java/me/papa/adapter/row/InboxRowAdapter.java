/*
 * Binds one private message into a row_message view: createView inflates it and stores an
 * InboxRowHolder as its tag, and bindView reads that holder back and fills it from an InboxInfo.
 * Taps go to the InboxFragment: the avatar to its user link listener, the picture to onImageClick,
 * and a long press on the row to onItemLongClick. Each view whose visibility depends on the
 * message is set both ways, so a view bound again for another message keeps nothing of the earlier
 * one.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.papa.R;
import me.papa.fragment.InboxFragment;
import me.papa.model.ImageSize;
import me.papa.model.InboxInfo;
import me.papa.model.UserInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

/**
 * Row of one private message: the sender's avatar and name, the text or the picture, the time
 * when the row starts a new stretch of the talk, and a mark on a message that could not be sent.
 */
public class InboxRowAdapter extends BaseRowAdapter {

    /**
     * View references looked up once in createView, so bindView needs no findViewById.
     */
    private static class InboxRowHolder {
        public CircleImageView avatar;
        public TextView sender;
        public TextView content;
        public View audioButton;
        public TextView audioLength;
        public TextView time;
        public ImageView failedTip;
        public PaImageView photo;
    }

    public static View createView(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, null);
        InboxRowHolder holder = new InboxRowHolder();
        holder.avatar = (CircleImageView) root.findViewById(R.id.user_avatar);
        holder.sender = (TextView) root.findViewById(R.id.msg_sender);
        holder.content = (TextView) root.findViewById(R.id.content);
        holder.audioButton = root.findViewById(R.id.audio_play_button);
        holder.audioLength = (TextView) root.findViewById(R.id.audio_length);
        holder.time = (TextView) root.findViewById(R.id.row_comment_reply);
        holder.failedTip = (ImageView) root.findViewById(R.id.unread_tip);
        holder.photo = (PaImageView) root.findViewById(R.id.photo);
        root.setTag(holder);
        return root;
    }

    /**
     * Times from todayStart on show as "HH:mm", earlier ones with their date. A null message
     * leaves the row as it was.
     */
    public static void bindView(final InboxFragment fragment, Context context, View root, final InboxInfo info,
            final int position, long todayStart) {
        if (info == null) {
            return;
        }
        InboxRowHolder holder = (InboxRowHolder) root.getTag();
        final UserInfo sender = info.getSender();
        // With no sender, the avatar, the name and the avatar tap keep whatever the view held
        // before.
        if (sender != null) {
            if (!TextUtils.isEmpty(sender.avatarSmall())) {
                holder.avatar.setUrl(sender.avatarSmall());
            } else {
                // No small avatar URL: the avatar goes back to its default drawable.
                holder.avatar.initOriginalDrawable();
            }
            holder.sender.setText(sender.getName());
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.getUserLinkClickListener().onClick(sender);
                }
            });
        }
        // The audio controls stay hidden for every message, whatever its type.
        holder.audioButton.setVisibility(View.GONE);
        holder.audioLength.setVisibility(View.GONE);

        if (info.isShowTime()) {
            // getCreateTime is passed to Date, so it and todayStart are in milliseconds; a message
            // sent today at 09:05 shows 09:05, while one from an earlier day also shows month and
            // day before the time.
            String pattern = info.getCreateTime() >= todayStart ? "HH:mm" : "MM-dd HH:mm";
            holder.time.setVisibility(View.VISIBLE);
            // A new SimpleDateFormat is made on each bind, in the device locale.
            holder.time.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(info.getCreateTime())));
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // Only the IMAGE type shows a picture; every other type shows the message text.
        if (StringUtils.equals(info.getType(), InboxInfo.InboxInfoType.IMAGE.getValue())) {
            holder.content.setVisibility(View.GONE);
            holder.photo.setVisibility(View.VISIBLE);
            // A server image, loaded at the 200 size, takes precedence over the local URI of a
            // picture still on the device.
            if (info.getImage() != null) {
                holder.photo.setUrl(info.getImage().createImageUrlSize(ImageSize.Image_200));
            } else if (info.getLocalImageUri() != null) {
                holder.photo.setImageURI(info.getLocalImageUri());
            }
            holder.photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.onImageClick(position, info);
                }
            });
        } else {
            holder.photo.setVisibility(View.GONE);
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(info.getMsg());
        }

        // The failed mark shows only for SendMessageStatus.Failure.
        holder.failedTip.setVisibility(info.getSendMessageStatus() == InboxInfo.SendMessageStatus.Failure ? View.VISIBLE
                : View.GONE);

        root.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // position is the index in the adapter data; the list's header count is added to
                // make it a list position, so index 3 with one header becomes 4.
                return fragment.onItemLongClick(v, info, position + fragment.getListHeaderViewsCount());
            }
        });
    }
}
