/*
 * Holds view references for one feed list row, so binding code can reach child views without
 * searching for them again. It has no logic; whoever inflates the row fills the fields, and
 * binding code reads them. Per-cell views sit in arrays sized by NUM_IMAGES_PER_ROW, one set for
 * post cells and one for like cells.
 */
package me.papa.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import me.papa.widget.AudioPlayerButton;
import me.papa.widget.ClickablePaImageView;
import me.papa.widget.LikeButton;
import me.papa.widget.RowCommentLayout;
import me.papa.widget.image.PaImageView;

public class FeedRowViewHolder {
    /**
     * Sets the length of every per-cell array here, so valid indexes are 0 and 1; the row layout
     * must supply that many cells.
     */
    public static final int NUM_IMAGES_PER_ROW = 2;
    public static final int DISCOVER_IMAGES_PER_ROW = 3;
    /**
     * These arrays are allocated with the holder but their elements stay null until assigned; one
     * index addresses the matching view in each array.
     */
    public View [] views = new View[NUM_IMAGES_PER_ROW];
    public PaImageView [] imageViews = new PaImageView[NUM_IMAGES_PER_ROW];
    public TextView [] titleViews = new TextView[NUM_IMAGES_PER_ROW];
    public TextView [] subtitleViews = new TextView[NUM_IMAGES_PER_ROW];
    public TextView[] countViews = new TextView[NUM_IMAGES_PER_ROW];

    /**
     * Views of the feed row: the middle layout holds either postView or likeView.
     */
    public FrameLayout middleLayout;
    public View postView;
    public ImageView offlineIcon;
    public TextView durationText;
    public FrameLayout noRewardTopPadding;
    public FrameLayout withRewardTopPadding;
    /**
     * Seek bar, time labels and their containers make up the playback progress section of a post.
     */
    public SeekBar seekBar;
    public TextView currentTimeText;
    public TextView endTimeText;
    public RelativeLayout progressLayout;
    public FrameLayout progressContainer;
    public ClickablePaImageView postImage;
    public ImageView postImageBackground;
    public ViewGroup playPanel;
    public AudioPlayerButton playButton;
    public TextView dateText;
    public PaImageView avatar;
    public ImageView verifiedBadge;
    public TextView userNameText;
    public TextView playedCountText;
    public LikeButton likeButton;
    /**
     * Exactly three comment slots are kept; a row cannot show more inline comments without adding
     * fields.
     */
    public RowCommentLayout comment1;
    public RowCommentLayout comment2;
    public RowCommentLayout comment3;
    public RelativeLayout captionLayout;
    public TextView captionText;
    public LinearLayout commentsLayout;
    public TextView allCommentsText;
    public FrameLayout allCommentsLayout;
    public ViewGroup likeView;
    public FrameLayout likeTopPadding;
    /**
     * Like-cell arrays follow the same sizing and index pairing as the post-cell arrays above.
     */
    public View[] likeCells = new View[NUM_IMAGES_PER_ROW];
    public PaImageView[] likeImages = new PaImageView[NUM_IMAGES_PER_ROW];
    public TextView[] likeUserNames = new TextView[NUM_IMAGES_PER_ROW];
    public TextView[] likeCountTexts = new TextView[NUM_IMAGES_PER_ROW];
    public TextView[] likeTimeTexts = new TextView[NUM_IMAGES_PER_ROW];
    public FrameLayout likePadding;
}
