/*
 * Inflates row_comment_layout into this layout and fills an avatar, a text line and an audio
 * button from a CommentInfo. bindComment writes the author name followed by a full-width colon. A
 * text comment appends its text and shows it on several lines with the audio button hidden. An
 * audio comment stays a single middle-ellipsized line and shows an audio button whose background
 * depends on the audio length. Tapping the avatar opens the author's profile; tapping the audio
 * button refreshes playback and hands the audio to the fragment's click listener.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.ProfileFragment;
import me.papa.model.AudioInfo;
import me.papa.model.CommentInfo;
import me.papa.model.UserInfo;
import me.papa.service.AudioPlayControler;
import me.papa.service.ClickManager;
import me.papa.utils.StringUtils;

public class RowCommentLayout extends LinearLayout {
    private PaImageView avatarView;
    private TextView contentView;
    private CommentFeedAudioPlayerButton audioButton;

    public RowCommentLayout(Context context) {
        super(context);
        initViews(context);
    }

    public RowCommentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RowCommentLayout(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views to this layout. Lookups can return
        // null, which bindComment checks before each use.
        View v = inflator.inflate(R.layout.row_comment_layout, this);
        avatarView = (PaImageView) v
                .findViewById(R.id.commentAvatarImageView);
        contentView = (TextView) v
                .findViewById(R.id.commentContentTextView);
        audioButton = (CommentFeedAudioPlayerButton) v.findViewById(R.id.commentAudioButton);
    }

    /**
     * Returns without touching any view when either argument is null, so the row keeps whatever it
     * showed before.
     */
    public final void bindComment(final BaseListFragment fragment, final CommentInfo comment) {
        if(comment==null || fragment==null) {
            return;
        }
        final UserInfo author = comment.getAuthor();
        String commentType = comment.getType();
        // Without an author, the name is empty (the text starts with the colon) and setUrl is
        // skipped.
        String avatarURL = "";
        String authorName = "";
        if (null != author) {
            avatarURL = author.avatarMid();
            authorName = author.getName();
        }
        try {

            StringBuffer userNameBuffer = new StringBuffer();
            userNameBuffer.append(authorName).append("：");
            if (avatarView != null && author!=null) {
                avatarView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ProfileFragment.show(ClickManager.getInstance().getCurrentActivity(), author);
                    }
                });
            }

            if (avatarView != null && !TextUtils.isEmpty(avatarURL)) {
                avatarView.setUrl(avatarURL);
            }
            // Types other than text and audio leave only the name prefix in the text.
            if (StringUtils.equals(
                    commentType, CommentInfo.CommentType.CommentTypeTEXT.getValue())) {
                if (null != contentView) {
                    contentView.setEllipsize(null);
                    contentView.setSingleLine(false);
                }
                if (audioButton != null) {
                    audioButton.setVisibility(View.GONE);
                }
                userNameBuffer.append(comment.getComment());
            } else if (StringUtils.equals(commentType,
                    CommentInfo.CommentType.CommentTypeAUDIO.getValue())) {
                final AudioInfo audioInfo = comment.getAudio();
                if (null != contentView) {
                    contentView.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                    contentView.setSingleLine(true);
                }
                if (audioButton != null && audioInfo!=null) {
                    audioButton.setVisibility(View.VISIBLE);
                    // When this audio is the one the controller is playing, the controller's own
                    // AudioInfo is bound so that the button reflects the live playback state.
                    if (AudioPlayControler.fromContext(AppContext.getContext()).isActiveAudioId(audioInfo.getId())) {
                        audioButton.bindAudioInfo(AudioPlayControler.fromContext(AppContext.getContext()).getActiveAudioInfo());
                    } else {
                        audioButton.bindAudioInfo(audioInfo);
                    }
                    // Length picks the background: up to 30 is small, 31 to 60 is middle, anything
                    // longer is large; a length of 45 gives middle.
                    if(audioInfo.getLength()  <= 30){
                        audioButton.setBackgroundResource(R.drawable.btn_comment_story_small);
                    } else if(audioInfo.getLength() <= 60){
                        audioButton.setBackgroundResource(R.drawable.btn_comment_story_middle);
                    } else{
                        audioButton.setBackgroundResource(R.drawable.btn_comment_story_large);
                    }
                    audioButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(fragment!=null){
                                AudioPlayControler.fromContext(AppContext.getContext()).refreshPlayback();
                                fragment.getAudioClickListener().onClick(audioInfo, null, false);
                            }
                        }
                    });
                }

            }

            if (null != contentView) {
                contentView.setText(userNameBuffer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
