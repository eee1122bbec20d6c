/*
 * Binds one comment row on a feed detail screen: author avatar, a "name：" prefix, text or audio
 * content, reply-to names, time and an at-reply control. createView builds the view and stores a
 * FeedCommentHolder as its tag, which bindView reads back. A comment with an empty type is treated
 * as still loading, so only the name prefix and a progress bar are shown. Typed comments wire
 * clicks to the FeedDetailFragment for profile links, at-replies and audio playback. Audio state
 * is matched against MediaController's current track.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.controller.MediaController;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.model.AudioInfo;
import me.papa.model.CommentInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.CommentAudioPlayButton;
import me.papa.widget.image.CircleImageView;

public class FeedCommentRowAdapter extends BaseRowAdapter {

    /**
     * Returns without touching the view when the comment or its author is missing, so a recycled
     * view keeps what it last showed.
     */
    public static void bindView(final int position, final FeedDetailFragment fragment, View view, final CommentInfo comment) {

        String myId = AuthHelper.getInstance().getUserId();
        if (comment == null || comment.getAuthor() == null) {
            return;
        }
        FeedCommentHolder holder = (FeedCommentHolder) view.getTag();

        final UserInfo user = comment.getAuthor();
        String url = comment.getAuthor().avatarSmall();

        if (!TextUtils.isEmpty(url)) {
            holder.avatar.setUrl(url, false);
        } else {
            holder.avatar.initOriginalDrawable();
        }

        String name = user.getName();
        String userId = user.getId();
        // The buffer starts as the author name plus a full-width colon. Text comments append the
        // body; audio comments show only the prefix.
        StringBuffer sb = new StringBuffer();
        sb.append(name).append("：");

        String type = comment.getType();
        if (TextUtils.isEmpty(type)) {
            holder.content.setText(sb);
            holder.loading.setVisibility(View.VISIBLE);
            holder.audioButton.setVisibility(View.GONE);
            holder.reply.setVisibility(View.GONE);
            holder.atCommentLayout.setVisibility(View.GONE);
        } else {
            holder.loading.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.VISIBLE);

            holder.reply.setVisibility(View.VISIBLE);
            holder.atCommentLayout.setVisibility(View.VISIBLE);

            // The shown time is capped at one second before now. A comment time later than now
            // minus 1000 ms is replaced by that value, so a timestamp 5 s in the future displays
            // as 1 s ago.
            long date = System.currentTimeMillis() - 1000;
            if(comment.getCommentTime() <= date) {
                date = comment.getCommentTime();
            }
            List<UserInfo> userList = comment.getAtList();

            // The reply label is the reply string followed by each at-listed name plus ", ". The
            // substring cut at the last ", " removes the trailing separator, so names A and B end
            // in "A, B".
            if(userList != null && userList.size() != 0) {
                StringBuffer sb2 = new StringBuffer(AppContext.getContext().getResources().getString(R.string.reply));
                for(UserInfo userInfo : userList) {
                    name = userInfo.getName();
                    sb2.append(name).append(", ");
                }

                holder.reply.setText(sb2.substring(0, sb2.lastIndexOf(", ")));
                holder.reply.setVisibility(View.VISIBLE);
            } else {
                holder.reply.setVisibility(View.GONE);
            }

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment != null)
                        fragment.getUserLinkClickListener().onClick(user);
                }
            });

            // An exact id compare hides the arrow on the viewer's own comments, while the layout
            // below stays clickable.
            if (StringUtils.equals(comment.getAuthor().getId(), myId)) {
                holder.atCommentButton.setVisibility(View.GONE);
            } else {
                holder.atCommentButton.setVisibility(View.VISIBLE);
            }

            // A logged-in user starts an at-reply for this position; anyone else is sent to the
            // login screen.
            holder.atCommentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AuthHelper.getInstance().isLogined()) {
                        fragment.onCommentAtClick(position, comment);
                    } else if (fragment != null && fragment.getActivity() != null) {
                        LoginRegisterActivity.showUp(fragment.getActivity());
                    }
                }
            });

            // The arrow shows as selected when the author's id is already in the fragment's at
            // map.
            holder.atCommentButton.setImageResource(fragment.isInAtMap(userId) ? R.drawable.comment_at_arrow_selected : R.drawable.comment_at_arrow_normal);

            // Text comments wrap over several lines. Audio comments are single-line and ellipsized
            // at the end, next to the play button. A type matching neither leaves the content text
            // as last bound.
            if (StringUtils.equalsIgnoreCase(type, CommentInfo.CommentType.CommentTypeTEXT.getValue())) {
                holder.content.setEllipsize(null);
                holder.content.setSingleLine(false);
                holder.audioButton.setVisibility(View.GONE);

                sb.append(comment.getComment());
                holder.content.setText(sb);
            } else if (StringUtils.equalsIgnoreCase(type, CommentInfo.CommentType.CommentTypeAUDIO.getValue())) {
                holder.content.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                holder.content.setSingleLine(true);
                holder.content.setText(sb);
                holder.audioButton.setVisibility(View.VISIBLE);

                final AudioInfo audio = comment.getAudio();
                if (audio != null) {
                    // If this audio is the one playing, the button shows the controller's live
                    // instance. Otherwise the stored audio is reset to STOPPED so a recycled row
                    // does not show a stale playing state.
                    if (MediaController.getInstance().isSameAudioAsPlaying(audio)) {
                        holder.audioButton.update(MediaController.getInstance().getActiveAudio());
                    } else {
                        audio.setPlayState(AudioInfo.STOPPED);
                        holder.audioButton.update(audio);
                    }

                    // The background is picked by length: up to 30 uses the 30 art, 31 to 60 the
                    // 60 art, and anything longer the 90 art. Example: 45 picks audio_m_60.
                    if (audio.getLength() <= 30) {
                        holder.audioButton.setBackgroundResource(R.drawable.audio_m_30);
                    } else if (audio.getLength() <= 60) {
                        holder.audioButton.setBackgroundResource(R.drawable.audio_m_60);
                    } else {
                        holder.audioButton.setBackgroundResource(R.drawable.audio_m_90);
                    }
                    holder.audioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (fragment != null)
                                fragment.getAudioClickListener().onClick(audio, null, false);
                        }
                    });
                }
            }

            // The time is set for every typed comment, including types other than text and audio.
            holder.createTime.setText(Utils.formatTime(date));

        }
    }

    /**
     * Inflates with a null parent, so the root's XML layout params are not applied.
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.row_feed_comment, null);

        FeedCommentHolder holder = new FeedCommentHolder();
        holder.loading = (ProgressBar) view.findViewById(R.id.comment_loading);
        holder.avatar = (CircleImageView) view.findViewById(R.id.feed_comment_row_user_avatar);
        holder.content = (TextView) view.findViewById(R.id.feed_comment_row_comment_content);
        holder.audioButton = (CommentAudioPlayButton) view.findViewById(R.id.audio_play_button);
        holder.atCommentLayout = (LinearLayout) view.findViewById(R.id.at_comment_layout);
        holder.createTime = (TextView) view.findViewById(R.id.create_time);
        holder.reply = (TextView) view.findViewById(R.id.row_comment_reply);
        holder.atCommentButton = (ImageView) view.findViewById(R.id.at_comment_btn);

        view.setTag(holder);
        return view;
    }

    private static class FeedCommentHolder {
        /**
         * 用户头像
         */
        public CircleImageView avatar;
        /**
         * 加载动画
         */
        public ProgressBar loading;
        /**
         * 评论内容
         */
        public TextView content;
        /**
         * 语音评论播放按钮
         */
        public CommentAudioPlayButton audioButton;
        /**
         * At评论按钮
         */
        public LinearLayout atCommentLayout;
        /**
         * Arrow image switched between selected and normal by at-map membership, and hidden on the
         * viewer's own comments.
         */
        public ImageView atCommentButton;
        /**
         * 创建时间
         */
        public TextView createTime;
        /**
         * 回复
         */
        public TextView reply;
    }
}
