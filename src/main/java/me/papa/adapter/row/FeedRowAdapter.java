/*
 * Builds and fills one reusable list row for a feed, either a single post or a pair of "like"
 * entries. createFeedRow inflates the row, inflates both possible middle views (post and like)
 * without attaching them, sizes the image areas from the screen width, and caches every child view
 * in a FeedRowViewHolder stored as the row's tag. bindFeedRow reads that holder back, chooses the
 * middle view by the type of the first feed item, fills it, and forwards clicks to listeners
 * supplied by the BaseListFragment. The post's play panel is shown or hidden through slideIn and
 * slideOut, kept in step with the play state held by AudioPlayControler. createFeedRow must have
 * produced the view before bindFeedRow is called on it, because binding casts the tag to the
 * holder.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.audio.controller.OfflineIconController;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.ShareTranslucentFragment;
import me.papa.holder.FeedRowViewHolder;
import me.papa.model.AudioInfo;
import me.papa.model.CommentInfo;
import me.papa.model.FeedInfo;
import me.papa.model.FeedInfo.FeedType;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.service.AudioPlayControler;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AudioPlayerButton;
import me.papa.widget.ClickablePaImageView;
import me.papa.widget.ClickablePaImageView.OnDoubleClickListener;
import me.papa.widget.LikeButton;
import me.papa.widget.LikeDialog;
import me.papa.widget.image.PaImageView;
import me.papa.widget.RowCommentLayout;

/**
 * FeedRow Viewer
 */
public class FeedRowAdapter {

    /**
     * The row is inflated with no parent, so its root layout attributes are not turned into layout
     * params here. The list's recycling relies on the holder set as the tag at the end, so a
     * returned view can be bound again with different data.
     */
    public static View createFeedRow(ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.main_fragment_post_row, null);
        FeedRowViewHolder holder = new FeedRowViewHolder();

        holder.middleLayout = (FrameLayout) convertView.findViewById(R.id.postRow_layout_middle);
        // Inflated with attachToRoot false: the post view is kept only in the holder and
        // bindFeedRow adds it, or the like view, to middleLayout on each bind.
        holder.postView = inflater.inflate(R.layout.main_fragment_postrow_middle, holder.middleLayout, false);
        holder.offlineIcon = (ImageView)holder.postView.findViewById(R.id.postrow_uploading_icon);
        holder.durationText = (TextView)holder.postView.findViewById(R.id.postrow_uploading_text);
        holder.noRewardTopPadding = (FrameLayout)holder.postView.findViewById(R.id.postRow_layout_middle_container_no_reward_top_padding);
        holder.withRewardTopPadding = (FrameLayout)holder.postView.findViewById(R.id.postRow_layout_middle_container_with_reward_top_padding);
        holder.seekBar = (SeekBar) holder.postView.findViewById(R.id.postRow_middle_progress_audio);
        holder.currentTimeText = (TextView)holder.postView.findViewById(R.id.postRow_middle_progress_currentTime);
        holder.endTimeText = (TextView)holder.postView.findViewById(R.id.postRow_middle_progress_endTime);
        holder.progressLayout = (RelativeLayout) holder.postView.findViewById(R.id.postRow_middle_progress);
        holder.progressContainer = (FrameLayout) holder.postView.findViewById(R.id.postRow_layout_progress);

