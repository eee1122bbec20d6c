/*
 * Builds and fills list rows that show one timeline post. createView inflates the row layout,
 * caches its child views in a FeedViewHolder stored as the view's tag, and sizes the photo to a
 * square of screen width. bindView reads that tag back, so a view must come from createView before
 * it is bound. bindView copies the post's photo, author, title, channel, audio state, caption and
 * counts into the cached views, and routes each tap to a listener obtained from the
 * BaseListFragment, logging most taps through the analytics logger. Rows are recycled, so most
 * steps set a view's visibility or content in both directions.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.controller.MediaController;
import me.papa.fragment.BaseListFragment;
import me.papa.home.fragment.TimelineFragment;
import me.papa.listener.PhotoPagerListener;
import me.papa.listener.PostUpdateListener;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.TagInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.store.FeedStore;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FootPrintUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.Utils;
import me.papa.widget.CustomLinkMovementMethod;
import me.papa.widget.dialog.LikeDialog;
import me.papa.widget.dialog.MoreDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.ClickableImageView;
import me.papa.widget.player.AudioPlayButton;
import me.papa.widget.text.EllipsizeText;

/**
 * Holds only static helpers and a nested holder type. No row state lives in an instance;
 * everything a bound row needs is either in the FeedViewHolder tag or captured by the click
 * listeners created in bindView.
 */
public class TimelinePostRowAdapter extends BaseRowAdapter {

    public interface BindAdapterSeekBarListener {
        public void bind();
    }

    /**
     * Filled once per inflated view by createView and attached with setTag, so bindView reaches
     * every child through fields instead of repeated findViewById lookups on each bind.
     */
    public static class FeedViewHolder {
        public ViewGroup infoLayout;
        public View top;
        public ClickableImageView feedPhoto;
        public ProgressBar playSeekBar;
        public AudioPlayButton audioPlayButton;
        public CircleImageView userAvatar;
        public TextView title;
        public TextView createTime;
        public TextView userName;
        public TextView channel;
        public ViewGroup operationLayout;
        public EllipsizeText captionContent;
        public ViewGroup favorLayout;
        public ImageView favorIcon;
        public TextView count;
        public ImageView shareIcon;
        public ImageView commentIcon;
        public ImageView albumIcon;
        public ImageView moreIcon;
        public ViewGroup countLayout;
        public TextView playCount;
        public TextView favorCount;
        public TextView commentCount;
    }

    /**
     * Same as the full overload with a null channel, so the more dialog opened from such a row
     * receives a null channel through setChannel.
     */
    public static void bindView(View convertView, Context context, final BaseListFragment fragment,
                                final int position, final FeedInfo feed) {
        bindView(convertView, context, fragment, position, feed, null);
    }

