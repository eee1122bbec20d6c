/*
 * Inflates the comment row once and caches its views in a holder set as the tag; bindView casts it
 * back, so it needs a view from createView. A bind sets the avatar and its user click first. A
 * comment with no type then gets the sending state and the bind stops. Otherwise it fills the
 * reply line and the @ arrow, sets the @ click and shows either an audio button or the full text.
 * The @ click calls the fragment's toggleAtComment with the row position when signed in, else
 * opens login.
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
import me.papa.fragment.FeedDetailFragment;
import me.papa.model.AudioInfo;
import me.papa.model.CommentInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.CommentAudioPlayButton;
import me.papa.widget.image.CircleImageView;

/**
 * Row for one comment in the comment list: author, text or audio, the users it replies to, time,
 * and the arrow that marks the author for an @-reply.
 */
public class CommentRowAdapter extends BaseRowAdapter {

    private static class CommentRowHolder {
        public CircleImageView avatar;
        public ProgressBar loading;
        public TextView content;
        public CommentAudioPlayButton audioButton;
        public LinearLayout atCommentLayout;
        public ImageView atCommentButton;
        public TextView createTime;
        public TextView reply;
    }

    public static View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_feed_comment, null);
        CommentRowHolder holder = new CommentRowHolder();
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

    /**
     * A comment without author leaves the row as it was. A comment without type is still being
     * sent and shows the author's name and a spinner.
     */
    public static void bindView(final int position, final FeedDetailFragment fragment, View view, final CommentInfo comment) {
        if (comment == null || comment.getAuthor() == null) {
            return;
        }
        CommentRowHolder holder = (CommentRowHolder) view.getTag();
        final UserInfo user = comment.getAuthor();
        if (!TextUtils.isEmpty(user.avatarSmall())) {
            holder.avatar.setUrl(user.avatarSmall());
        } else {
            holder.avatar.initOriginalDrawable();
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getUserLinkClickListener().onClick(user);
            }
        });

        // Author name plus a full-width colon; text comments append their text to this same
        // builder.
        StringBuilder sb = new StringBuilder(user.getName()).append("：");
        String type = comment.getType();
        // Sending state: spinner shown, and audio, reply line and @ area hidden; the bind ends
        // here.
        if (TextUtils.isEmpty(type)) {
            holder.content.setText(sb);
            holder.loading.setVisibility(View.VISIBLE);
            holder.audioButton.setVisibility(View.GONE);
            holder.reply.setVisibility(View.GONE);
            holder.atCommentLayout.setVisibility(View.GONE);
            return;
        }
        holder.loading.setVisibility(View.GONE);
        // Shown again because the sending state may have hidden it on a recycled view.
        holder.atCommentLayout.setVisibility(View.VISIBLE);

        List<UserInfo> atList = comment.getAtList();
        if (atList != null && !atList.isEmpty()) {
            // For atList [A, B] this builds the reply string followed by "A, B".
            StringBuilder reply = new StringBuilder(AppContext.getContext().getString(R.string.reply));
            for (int i = 0; i < atList.size(); i++) {
                if (i > 0) {
                    reply.append(", ");
                }
                reply.append(atList.get(i).getName());
            }
            holder.reply.setVisibility(View.VISIBLE);
            holder.reply.setText(reply);
        } else {
            holder.reply.setVisibility(View.GONE);
        }

        // No arrow on the user's own comments.
        if (StringUtils.equals(user.getId(), AuthHelper.getInstance().getUserId())) {
            holder.atCommentButton.setVisibility(View.GONE);
        } else {
            holder.atCommentButton.setVisibility(View.VISIBLE);
            // The selected arrow shows while isAtOrNot() is true for this comment.
            holder.atCommentButton.setImageResource(comment.isAtOrNot() ? R.drawable.comment_at_arrow_selected
                    : R.drawable.comment_at_arrow_normal);
        }
        // Sign-in is checked when tapped, not when bound.
        holder.atCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AuthHelper.getInstance().isLogined()) {
                    fragment.toggleAtComment(position, comment);
                } else if (fragment.getActivity() != null) {
                    LoginRegisterActivity.showUp(fragment.getActivity());
                }
            }
        });

        // Matched ignoring case; any other non-empty type is drawn as text.
        if (StringUtils.equalsIgnoreCase(type, CommentInfo.CommentType.CommentTypeAUDIO.getValue())) {
            // Audio rows clip the name to one ellipsized line; text rows reset this below, since a
            // recycled view may carry either setting.
            holder.content.setSingleLine(true);
            holder.content.setEllipsize(TextUtils.TruncateAt.END);
            holder.content.setText(sb);
            final AudioInfo audio = comment.getAudio();
            // Without audio data the play button stays hidden.
            if (audio != null) {
                holder.audioButton.setVisibility(View.VISIBLE);
                holder.audioButton.update(audio);
                holder.audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.getAudioClickListener().onClick(audio, null, false);
                    }
                });
            } else {
                holder.audioButton.setVisibility(View.GONE);
            }
        } else {
            holder.content.setSingleLine(false);
            holder.content.setEllipsize(null);
            holder.audioButton.setVisibility(View.GONE);
            // Text reads as "name：comment".
            holder.content.setText(sb.append(comment.getComment()));
        }
        // The time is only set for comments that have a type.
        holder.createTime.setText(Utils.formatTime(comment.getCommentTime()));
    }
}