        // The content width is the screen width minus padding_16 on both sides. For example, a
        // 1080 px screen with 48 px padding gives width 1080 - 96 = 984 px, which is then used as
        // the image height.
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_16);
        final int width = PapaApplication.getScreenWidth() - padding * 2;
        holder.postImage = (ClickablePaImageView)holder.postView.findViewById(R.id.postRow_middle_image);
        ViewGroup.LayoutParams vl = holder.postImage.getLayoutParams();
        vl.height = width;
        holder.postImage.setLayoutParams(vl);

        // The background behind the post image gets the same height as the image, so both fill the
        // same area.
        holder.postImageBackground = (ImageView)holder.postView.findViewById(R.id.postRow_middle_bg);
        ViewGroup.LayoutParams ul = holder.postImageBackground.getLayoutParams();
        ul.height = width;
        holder.postImageBackground.setLayoutParams(ul);

        holder.playPanel = (ViewGroup)holder.postView.findViewById(R.id.postRow_play_layout);
        holder.playButton = (AudioPlayerButton) holder.postView.findViewById(R.id.postRow_middle_play);
        RelativeLayout.LayoutParams playBtnLayoutParams = (RelativeLayout.LayoutParams)holder.playButton.getLayoutParams();
        // Puts the play button's centre on the image's lower edge, offset down by padding_xsmall.
        // For example, width 984, xsmall 8 and button height 96 give 984 + 8 - 48 = 944.
        // bindFeedRow recomputes this margin on every post bind, so this is only the starting
        // value.
        playBtnLayoutParams.topMargin = width + context.getResources().getDimensionPixelSize(R.dimen.padding_xsmall) -  context.getResources().getDimensionPixelSize(R.dimen.play_button_height)/2;
        holder.playButton.requestLayout();
        holder.dateText = (TextView) holder.postView.findViewById(R.id.postRow_middle_datetime);
        holder.avatar = (PaImageView) holder.postView.findViewById(R.id.postRow_middle_avatar);
        holder.verifiedBadge = (ImageView)holder.postView.findViewById(R.id.postRow_middle_image_bedge);
        holder.userNameText = (TextView) holder.postView.findViewById(R.id.postRow_middle_userName);
        holder.playedCountText = (TextView) holder.postView.findViewById(R.id.postRow_middle_listenedTimes);
        holder.likeButton = (LikeButton) holder.postView.findViewById(R.id.postRow_middle_btnLike);

        holder.comment1 = (RowCommentLayout) holder.postView.findViewById(R.id.postRow_comment1);
        holder.comment2 = (RowCommentLayout) holder.postView.findViewById(R.id.postRow_comment2);
        holder.comment3 = (RowCommentLayout) holder.postView.findViewById(R.id.postRow_comment3);
        holder.captionLayout = (RelativeLayout) holder.postView.findViewById(R.id.postRow_layout_caption);
        holder.captionText = (TextView) holder.postView.findViewById(R.id.postRow_middle_caption);
        holder.commentsLayout = (LinearLayout) holder.postView.findViewById(R.id.postRow_layout_comments);
        holder.allCommentsText = (TextView) holder.postView.findViewById(R.id.postRow_comment_all_comment_tv);
        holder.allCommentsLayout = (FrameLayout) holder.postView.findViewById(R.id.postRow_comment_all_comment_layout);
        // The like view is inflated against middleLayout for its layout params but not attached.
        // It shares the holder with the post view so a recycled row can switch between the two
        // types.
        holder.likeView = (ViewGroup)inflater.inflate(R.layout.main_fragment_postrow_like_middle, holder.middleLayout, false);
        holder.likeTopPadding = (FrameLayout )holder.likeView.findViewById(R.id.postRow_layout_middle_container_no_reward_top_padding);
        // Each like array has two slots, one per like cell, indexed by the position of the
        // FeedInfo in the list passed to bindFeedRow.
        holder.likeCells[0] = holder.likeView.findViewById(R.id.postRow_like_church_1);
        holder.likeCells[1] = holder.likeView.findViewById(R.id.postRow_like_church_2);
        holder.likeImages[0] = (PaImageView)holder.likeView.findViewById(R.id.postRow_like_church_image_1);
        holder.likeImages[1] = (PaImageView)holder.likeView.findViewById(R.id.postRow_like_church_image_2);
        holder.likeUserNames[0]  = (TextView)holder.likeView.findViewById(R.id.postRow_like_church_like_text_1);
        holder.likeUserNames[1]  = (TextView)holder.likeView.findViewById(R.id.postRow_like_church_like_text_2);
        holder.likeCountTexts[0] = (TextView)holder.likeView.findViewById(R.id.postRow_like_church_like_user_name_1);
        holder.likeCountTexts[1] = (TextView)holder.likeView.findViewById(R.id.postRow_like_church_like_user_name_2);
        holder.likeTimeTexts[0] = (TextView) holder.likeView.findViewById(R.id.postRow_like_church_time_1);
        holder.likeTimeTexts[1] = (TextView) holder.likeView.findViewById(R.id.postRow_like_church_time_2);
        holder.likePadding = (FrameLayout) holder.likeView.findViewById(R.id.postRow_layout_middle_like_padding);

        // Each like image is a square filling half the screen less padding_16 plus 12 px on both
        // sides. For example, 1080 px with 48 px padding gives 540 - (48 + 12) * 2 = 420 px for
        // width and height.
        final int likeImageAreaWith12dpComponent = PapaApplication.getScreenWidth() / 2 - (padding+12)*2;
        ViewGroup.LayoutParams likeImage1Params = holder.likeImages[0].getLayoutParams();
        likeImage1Params.height = likeImageAreaWith12dpComponent;
        likeImage1Params.width = likeImageAreaWith12dpComponent;
        holder.likeImages[0].setLayoutParams(likeImage1Params);
        ViewGroup.LayoutParams likeImage2Params = holder.likeImages[1].getLayoutParams();
        likeImage2Params.height = likeImageAreaWith12dpComponent;
        likeImage2Params.width = likeImageAreaWith12dpComponent;
        holder.likeImages[1].setLayoutParams(likeImage2Params);

        // bindFeedRow gets every view it needs from this tag and never calls findViewById.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Bind FeedRow
     * 
     */
    public static void bindFeedRow(final int position, final BaseListFragment fragment, final View convertView,
            final List<FeedInfo> infoList) {
        // The content type comes from the first item only, so infoList must be non-empty and its
        // first element non-null. For likes, the list gives one or two entries, one per like cell.
        final FeedRowViewHolder holder = (FeedRowViewHolder) convertView.getTag();
        final String contentType = infoList.get(0).getType();

        // Clears whichever middle view the recycled row showed before. If the type matches neither
        // likes nor post, the middle area stays empty.
        holder.middleLayout.removeAllViews();
        if (StringUtils.equals(contentType, FeedType.FeedTypeLikes.getValue())) {
            holder.middleLayout.addView(holder.likeView);
            final Context context = convertView.getContext();

            // 處理與bind二個like資訊
            for (int i = 0; i < infoList.size(); i++) {
                FeedInfo feedInfo = infoList.get(i);

                // Only the first row in the list shows the top padding. The value does not depend
                // on i, so every pass through the loop sets the same visibility.
                holder.likeTopPadding.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

                // 有資料則近入
                if (feedInfo != null) {
                    // 顯示
                    holder.likeCells[i].setVisibility(View.VISIBLE);

                    // 處理Feed cell被Click事件
                    final FeedInfo info = feedInfo;
                    // The final copy info lets the listener keep this cell's own FeedInfo.
                    // Clicking the cell opens that feed with the row position, while the text
                    // fields below open the author instead.
                    holder.likeCells[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (fragment != null) {
                                fragment.getFeedLinkClickListener().onClick(info, position, 0, false);
                            }
                        }
                    });

                    String userName = feedInfo.getAuthor().getName();
                    boolean isVerified = feedInfo.getAuthor().getVerified();
                    // The badge is in postView, which is not attached in this branch. It is only
                    // set to VISIBLE here, and the post branch sets it both ways on each bind.
                    if(isVerified)
                        holder.verifiedBadge.setVisibility(View.VISIBLE);

                    List<PostInfo> likePostInfos = feedInfo.getLikes();
                    // Post count
                    int likePostInfosSize = 1;
                    if (!CollectionUtils.isEmpty(likePostInfos)) {
                        String likePostImage = likePostInfos.get(0).getImageSmall();
                        if (!TextUtils.isEmpty(likePostImage))
                            holder.likeImages[i].setUrl(likePostImage);

                        likePostInfosSize = likePostInfos.size();
                    }
                    holder.likeUserNames[i].setText(userName);

                    // The format string is filled with the count worked out above, for example 3
                    // for three liked posts.
                    holder.likeCountTexts[i].setText(String.format(
                            context.getString(R.string.main_fragment_like_left_action_text), likePostInfosSize));

                    holder.likeTimeTexts[i].setText(Utils.formatTime(feedInfo.getCreateTime(), context));
                    // One listener serves the count, name and time texts, so a tap on any of the
                    // three opens the author's profile through the fragment.
                    View.OnClickListener listener = new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            if (fragment != null) {
                                fragment.getUserLinkClickListener().onClick(info.getAuthor());
                            }

                        }
                    };
                    holder.likeCountTexts[i].setOnClickListener(listener);
                    holder.likeUserNames[i].setOnClickListener(listener);

                    holder.likeTimeTexts[i].setOnClickListener(listener);
                }
            }

            // 只有1個時不Show second like
            if (infoList.size() == 1) {
                // With one item the second cell and the padding between the cells are hidden. With
                // two items the padding is shown, and the second cell was made visible in the loop
                // when its entry was non-null.
                holder.likePadding.setVisibility(View.GONE);
                holder.likeCells[1].setVisibility(View.GONE);
            } else
                holder.likePadding.setVisibility(View.VISIBLE);
        }

        else if (StringUtils.equals(contentType, FeedType.FeedTypePost.getValue())) {
            holder.middleLayout.removeAllViews();
            holder.middleLayout.addView(holder.postView);
            final Context context = convertView.getContext();

            final FeedInfo feedInfo = infoList.get(0);
            if (feedInfo != null) {
                // The same width as in createFeedRow, recomputed here because the play panel and
                // button margins are derived from it on each bind.
                final int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_16);
                final int width = PapaApplication.getScreenWidth() - padding * 2;
                final int playIconHeightHalf = context.getResources().getDimensionPixelSize(R.dimen.play_button_height) / 2;
                int playButtonTopMargin = ViewUtils.getDimensionPixelSize(context, R.dimen.padding_xsmall);
                // The first row uses the reward top padding and the larger padding_small as the
                // base offset below the image. Other rows use the plain padding and
                // padding_xsmall.
                if(position == 0){
                    holder.noRewardTopPadding.setVisibility(View.GONE);
                    holder.withRewardTopPadding.setVisibility(View.VISIBLE);
                    playButtonTopMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
                }else{
                    holder.noRewardTopPadding.setVisibility(View.VISIBLE);
                    holder.withRewardTopPadding.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams playPanelLayoutParams = (RelativeLayout.LayoutParams)holder.playPanel.getLayoutParams();
                // The play panel starts at the image's lower edge plus the base offset, pulled up
                // by play_panel_margin so that it sits under the play button.
                playPanelLayoutParams.topMargin = width + playButtonTopMargin - ViewUtils.getDimensionPixelSize(context, R.dimen.play_panel_margin);
                holder.playPanel.requestLayout();

                RelativeLayout.LayoutParams playBtnLayoutParams = (RelativeLayout.LayoutParams)holder.playButton.getLayoutParams();
                // The play button is centred on the same line as in createFeedRow, but with this
                // row's base offset. For example, 984 + 16 - 48 = 952 on the first row when
                // padding_small is 16.
                playBtnLayoutParams.topMargin = playButtonTopMargin + width - playIconHeightHalf;
                holder.playButton.requestLayout();

                // The post and its author are read without null checks, so a post-type FeedInfo
                // must carry both.
                final PostInfo post = feedInfo.getPost();
                final String caption = feedInfo.getPost().getCaption();
                final String postImage = post.getImageLarge();
                long postPostedTime = post.getCreateTime();
                final UserInfo author = post.getAuthor();
                final String author_name = author.getName();
                final String author_avatare = post.getAuthor().avatarMid();
                final boolean isAuthorVerified = author.getVerified();
                // Set both ways because the holder is reused, so a row that showed a verified
                // author does not keep the badge.
                holder.verifiedBadge.setVisibility(isAuthorVerified?View.VISIBLE:View.GONE);
                // 處理Feed畫面被Click事件
                holder.postView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fragment != null) {
                            fragment.getFeedLinkClickListener().onClick(feedInfo, position, 0, false);
                        }
                    }
                });

                // Display Post image
                if (!TextUtils.isEmpty(postImage)) {
                    holder.postImage.setUrl(postImage);
                    holder.postImage.setClickable(true);
                    holder.postImage.setOnDoubleClickListener(new OnDoubleClickListener() {
                        @Override
                        public void onDoubleClick() {
                            new LikeDialog(context).show();

                            // 若還沒like就點doubleClick就like
                            if (!post.isFavored()) {
                                fragment.getFavorLinkClickListener().onClick(feedInfo, null, false);
                            }
                        }

                        @Override
                        public void onSingleTapConfirmed() {
                            if (fragment != null) {
                                fragment.getFeedLinkClickListener().onClick(feedInfo, position, 0, false);
                            }
                        }
                    });
                } else {
                    // Without an image the drawable is reset and the handlers removed, so a
                    // recycled row does not keep the previous post's picture or double-tap action.
                    holder.postImage.initOriginalDrawable();
                    holder.postImage.setClickable(false);
                    holder.postImage.setOnDoubleClickListener(null);
                }
                // Author avatar
                holder.avatar.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        if (fragment != null) {
                            fragment.getUserLinkClickListener().onClick(author);
                        }
                    }});

                // Falls back to the original drawable when there is no avatar URL, so a recycled
                // row does not show the previous author's face.
                if (!TextUtils.isEmpty(author_avatare))
                    holder.avatar.setUrl(author_avatare);
                else
                    holder.avatar.initOriginalDrawable();

                // Author name
                holder.userNameText.setText(author_name);

                // 讚
                holder.likeButton.setVisibility(View.VISIBLE);
                // The like count is shown as plain text, and the button style follows this post's
                // favored flag. The tap goes to the same favor listener used by the double tap.
                holder.likeButton.setText(post.getLikesCount() + "");
                holder.likeButton.setLikeButtonStyle(post.isFavored());
                holder.likeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (fragment != null) {
                            fragment.getFavorLinkClickListener().onClick(feedInfo, null, false);
                        }
                    }
                });

                final AudioInfo audio = post.getAudio();
                // The audio controls are shown only for audio with a positive length. Otherwise
                // the else branch hides them and frees the offline icon slot.
                if (audio != null && audio.getLength() > 0) {
                	holder.durationText.setVisibility(View.VISIBLE);
                	holder.offlineIcon.setVisibility(View.VISIBLE);
                	holder.playedCountText.setVisibility(View.VISIBLE);
                	holder.playButton.setVisibility(View.VISIBLE);
                	holder.durationText.setText(Utils.formatLength(audio.getLength()));
                	// Only the post whose audio the controller treats as current takes its play
                	// state and panel flag from the controller's current play info. If that info
                	// is missing, the audio falls back to stopped with the panel hidden.
                	if(AudioPlayControler.fromContext(context).isCurrentAudio(audio)){
                		if(AudioPlayControler.fromContext(context).getCurrPlayInfo()!=null && AudioPlayControler.fromContext(context).getCurrPlayInfo().getAudioInfo()!=null){
                			audio.setPlayState(AudioPlayControler.fromContext(context).getCurrPlayInfo().getAudioInfo().getPlayState());
                			audio.setPanelVisible(AudioPlayControler.fromContext(context).getCurrPlayInfo().getAudioInfo().isPanelVisible());
                		} else {
                			audio.setPlayState(AudioInfo.STOPPED);
                			audio.setPanelVisible(false);
                		}
                		// States 1 and 2 are handled alike. The panel is shown without animation,
                		// because the listener is null, and marked visible.
                		if (audio.getPlayState()==AudioInfo.PLAYING||audio.getPlayState()==AudioInfo.PREPARE) {
                		    // Binds the shared seek bar listener to this row's bar, so progress
                		    // updates reach whichever recycled view now shows the active audio.
                		    fragment.getSeekBarListener().bind(holder.seekBar);
                		    slideIn(holder.playPanel, null);
                		    audio.setPanelVisible(true);
                        } else if (audio.getPlayState()==AudioInfo.PAUSED) {
                        	fragment.getSeekBarListener().bind(holder.seekBar);
                        	// A paused post restores its bar from the controller. The left label
                        	// shows elapsed time and the right label shows time remaining; for
                        	// example, max 60000 and progress 15000 give a remaining value of
                        	// 45000 before progressToTime converts it.
                        	holder.seekBar.setMax(AudioPlayControler.fromContext(context).getActivePostMaxLength());
                            holder.seekBar.setProgress(AudioPlayControler.fromContext(context).getPausePostProgress());
                            holder.currentTimeText.setText(Utils.getAudioTimeStr(Utils.progressToTime(holder.seekBar.getProgress()), false));
                            holder.endTimeText.setText(Utils.getAudioTimeStr(Utils.progressToTime(holder.seekBar.getMax()-holder.seekBar.getProgress()), false));
                            slideIn(holder.playPanel, null);
                            audio.setPanelVisible(true);
                        }else if(audio.getPlayState()==AudioInfo.STOPPED){
                        	audio.setPanelVisible(false);
                        	// A stopped post animates its panel out only when the panel is still
                        	// visible and the controller's active audio is a post. When the
                        	// animation ends the panel is hidden, its animation is cleared and the
                        	// bar is set to full length.
                        	if(AudioPlayControler.fromContext(AppContext.getContext()).getActiveAudioInfo().isPost()&& holder.playPanel.getVisibility()==View.VISIBLE){
                        		Animation.AnimationListener panelSlideOutAnimation = new Animation.AnimationListener() {

        						@Override
        						public void onAnimationStart(Animation arg0) {
        						}

        						@Override
        						public void onAnimationRepeat(Animation arg0) {
        						}

        						@Override
        						public void onAnimationEnd(Animation arg0) {
        							holder.playPanel.setVisibility(View.GONE);
        							holder.playPanel.clearAnimation();
        							holder.seekBar.setProgress(AudioPlayControler.fromContext(context).getActivePostMaxLength());
        						}};
                        		slideOut(holder.playPanel, panelSlideOutAnimation);
                        	}
                        }
                	}else{
                		// A post that is not the current audio has its panel hidden at once and is
                		// marked stopped, so a recycled row never shows another post's playing
                		// panel.
                		slideOut(holder.playPanel, null);
                		audio.setPanelVisible(false);
                		audio.setPlayState(AudioInfo.STOPPED);
                	}
                	// Bound after the play state above has settled, so the button reflects this
                	// bind's state.
                	holder.playButton.bind(audio);
                	// If the panel is already visible, the tap goes straight to the audio listener
                	// with false. Otherwise the bar and labels are reset to 0 and the full length,
                	// the panel is marked visible, the button shows loading, and the listener is
                	// called with true only after the 300 ms slide-in ends.
                	holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        	
							if (fragment != null) {
								if (audio.isPanelVisible()) {
									fragment.getAudioClickListener()
											.onClick(audio, post, false);
								} else {
									holder.seekBar.setMax(AudioPlayControler.fromContext(context).getActivePostMaxLength());
		                            holder.seekBar.setProgress(0);
		                            holder.currentTimeText.setText(Utils.getAudioTimeStr(0L, false));
		                            holder.endTimeText.setText(Utils.getAudioTimeStr(audio.getLength(), false));
		                            
									Animation.AnimationListener anim = new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(Animation arg0) {
										}

										@Override
										public void onAnimationRepeat(Animation arg0) {
										}

										@Override
										public void onAnimationEnd(Animation arg0) {
											holder.playPanel.clearAnimation();
											fragment.getAudioClickListener()
													.onClick(audio, post, true);
										}
									};
									audio.setPanelVisible(true);
									holder.playButton.showLoading();
									slideIn(holder.playPanel, anim);
								}
								// On every tap, whichever path was taken, a post-type FeedInfo is
								// built from the post and saved to FeedStore. This happens at tap
								// time, before any slide-in animation finishes.
								FeedInfo feedExtra = new FeedInfo();
								feedExtra.setType(FeedType.FeedTypePost.getValue());
								feedExtra.setAuthor(post.getAuthor());
								feedExtra.setCreateTime(post.getCreateTime());
								feedExtra.setId(post.getId());
								feedExtra.setPost(post);
								FeedStore.getInstance(AppContext.getContext())
										.saveFeed(feedExtra);
							}
                        }
                    });
                    // The played count is formatted into the reward string, and the offline icon
                    // is bound per feed while audio is present.
                    holder.playedCountText.setText(String.format(context.getString(R.string.main_fragment_reward_text),
                            post.getPlayedCount()));
                    OfflineIconController.getInstance().bindIcon(context, holder.offlineIcon, feedInfo);
                }else{
                	// Without playable audio the offline icon slot for this post is removed and
                	// all audio controls are hidden. The panel flag is cleared only when an
                	// AudioInfo exists.
                	OfflineIconController.getInstance().removeSlot(post);
					holder.durationText.setVisibility(View.GONE);
					holder.offlineIcon.setVisibility(View.GONE);
					holder.playedCountText.setVisibility(View.GONE);
					holder.playButton.setVisibility(View.GONE);
					slideOut(holder.playPanel, null);
					if (audio != null)
						audio.setPanelVisible(false);
                }
                holder.dateText.setText(Utils.formatTime(postPostedTime, context));

                List<CommentInfo> comments = post.getComments();
                int commentCount = post.getCommentCount();

                // The caption block is hidden when the caption is empty, so recycled rows do not
                // keep old text.
                if (!TextUtils.isEmpty(caption)) {
                    holder.captionText.setText(caption);
                    holder.captionLayout.setVisibility(View.VISIBLE);
                } else
                    holder.captionLayout.setVisibility(View.GONE);

                holder.commentsLayout.setVisibility(View.VISIBLE);
                // At most three comments are shown. A list longer than three shows its first
                // three, and an empty or null list hides all three comment views.
                if (!CollectionUtils.isEmpty(comments)) {
                    if (comments.size() == 1) {
                        holder.comment1.bindComment(fragment, comments.get(0));
                        holder.comment1.setVisibility(View.VISIBLE);
                        holder.comment2.setVisibility(View.GONE);
                        holder.comment3.setVisibility(View.GONE);
                    } else if (comments.size() == 2) {
                        holder.comment1.bindComment(fragment, comments.get(0));
                        holder.comment2.bindComment(fragment, comments.get(1));
                        holder.comment1.setVisibility(View.VISIBLE);
                        holder.comment2.setVisibility(View.VISIBLE);
                        holder.comment3.setVisibility(View.GONE);
                    } else if (comments.size() == 3) {
                        holder.comment1.bindComment(fragment, comments.get(0));
                        holder.comment2.bindComment(fragment, comments.get(1));
                        holder.comment3.bindComment(fragment, comments.get(2));
                        holder.comment1.setVisibility(View.VISIBLE);
                        holder.comment2.setVisibility(View.VISIBLE);
                        holder.comment3.setVisibility(View.VISIBLE);
                    } else if (comments.size() > 3) {
                        holder.comment1.bindComment(fragment, comments.get(0));
                        holder.comment2.bindComment(fragment, comments.get(1));
                        holder.comment3.bindComment(fragment, comments.get(2));
                        holder.comment1.setVisibility(View.VISIBLE);
                        holder.comment2.setVisibility(View.VISIBLE);
                        holder.comment3.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.comment1.setVisibility(View.GONE);
                    holder.comment2.setVisibility(View.GONE);
                    holder.comment3.setVisibility(View.GONE);
                }

                // One of three strings is chosen by the post's comment count: zero, one to three,
                // or more than three. For example, 5 uses the "more than 3" text, and a negative
                // count would also fall to that last branch.
                if (commentCount == 0) {
                    holder.allCommentsText.setText(String.format(context.getString(R.string.main_fragment_left_all_comment_tv_zero),
                            post.getCommentCount()));
                } else if (commentCount > 0 && commentCount <= 3) {
                    holder.allCommentsText.setText(String.format(context.getString(R.string.main_fragment_left_all_comment_tv_less3),
                            post.getCommentCount()));
                } else {
                    holder.allCommentsText.setText(String.format(context.getString(R.string.main_fragment_left_all_comment_tv_more3),
                            post.getCommentCount()));
                }

                // The feed is saved to the store first, and the id the store returns for it is
                // passed in the bundle when ShareTranslucentFragment opens in a new translucent
                // activity.
                holder.allCommentsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedStore.getInstance(context).saveFeed(feedInfo);

                        Bundle mBundle = new Bundle();
                        mBundle.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID",
                                FeedStore.getInstance(context).getFeedId(feedInfo));

                        FragmentUtils.navigateToInNewTranslucentActivity(context, new ShareTranslucentFragment(), mBundle);
                    }
                });
            }
        }
    }
    
	/**
	 * With a null listener, does nothing if the view is already VISIBLE. With a listener the slide
	 * always runs, so a caller that waits on onAnimationEnd, like the play click at 386, gets its
	 * callback. A null listener only makes the view visible, with no animation.
	 */
	static void slideIn(View v, Animation.AnimationListener l) {
		if (v.getVisibility() == View.VISIBLE && l == null)
			return;
		else {
			v.setVisibility(View.VISIBLE);
			if (l == null)
				return;

			// Starts one full own height below the resting spot and moves up to it. With fillAfter
			// set, the view stays at the end position after the 300 ms run.
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(300);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setFillAfter(true);
			animation.setAnimationListener(l);
			v.startAnimation(animation);
		}
	}

	/**
	 * With a null listener the view is hidden at once and no animation runs. With a listener the
	 * view slides down by its own height but is never set GONE here, so the listener's
	 * onAnimationEnd must hide it, as the stopped-audio case does. The visibility is not checked
	 * before animating.
	 */
	private static void slideOut(View v,Animation.AnimationListener l){
		if(l == null){
			v.setVisibility(View.GONE);
			return;
		}
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(300);
		// fillAfter keeps the view at its lowered position until the caller hides it and clears
		// the animation.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(l);
		v.startAnimation(animation);
	}

}
