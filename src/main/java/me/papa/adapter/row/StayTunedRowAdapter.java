/*
 * Builds and fills feed rows for a post list. createView inflates the row and keeps its child
 * views in a holder tag, and bindView fills that holder from a FeedInfo's post. The row shows the
 * cover, the audio length with caption or author name, the creation time, and the played, like and
 * comment counts. It registers the download icon with the offline icon controller and shows a
 * playing or paused spectrum on the row whose audio the media controller reports as active. The
 * row whose post id matches activePostId gets the pressed background, and clicks forward the feed
 * and position to the fragment's feed link listener.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.controller.OfflineIconController;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.utils.Utils;
import me.papa.widget.CircleProgressView;
import me.papa.widget.PaIconText;
import me.papa.widget.image.PaImageView;
import me.papa.widget.HeaderTextView;

public class StayTunedRowAdapter {

    /**
     * Expects feed and its post to be non-null. A post with an empty caption also needs an author.
     */
    public static void bindView(View convertView, final Context context, final BaseListFragment fragment, final int position, final FeedInfo feed, String activePostId) {
        StayTunedViewHolder holder = (StayTunedViewHolder) convertView.getTag();
        holder.image.setUrl(feed.getPost().getImageMini());
        // Audio counts only when it exists and has a positive length; otherwise the header shows
        // the time string for 0.
        boolean hasAudio = (feed.getPost().getAudio() != null && feed.getPost().getAudio().getLength() > 0);
        String audioLenth = hasAudio ? Utils.getAudioTimeStr(feed.getPost().getAudio()
                .getLength(), false) : Utils.getAudioTimeStr(0, false);
        int audioPlayedCount = feed.getPost().getPlayedCount();
        int audioLikedCount = feed.getPost().getLikesCount();
        int audioCommentCount = feed.getPost().getCommentCount();

        if (hasAudio) {
            holder.downloadIcon.setVisibility(View.VISIBLE);

            // The icon is handed to the controller only when there is audio. Without audio it
            // becomes INVISIBLE rather than GONE, so it keeps its space and the row layout does
            // not shift.
            OfflineIconController.getInstance().add(AppContext.getContext(),
                    1, holder.downloadIcon,
                    holder.downloadIcon, null, feed);
        } else {
            holder.downloadIcon.setVisibility(View.INVISIBLE);
        }

        // The caption takes priority; a null or empty caption falls back to the author's name.
        String body = TextUtils.isEmpty(feed.getPost().getCaption()) ? feed
                .getPost().getAuthor().getName() : feed.getPost()
                .getCaption();
        holder.title.setHeaderAndBodyText(audioLenth, body);

        holder.subtitle1.setText(Utils.formatTime(feed.getPost()
                .getCreateTime()));

        // The played count needs audio and at least one play, while likes and comments below only
        // need a positive count. Zero counts are GONE, so those icons collapse.
        if (hasAudio && audioPlayedCount > 0) {
            holder.subtitle2.setVisibility(View.VISIBLE);
            holder.subtitle2.setText(String.valueOf(audioPlayedCount));
        } else {
            holder.subtitle2.setVisibility(View.GONE);
        }

        if (audioLikedCount > 0) {
            holder.subtitle3.setVisibility(View.VISIBLE);
            holder.subtitle3.setText(String.valueOf(audioLikedCount));
        } else {
            holder.subtitle3.setVisibility(View.GONE);
        }

        if (audioCommentCount > 0) {
            holder.subtitle4.setVisibility(View.VISIBLE);
            holder.subtitle4.setText(String.valueOf(audioCommentCount));
        } else {
            holder.subtitle4.setVisibility(View.GONE);
        }

        AudioInfo activeAudio = MediaController.getInstance().getActiveAudio();
        // The spectrum appears only on the row whose audio id equals the active audio's id. Every
        // other row hides it, including recycled views that showed it before.
        if (activeAudio == null || feed.getPost().getAudio() == null
                || !activeAudio.getId().equals(feed.getPost().getAudio().getId())) {
            holder.playStatus.setVisibility(View.GONE);
        } else {
            // Playing requires both the audio's own state and the controller's isPlaying. A new
            // animation drawable is loaded and started on each such bind, a paused audio shows one
            // static frame, and any other state hides the indicator.
            if (activeAudio.getState() == AudioInfo.PLAYING && MediaController.getInstance().isPlaying()) {
                holder.playStatus.setVisibility(View.VISIBLE);
                AnimationDrawable anim = (AnimationDrawable)AppContext.getDrawable(R.anim.spectrum_anim_small);
                holder.playStatus.setImageDrawable(anim);
                anim.start();
            } else if (activeAudio.getState() == AudioInfo.PAUSED) {
                holder.playStatus.setVisibility(View.VISIBLE);
                holder.playStatus.setImageResource(R.drawable.spectrum_small_1);
            } else {
                holder.playStatus.setVisibility(View.GONE);
            }
        }

        // equalsIgnoreCase returns false for a null activePostId, so no row is highlighted in that
        // case.
        if(feed.getPost().getId().equalsIgnoreCase(activePostId)) {
            convertView.setBackgroundResource(R.drawable.list_item_pressed);
        }else {
            convertView.setBackgroundResource(R.drawable.list_item);
        }

        // The feed and position are captured at bind time, so the listener must be replaced on
        // every bind of a reused view.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getFeedLinkClickListener().onClick(feed, position, 0, false);
            }
        });
    }

    public static View createView(Context context) {
        View convertView = LayoutInflater.from(context).inflate(
                R.layout.row_stay_tuned, null);
        StayTunedViewHolder holder = new StayTunedViewHolder();
        holder.image = (PaImageView) convertView.findViewById(R.id.image);
        holder.title = (HeaderTextView) convertView.findViewById(R.id.title);
        holder.downloadIcon = (CircleProgressView) convertView
                .findViewById(R.id.download_icon);
        holder.subtitle1 = (PaIconText) convertView.findViewById(R.id.subtitle1);
        holder.subtitle2 = (PaIconText) convertView.findViewById(R.id.subtitle2);
        holder.subtitle3 = (PaIconText) convertView.findViewById(R.id.subtitle3);
        holder.subtitle4 = (PaIconText) convertView.findViewById(R.id.subtitle4);
        holder.playStatus = (ImageView) convertView.findViewById(R.id.play_status);

        // On earlier platform versions the title keeps whatever ellipsize setting the layout gives
        // it.
        if (Utils.hasIceCreamSandwich()) {
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
        }

        convertView.setTag(holder);

        return convertView;
    }

    private static class StayTunedViewHolder {
        public PaImageView image;
        public HeaderTextView title;
        public ImageView playStatus;
        public CircleProgressView downloadIcon;
        public PaIconText subtitle1;
        public PaIconText subtitle2;
        public PaIconText subtitle3;
        public PaIconText subtitle4;
    }
}