    /**
     * Returns before touching any view when the feed or its post is null, so a recycled row then
     * keeps whatever the previous bind put in it.
     */
    public static void bindView(View convertView, Context context, final BaseListFragment fragment,
                                final int position, final FeedInfo feed, String channel) {

        if (feed == null || feed.getPost() == null) {
            return;
        }

        // The cast requires a view built by createView; any other view has no FeedViewHolder tag
        // and fails here.
        final FeedViewHolder holder = (FeedViewHolder) convertView.getTag();
        final PostInfo post = feed.getPost();
        String caption = post.getCaption();
        String captionEx = post.getCaptionEx();
        String photoUrl = post.getImageLarge();
        List<TagInfo> tagList = post.getTagList();
        String userName = post.getAuthor().getName();
        long time = post.getCreateTime();
        int playCount = post.getPlayedCount();
        int favorCount = post.getLikesCount();
        int commentCount = post.getCommentCount();

        // Whole-row taps and single photo taps both open the post with the last argument false.
        // The comment icon uses the same call with true; all three pass 0 as the third argument.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getFeedLinkClickListener().onClick(feed, position, 0, false);
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_post");
            }
        };

        final View.OnClickListener onCommentLinkClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getFeedLinkClickListener().onClick(feed, position, 0, true);
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_comment");
            }
        };

        convertView.setOnClickListener(onClickListener);
        holder.infoLayout.setVisibility(View.VISIBLE);
        // The pinned marker is shown only for pinned posts and is hidden otherwise, so a recycled
        // row never keeps it by mistake.
        holder.top.setVisibility(post.isPinned() ? View.VISIBLE : View.GONE);
        // With a photo URL, the photo is loaded and given tap handlers. Without one, the drawable
        // is reset and the listener cleared, so the previous post's photo and handlers don't carry
        // over.
        if (!TextUtils.isEmpty(photoUrl)) {
            holder.feedPhoto.setUrl(photoUrl);
            holder.feedPhoto.setPhotoPagerListener(new PhotoPagerListener() {
                @Override
                public void onPhotoSingleClick() {
                    fragment.getFeedLinkClickListener().onClick(feed, position, 0, false);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_post");
                }

                @Override
                public void onPhotoDoubleClick() {
                    // A double tap always shows the like dialog, but it only sends a favor when
                    // the post is not yet favored, so a double tap never undoes a favor. The
                    // listener receives both the feed captured at bind time and the copy FeedStore
                    // currently holds for the same post id.
                    new LikeDialog(fragment.getActivity()).show();
                    if (!post.isFavored()) {
                        FeedInfo newestFeed = FeedStore.getInstance().get(post.getId());
                        fragment.getFavorLinkClickListener().onClick(feed, newestFeed, false);
                        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "dc_like");
                    }
                }
            });
            // 添加脚印
            FootPrintUtil.getInstance().addPostId(holder.feedPhoto, post.getId());
        } else {
            holder.feedPhoto.initOriginalDrawable();
            holder.feedPhoto.setPhotoPagerListener(null);
        }

        // The avatar falls back to its original drawable when there is no small avatar URL,
        // clearing any image left by a recycled row.
        String userPhoto = post.getAuthor().avatarSmall();
        if (!TextUtils.isEmpty(userPhoto)) {
            holder.userAvatar.setUrl(userPhoto);
        } else {
            holder.userAvatar.initOriginalDrawable();
        }
        String title = post.getTitle();
        if (TextUtils.isEmpty(title)) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(title);
            holder.title.setVisibility(View.VISIBLE);
        }
        holder.userName.setText(userName);

        // One listener serves both the name and the avatar. It is the only handler here that
        // checks the fragment for null before using it.
        View.OnClickListener onUserLinkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(post.getAuthor());
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_avatar");
                }
            }
        };
        holder.userName.setOnClickListener(onUserLinkClickListener);
        holder.userAvatar.setOnClickListener(onUserLinkClickListener);
        holder.createTime.setText(Utils.formatTime(time));

        // The label prefers the post's refer and falls back to the first tag. For example, an
        // empty refer with tags [a, b] shows "a"; an empty refer with no tags leaves channelName
        // null.
        String channelName = null;
        if (!TextUtils.isEmpty(post.getRefer())) {
            channelName = post.getRefer();
        } else if (!CollectionUtils.isEmpty(tagList)) {
            channelName = tagList.get(0).getTag();
        }

        if (TextUtils.isEmpty(channelName)) {
            holder.channel.setText("");
        } else {
            // Wraps the chosen name in a new TagInfo, so a tap opens the channel by that name even
            // when it came from refer rather than the tag list. It passes -1 as the position.
            final TagInfo tag = new TagInfo(channelName);
            holder.channel.setText(channelName);
            holder.channel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.getChannelLinkClickListener().onClick(tag, -1);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_refer");
                }
            });
        }

        AudioInfo audioInfo = post.getAudio();
        if (audioInfo != null && audioInfo.available()) {
            MediaController.getInstance().isPlayingPostAndReplace(post);
            holder.audioPlayButton.setVisibility(View.VISIBLE);
            holder.audioPlayButton.update(audioInfo);
            // On tap, the controller is pointed at this row's button before playback is processed.
            // The fragment may substitute the audio via getAudioAndReplace, and that returned
            // object is what both the button and the listener receive. Xiami posts go to their own
            // listener; all others go to the single-audio listener.
            holder.audioPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaController.getInstance().updatePlayButton(holder.audioPlayButton);
                    AudioInfo audioInfo = fragment.getAudioAndReplace(post.getAudio());
                    holder.audioPlayButton.process(audioInfo);
                    if (post.isXiamiAudio()) {
                        fragment.getXiamiSongClickListener().onClick(position, audioInfo, post, true);
                    } else {
                        fragment.getSingleAudioClickListener().onClick(position, audioInfo, post, true);
                    }
                }
            });

            // The bar is first made visible, then each state narrows it. Only PLAYING keeps it
            // shown, tags it with the audio id and hands it to the fragment's seek bar listener.
            // PAUSED restores the controller's progress and duration while hiding it, PREPARE only
            // hides it, and STOPPED hides it and resets progress to 0. Any other state leaves it
            // visible.
            holder.playSeekBar.setVisibility(View.VISIBLE);
            // seek bar follows the audio's playback state
            int state = post.getAudio().getState();
            if (state == AudioInfo.PLAYING) {
                holder.playSeekBar.setVisibility(View.VISIBLE);
                holder.playSeekBar.setTag(post.getAudio().getId());
                fragment.getSeekBarListener().bind(holder.playSeekBar);
            } else if (state == AudioInfo.PAUSED) {
                holder.playSeekBar.setVisibility(View.GONE);
                holder.playSeekBar.setProgress(MediaController.getInstance().getPauseProgress());
                holder.playSeekBar.setMax(MediaController.getInstance().getActiveAudioDuration());
            } else if (state == AudioInfo.PREPARE) {
                holder.playSeekBar.setVisibility(View.GONE);
            } else if (state == AudioInfo.STOPPED) {
                holder.playSeekBar.setVisibility(View.GONE);
                holder.playSeekBar.setProgress(0);
            }
        } else {
            holder.playSeekBar.setVisibility(View.GONE);
            holder.audioPlayButton.setVisibility(View.GONE);
        }

        // The extended caption wins. It goes through CaptionUtil with the post's at-lists, and the
        // custom movement method is set so links inside it respond to taps. The plain caption is
        // used as text only when captionEx is empty, and the view is hidden when both are empty.
        if (!TextUtils.isEmpty(captionEx)) {
            holder.captionContent.setVisibility(View.VISIBLE);
            holder.captionContent.setMovementMethod(CustomLinkMovementMethod.getInstance());
            CaptionUtil captionUtil = new CaptionUtil(fragment.getActivity());
            captionUtil.filterEllipsizeAts(holder.captionContent, caption, captionEx, post.getAtList(), post.getExternalAt());
        } else if (!TextUtils.isEmpty(caption)) {
            holder.captionContent.setVisibility(View.VISIBLE);
            holder.captionContent.setText(caption);
        } else {
            holder.captionContent.setVisibility(View.GONE);
        }
        holder.playCount.setText(AppContext.getString(R.string.timeline_play_count, playCount));
        holder.favorCount.setText(AppContext.getString(R.string.timeline_favor_count, favorCount));
        holder.commentCount.setText(AppContext.getString(R.string.timeline_comment_count, commentCount));

        // measure(0, 0) passes UNSPECIFIED specs, giving the row's natural width with the full
        // numbers. If that exceeds half the screen (for example, more than 540 px on a 1080 px
        // screen), all three counts are rewritten using NumberUtils.formatTenthousand.
        holder.countLayout.measure(0, 0);
        if (holder.countLayout.getMeasuredWidth() > PapaApplication.getScreenWidth() / 2) {
            holder.playCount.setText(AppContext
                    .getString(R.string.timeline_play_count, NumberUtils.formatTenthousand(playCount)));
            holder.favorCount.setText(AppContext
                    .getString(R.string.timeline_favor_count, NumberUtils.formatTenthousand(favorCount)));
            holder.commentCount.setText(AppContext
                    .getString(R.string.timeline_comment_count, NumberUtils.formatTenthousand(commentCount)));
        }

        // The badge caps at two digits: 99 shows "99", and 150 shows "99+". The full count still
        // appears in favorCount above.
        holder.count.setText(favorCount > 99 ? "99+" : String.valueOf(favorCount));
        // The icon and the badge color both follow the favored state, and each branch sets both so
        // a recycled row can't mix states.
        if (post.isFavored()) {
            holder.favorIcon.setImageResource(R.drawable.timeline_favored_icon);
            holder.count.setTextColor(AppContext.getColor(R.color.white));
        } else {
            holder.favorIcon.setImageResource(R.drawable.timeline_favor_icon);
            holder.count.setTextColor(AppContext.getColor(R.color.red));
        }
        // The like event is logged only for an unfavored post, but the tap is always forwarded to
        // the favor listener, together with the bound feed and FeedStore's current copy for the
        // post id.
        holder.favorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != feed && !post.isFavored()) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_like_post");
                }
                FeedInfo newestFeed = FeedStore.getInstance().get(post.getId());
                fragment.getFavorLinkClickListener().onClick(feed, newestFeed, false);
            }
        });

        holder.commentIcon.setOnClickListener(onCommentLinkClickListener);
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getFeedShareClickListener().onClick(feed);
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_share");
            }
        });

        holder.albumIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getAlbumAddLinkListener().onClick(post.getId());
            }
        });

        // The channel parameter is not final, so it is copied into a final local that the
        // anonymous listener below can capture.
        final String refer = channel;
        holder.moreIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MoreDialogBuilder moreDialogBuilder = new MoreDialogBuilder(fragment, feed, null);
                moreDialogBuilder.setChannel(refer);
                // Profile rows mark the dialog as coming from a profile. Both profile and timeline
                // fragments get an update listener that calls their own updateRemovedView, while
                // any other fragment gets no update listener.
                if (fragment instanceof ProfileFragment) {
                    moreDialogBuilder.setFromProfile(true);
                    moreDialogBuilder.setOnUpdateListener(new PostUpdateListener() {

                        @Override
                        public void onPostUpdate() {
                            ((ProfileFragment) fragment).updateRemovedView();
                        }
                    });
                } else if (fragment instanceof TimelineFragment) {
                    moreDialogBuilder.setOnUpdateListener(new PostUpdateListener() {

                        @Override
                        public void onPostUpdate() {
                            ((TimelineFragment) fragment).updateRemovedView();
                        }
                    });
                }
                moreDialogBuilder.create().show();
                AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_more");

            }
        });
    }

    /**
     * The layout is inflated with a null parent, so the root's XML layout params are not applied
     * here. setClickable(false) is overridden later, because bindView's setOnClickListener on the
     * row makes it clickable again.
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View convertView = layoutInflater.inflate(R.layout.row_post_item, null);
        FeedViewHolder holder = new FeedViewHolder();
        convertView.setClickable(false);
        holder.infoLayout = (ViewGroup) convertView.findViewById(R.id.info_layout);
        holder.top = convertView.findViewById(R.id.top);
        holder.feedPhoto = (ClickableImageView) convertView.findViewById(R.id.feed_photo);
        holder.playSeekBar = (ProgressBar) convertView.findViewById(R.id.play_seekbar);
        holder.audioPlayButton = (AudioPlayButton) convertView.findViewById(R.id.post_audio_play_button);
        holder.userAvatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.userName = (TextView) convertView.findViewById(R.id.username);
        holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
        holder.channel = (TextView) convertView.findViewById(R.id.channel);
        holder.operationLayout = (ViewGroup) convertView.findViewById(R.id.operation_layout);
        // 点赞
        holder.favorLayout = (ViewGroup) convertView.findViewById(R.id.favor_layout);
        holder.favorIcon = (ImageView) convertView.findViewById(R.id.favor_icon);
        // 分享
        holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
        // 留言
        holder.commentIcon = (ImageView) convertView.findViewById(R.id.comment_icon);
        // 收藏
        holder.albumIcon = (ImageView) convertView.findViewById(R.id.album_icon);
        // 更多
        holder.moreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
        // 统计
        holder.count = (TextView) convertView.findViewById(R.id.count);
        holder.countLayout = (ViewGroup) convertView.findViewById(R.id.count_layout);
        holder.playCount = (TextView) convertView.findViewById(R.id.play_count);
        holder.favorCount = (TextView) convertView.findViewById(R.id.favor_count);
        holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.captionContent = (EllipsizeText) convertView.findViewById(R.id.feed_caption_content);
        // The photo is forced to a square as wide as the screen, and the seek bar to the same
        // width, before the layout is requested again.
        int screenWidth = PapaApplication.getScreenWidth();
        holder.feedPhoto.getLayoutParams().height = screenWidth;
        holder.feedPhoto.getLayoutParams().width = screenWidth;
        holder.playSeekBar.getLayoutParams().width = screenWidth;
        convertView.requestLayout();
        // Storing the holder as the tag is what bindView relies on; a view without it cannot be
        // bound.
        convertView.setTag(holder);
        return convertView;
    }
}
