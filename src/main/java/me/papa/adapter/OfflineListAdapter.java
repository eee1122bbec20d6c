/*
 * Adapter behind a horizontally swipeable offline list that shows either downloaded posts or their
 * authors, depending on itemType, with a delete pane on the right of each row. Row views are built
 * in createScrollView and filled in bindScrollView. Post rows record their position by postId and
 * keep their holders in a size-bounded cache, so the download callbacks can find and update a
 * visible row without rebinding the whole list. The callbacks reach this adapter only between
 * onResume and onPause, which register and clear them on OfflineController. Taps on the download
 * icon pause or restart a download, and taps on a row open its detail page or the author's offline
 * list.
 */
package me.papa.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.MediaController;
import me.papa.controller.OfflineController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.enumeration.OfflineState;
import me.papa.fragment.BaseOfflineFragment;
import me.papa.fragment.OfflineUserFragment;
import me.papa.listener.OfflineCallBacks;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.CircleProgressView;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

/**
 * Post rows come from items and author rows from userList; getCount and getItem pick one of the
 * two by itemType.
 */
public class OfflineListAdapter extends BaseHorizontalScrollViewAdapter<AudioOfflineInfo> {
    /**
     * 以帖子的形式显示
     */
    public static final int TYPE_POST = 0;

    /**
     * 以作者的形式显示
     */
    public static final int TYPE_USER = 1;

    private BaseOfflineFragment fragment;
    /**
     * Read by getCount, getItem and getItemViewType, so it applies to all rows at once and the
     * list never mixes post and author rows.
     */
    private int itemType = TYPE_POST;
    private DecimalFormat decimalFormat;
    /** 
     * 最大缓存view的数量
     */
    private int maxCachedViews = 7;
    /**
     * Public counter that this class only resets, in clearItem.
     */
    public int selectedCount = 0;
    /**
     * 日期格式化
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy.MM.dd", Locale.getDefault());
    /**
     * 以postId为键缓存新建的item的postion，便于重用
     */
    private ConcurrentHashMap<String, Integer> positionByPostId = new ConcurrentHashMap<String, Integer>();
    /**
     * 缓存作者数据
     */
    private ArrayList<AudioOfflineInfo> userList = new ArrayList<AudioOfflineInfo>();
    /**
     * 双向链表，控制缓存view的数量，类似生命周期
     */
    private LinkedHashMap<String, PostViewHolder> holderCache = new LinkedHashMap<String, PostViewHolder>() {
        private static final long serialVersionUID = 2751548978862145285L;

        // LinkedHashMap calls this after each put, and returning true drops the entry inserted
        // longest ago once size exceeds maxCachedViews. For example, with the limit 7 the eighth
        // distinct postId pushes out the first. The map keeps insertion order, so cachePostHolder
        // removes and re-puts a key to make it the newest.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PostViewHolder> eldest) {
            return size() > maxCachedViews;
        }
    };
    /**
     * 控制下载状态回调
     */
    private OfflineCallBacks downloadCallBacks = new OfflineCallBacks() {
        // Marks the reported item DONE and tells the fragment its counts changed. Then, if the
        // stored position still holds the same postId, it copies the final sizes onto the list
        // entry. No row is redrawn here; the visible change comes from progress at 100 or from the
        // next bind.
        @Override
        public void done(AudioOfflineInfo currentDownLoadingItem) {
            currentDownLoadingItem.setState(OfflineState.DONE.getValue());
            fragment.adapterCountChange();
            if (positionByPostId
                    .containsKey(currentDownLoadingItem.getPostId())) {
                int position = positionByPostId.get(currentDownLoadingItem
                        .getPostId());
                // The stored position can be stale after the list is cleared or reloaded, so it is
                // range-checked, and the postId compare below catches a different post now sitting
                // at that index.
                if (position >= 0 && position < items.size()) {
                    AudioOfflineInfo audioInfo = items.get(position);
                    if (audioInfo == null) {
                        return;
                    }
                    if (StringUtils.equals(currentDownLoadingItem.getPostId(),
                            audioInfo.getPostId())) {
                        audioInfo.setState(currentDownLoadingItem.getState());
                        audioInfo.setFileSize(currentDownLoadingItem
                                .getFileSize());
                        audioInfo.setDownloadedSize(currentDownLoadingItem
                                .getDownloadedSize());
                        audioInfo.setState(OfflineState.DONE.getValue());
                    }
                }
            }
        }

        @Override
        public void onPreExecute(AudioOfflineInfo downLoadingItem) {
            if (positionByPostId.containsKey(downLoadingItem.getPostId())) {
                int position = positionByPostId.get(downLoadingItem.getPostId());
                if (position >= 0 && position < items.size()) {
                    AudioOfflineInfo audioInfo = items.get(position);
                    if (audioInfo == null) {
                        return;
                    }
                    if (StringUtils.equals(downLoadingItem.getPostId(), audioInfo.getPostId())) {
                        items.get(position).setState(OfflineState.PROGRESSING.getValue());
                    }
                }
            }
            PostViewHolder holder = holderCache.get(downLoadingItem
                    .getPostId());
            if (holder != null) {
                updatePostView(holder, downLoadingItem);
            }
        }

        @Override
        public void progress(AudioOfflineInfo currentDownLoadingItem, int progress, int audioLength) {
            PostViewHolder holder = holderCache
                    .get(currentDownLoadingItem.getPostId());
            if (holder != null
                    && StringUtils.equals(holder.postId,
                            currentDownLoadingItem.getPostId())) {
                // The holder is found by postId, but the list may have reused that view for
                // another post since it was cached. This check keeps download progress from being
                // written into a row that now shows something else.
                // At 100 the row switches from the download figures to the date and audio length,
                // and the progress bar and icon are hidden.
                if (progress==100) {
                    holder.progressBar.setVisibility(View.GONE);
                        holder.hitText.setText(dateFormat
                                .format(currentDownLoadingItem.getTime())
                                + " / "
                                + Utils.getAudioTimeStr((int) currentDownLoadingItem
                                .getAudioInfo().getLength()));
                    holder.downloadIcon.setVisibility(View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(progress);
                    holder.downloadIcon.setMaxProgress(100.0F);
                    // An audioLength of 0 or less selects the shorter status text without a
                    // duration.
                    holder.hitText.setText(getDownloadStatusText(
                                    currentDownLoadingItem, audioLength));
                }
            }
            // Uses the same position lookup and postId check as done, so a stale index is never
            // written to.
            if (positionByPostId.containsKey(currentDownLoadingItem
                    .getPostId())) {
                int position = positionByPostId
                        .get(currentDownLoadingItem.getPostId());
                if (position >= 0 && position < items.size()) {
                    AudioOfflineInfo audioInfo = items.get(position);
                    if (audioInfo == null) {
                        return;
                    }
                    if (StringUtils.equals(currentDownLoadingItem.getPostId(),
                            audioInfo.getPostId())) {
                        audioInfo.setFileSize(currentDownLoadingItem
                                .getFileSize());
                        audioInfo.setDownloadedSize(currentDownLoadingItem
                                .getDownloadedSize());
                        audioInfo.setState(currentDownLoadingItem
                                .getState());
                    }
                }
            }
        }
    };
    /**
     * 帖子下载item点击事件
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            int position = (Integer) v.getTag();
            AudioOfflineInfo downLoadingItem = items.get(position);
            if (downLoadingItem == null) {
                return;
            }
            if (downLoadingItem.getState() < OfflineState.PAUSE.getValue()) {
                OfflineController.getInstance().pause(downLoadingItem);
            } else {
                downLoadingItem.setState(OfflineState.PROGRESSING.getValue());
                MySqlLiteDataBase.getInstance().update(downLoadingItem);
            }
            OfflineController.getInstance().notifyDataChanged();
            notifyDataSetChanged();
        }
    };

    /**
     * Starts with an empty post list; decimalFormat is fixed to exactly two fraction digits.
     */
    public OfflineListAdapter(Context context, BaseOfflineFragment fragment) {
        super();
        this.context = context;
        this.fragment = fragment;
        items = new ArrayList<AudioOfflineInfo>();
        decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
    }

    /**
     * Inflating with a non-null parent attaches the layout to that parent and returns the parent.
     * The holder is therefore tagged on the passed container, and bindUserView reads it back from
     * that same leftLayout.
     */
    private View createUserView(ViewGroup parent) {
        UserViewHolder holder = new UserViewHolder();
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_offline_user, parent);
        holder.avatarImage = (CircleImageView) view
                .findViewById(R.id.offline_user_image);
        holder.nameText = (TextView) view.findViewById(R.id.offline_item_name);
        holder.hitText = (TextView) view.findViewById(R.id.offline_hit_text);
        holder.unreadTip = (TextView) view.findViewById(R.id.unread_tip);
        holder.playStatus = (ImageView) view.findViewById(R.id.play_status);

        view.setTag(holder);
        return view;
    }

    /**
     * The delete layout is added into the right-hand container, and because inflate returns that
     * container, the tag stored for bindDeleteAction is the container itself. The position
     * argument is not read.
     */
    private void createDeleteView(int position, ViewGroup parent) {
        View deleteView = LayoutInflater.from(context).inflate(
                R.layout.slide_listview_right_item_delete, parent);
        deleteView.setBackgroundResource(R.drawable.list_item_pressed);
        parent.setTag(deleteView);
    }

    /**
     * type is the row's view type. For post rows the download is deleted through the controller,
     * the controller is notified only if that item was downloading, and reset() is called. For
     * author rows the fragment is asked to delete by the author id. In both cases the fragment's
     * counts are refreshed. The listener is replaced on each bind because the captured info
     * changes when a row is reused.
     */
    private void bindDeleteAction(int position, final AudioOfflineInfo info,
            ViewGroup rightLayout, final int type) {
        View deleteView = (View) rightLayout.getTag();
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (info != null) {
                    if (type == TYPE_POST) {
                        OfflineController.getInstance().delete(info);
                        if (info.isDownloading()) {
                            OfflineController.getInstance().notifyDataChanged();
                        }
                        reset();
                    } else {
                        fragment.deleteByUser(info.getAuthorId());
                    }
                    fragment.adapterCountChange();
                }
            }
        });
    }

    /**
     * Fills in the avatar, the name and the downloaded-count text. A tap on the row opens that
     * author's offline list, a tap on the avatar opens the profile, and a long press calls
     * setOpenPosition with this row's position. The unread badge and the play indicator are set
     * last.
     */
    private void bindUserView(View leftLayout, final int position,
            final AudioOfflineInfo info) {
        UserViewHolder holder = (UserViewHolder) leftLayout.getTag();
        holder.avatarImage.setUrl(info.getAuthorAvatar());
        holder.nameText.setText(info.getName());
        holder.hitText.setText(AppContext.getString(
                R.string.offline_has_down, info.getOfflineNum()));
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putString(OfflineUserFragment.USERID,
                        info.getAuthorId());
                arguments.putString(OfflineUserFragment.USERNAME,
                        info.getName());
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(),
                        new OfflineUserFragment(), arguments);
            }
        });
        leftLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setOpenPosition(position);
                return true;
            }
        });

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                arguments.putString(
                        "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID",
                        info.getAuthorId());
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(),
                        new ProfileFragment(), arguments);
            }
        });

        // The badge shows the unread count only when it is positive, and it is hidden otherwise so
        // a reused row drops an old count.
        if (info.getUnReadCount() > 0) {
            holder.unreadTip.setText(String.valueOf(info.getUnReadCount()));
            holder.unreadTip.setVisibility(View.VISIBLE);
        } else {
            holder.unreadTip.setVisibility(View.GONE);
        }

        // The play indicator appears only when the post loaded in MediaController is by this
        // author and the database returns more than 0 for that author and audio pair. It is
        // animated while the audio plays, shows a still frame when paused, and is hidden
        // otherwise. In both visible cases it replaces the unread badge set just above.
        PostInfo curPostInfo = MediaController.getInstance()
                .getCurrentPlayPost();
        if (curPostInfo != null && curPostInfo.getAuthor() != null
                && StringUtils.equals(info.getAuthorId(), curPostInfo.getAuthor().getId())) {
            if (curPostInfo.getAudio() != null
                    && MySqlLiteDataBase.getInstance().getContionUserPost(
                            curPostInfo.getAuthor().getId(),
                            curPostInfo.getAudio().getId()) > 0) {
                if (curPostInfo.getAudio().getState() == AudioInfo.PLAYING
                        && MediaController.getInstance().isPlaying()) {
                    holder.playStatus.setVisibility(View.VISIBLE);
                    AnimationDrawable redPlayAnimation = (AnimationDrawable) AppContext
                            .getDrawable(R.anim.spectrum_anim_small_red);
                    holder.playStatus.setImageDrawable(redPlayAnimation);
                    redPlayAnimation.start();
                    holder.unreadTip.setVisibility(View.GONE);
                } else if (curPostInfo.getAudio().getState() == AudioInfo.PAUSED) {
                    holder.playStatus.setVisibility(View.VISIBLE);
                    holder.playStatus
                            .setImageResource(R.drawable.spectrum_small_red_1);
                    holder.unreadTip.setVisibility(View.GONE);
                } else {
                    holder.playStatus.setVisibility(View.GONE);
                }
            } else {
                holder.playStatus.setVisibility(View.GONE);
            }
        } else {
            holder.playStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Records postId to position, takes a live downloaded size from the controller when that size
     * is above 0, sets click handling by missing state, resets the download icon, redraws through
     * updatePostView and finally caches the holder. holder.postId has to be set before
     * cachePostHolder, because it is the cache key.
     */
    private void bindPostView(View convertView, final AudioOfflineInfo info,
            ViewGroup leftLayout, final int position) {
        final PostViewHolder holder = (PostViewHolder) leftLayout.getTag();
        // 以postId为键，缓存齐position，便于重用
        positionByPostId.put(info.getPostId(), position);
        // A value of 0 or less leaves the stored size as it is.
        long currentSize = OfflineController.getInstance().getCurrentDownSize(info);
        if(currentSize>0){
            info.setDownloadedSize(currentSize);
        }
        leftLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setOpenPosition(position);
                return true;
            }
        });
        // For a missing item the tap goes to the fragment instead of opening the detail page.
        if (info.isMissing()) {
            holder.missingText.setVisibility(View.VISIBLE);
            leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onMissingItemClick(info);
                }
            });
        } else {
            holder.missingText.setVisibility(View.GONE);
            leftLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When isOpen() is true the tap only calls resume() and does not navigate.
                    if (isOpen()) {
                        resume();
                    } else {
                        // The post is looked up in FeedStore first and then in the database, and a
                        // database hit is put into FeedStore so later taps find it there.
                        FeedInfo feedInfo = FeedStore.getInstance().get(
                                info.getPostId());
                        if (feedInfo == null) {
                            feedInfo = MySqlLiteDataBase.getInstance()
                                    .getPostInfo(info.getPostId());
                            if (feedInfo != null)
                                FeedStore.getInstance().put(feedInfo);
                        }
                        Bundle arguments = new Bundle();
                        // Playlist arguments are added only when the fragment asks for them.
                        // createPreviewList is skipped if no FeedInfo was found, but the source,
                        // index and id arguments are still passed.
                        if (fragment.isNeedCreatePlayList()) {
                            int fromType = FromType.FROM_OFFLINE.getValue();
                            if (feedInfo != null)
                                fragment.createPreviewList(fromType, position,
                                        feedInfo.getPost());
                            arguments.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM",
                                    FromType.FROM_OFFLINE.getValue());
                            arguments.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX",
                                    position);
                            arguments.putString("me.papa.fragment.ARGUMENT_EXTRA_PID",
                                    fragment.getSimpleName());
                        }
                        arguments.putString(
                                "me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
                                info.getPostId());
                        arguments.putString(
                                "me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
                                FeedType.Post.getValue());
                        FragmentUtils.navigateToPostActivity(context,
                                new FeedDetailFragment(), arguments);
                    }
                }
            });
        }
        holder.postId = info.getPostId();

        // The tag carries the position that itemClickListener reads. The icon's progress and ring
        // are reset here because the view may have been used by another row.
        holder.downloadIcon.setTag(position);
        holder.downloadIcon.setOnClickListener(itemClickListener);
        holder.downloadIcon.setProgress(0);
        holder.downloadIcon.setCircleProgressEnabled(false);
        holder.downloadIcon
                .setBackgroundResource(R.drawable.circle_progress_bg);
        updatePostView(holder, info);
        cachePostHolder(holder);
    }

    /**
     * Removing the key first moves it to the newest end of the insertion-ordered map, so a row
     * that is rebound often is evicted last.
     */
    private void cachePostHolder(PostViewHolder holder) {
        holderCache.remove(holder.postId);
        holderCache.put(holder.postId, holder);
    }

    /**
     * Redraws one post row from info and is called both on bind and from onPreExecute. The state
     * decides the download area. PROGRESSING shows the bar and the status text, DONE shows the
     * file size and hides the icon, and any other state shows the bar only for a partial download.
     */
    private void updatePostView(PostViewHolder holder, AudioOfflineInfo info) {
        holder.nameText.setText(info.getName());

        // With no connection and the image already saved, the local file is shown. Otherwise the
        // remote URL is loaded, with each "640" in it replaced by "290".
        if (!TextUtils.isEmpty(info.getPostImage())) {
            String filePath = FileUtils.getOfflineImagePath(info.getPostImage());
            File file = new File(filePath);
            if (!NetworkUtil.hasConnection() && file.exists()) {
                holder.image.setImageURI(Uri.parse(file.getPath()));
            } else {
                String imageUrl = info.getPostImage()
                        .replaceAll("640", "290");
                holder.image.setUrl(imageUrl);
            }
        }

        String length = Utils.getAudioTimeStr(info.getAudioInfo().getLength());
        String caption = info.getCaption();
        if (TextUtils.isEmpty(caption)) {
            caption = "";
        }
        holder.durationText.setText(length);
        holder.captionText.setText(caption);
        // Length is taken in seconds and progress in milliseconds, and the threshold sits 500 ms
        // before the end, so a 60 s audio gives 59500. A negative value, or one at or past the
        // threshold, shows the full tip unless isRed is true. A value strictly between 0 and the
        // threshold shows the half tip, and exactly 0 shows the full tip.
        long progress = AudioProgressStore.getInstance().getProgress(
                        info.getAudioInfo().getId());
        long finishProgress = info.getAudioInfo().getLength() * 1000L - 500L;
        if (progress < 0 || progress >= finishProgress) {
            if (info.isRed()) {
                holder.unreadTip.setVisibility(View.GONE);
            } else {
                holder.unreadTip.setVisibility(View.VISIBLE);
                holder.unreadTip
                        .setImageResource(R.drawable.tip_small);
            }
        } else {
            if (progress > 0 && progress < finishProgress) {
                holder.unreadTip.setVisibility(View.VISIBLE);
                holder.unreadTip
                        .setImageResource(R.drawable.tip_small_half);
            } else if (progress == 0) {
                holder.unreadTip.setVisibility(View.VISIBLE);
                holder.unreadTip
                        .setImageResource(R.drawable.tip_small);
            }
        }
        // When this row's audio is the active one, playStatus replaces the unread tip. It is
        // animated when the audio is in the PLAYING state and the player reports playing, shows a
        // still frame when paused, and is hidden otherwise.
        AudioInfo activeAudio = MediaController.getInstance().getActiveAudio();
        if (activeAudio != null
                && StringUtils.equals(activeAudio.getId(),
                                info.getAudioInfo().getId())) {
            holder.playStatus.setVisibility(View.VISIBLE);
            holder.unreadTip.setVisibility(View.GONE);
            if (activeAudio.getState() == AudioInfo.PLAYING
                    && MediaController.getInstance().isPlaying()) {
                AnimationDrawable redPlayAnimation = (AnimationDrawable) AppContext
                        .getDrawable(R.anim.spectrum_anim_small_red);
                holder.playStatus.setImageDrawable(redPlayAnimation);
                redPlayAnimation.start();
            } else if (activeAudio.getState() == AudioInfo.PAUSED) {
                holder.playStatus
                        .setImageResource(R.drawable.spectrum_small_red_1);
            } else {
                holder.playStatus.setVisibility(View.GONE);
            }
        } else {
            holder.playStatus.setVisibility(View.GONE);
        }
        if (info.getState() == OfflineState.PROGRESSING.getValue()) {
            holder.downloadIcon.setImageResource(R.drawable.circleprogress_offline);
            holder.downloadIcon.setVisibility(View.VISIBLE);
            // For example, 512000 of 2048000 bytes gives 25. An unknown size of 0 or less leaves
            // the value at 0 and avoids dividing by zero.
            int percent = 0;
            if (info.getFileSize() > 0) {
                percent = (int) (info.getDownloadedSize()
                        / (info.getFileSize() * 1.0f) * 100.0F);
            }
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percent);
            holder.hitText.setText(getDownloadStatusText(info, 0));
        } else if (info.getState() == OfflineState.DONE.getValue()) {
            holder.progressBar.setVisibility(View.GONE);
            holder.hitText.setText(Formatter.formatFileSize(AppContext.getContext(), info.getFileSize()));
            holder.downloadIcon.setVisibility(View.GONE);
        } else {
            int percent = 0;
            if (info.getFileSize() > 0) {
                percent = (int) (info.getDownloadedSize()
                        / (info.getFileSize() * 1.0f) * 100.0F);
            }
            // The bar is hidden at 0 and at 100 percent, so only partly downloaded items show it.
            if (percent > 0 && percent < 100) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(percent);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
            if (info.getState() == OfflineState.READY.getValue()) {
                holder.hitText.setText(R.string.offline_really_to_download);
                holder.downloadIcon.setImageResource(R.drawable.circleprogress_offline);
            } else if (info.getState() == OfflineState.PAUSE.getValue()) {
                holder.downloadIcon.setImageResource(R.drawable.circleprogress_offline_pause);
                holder.hitText.setText(R.string.offline_pausing);
            } else {
                holder.hitText.setText(Formatter.formatFileSize(AppContext.getContext(), info.getFileSize()));
                holder.downloadIcon.setImageResource(R.drawable.circleprogress_offline);
            }
            holder.downloadIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * As in createUserView, the holder ends up tagged on the passed leftLayout, which is where
     * bindPostView reads it.
     */
    private View createPostView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_offline_post, parent);
        PostViewHolder holder = new PostViewHolder();
        holder.image = (PaImageView) view
                .findViewById(R.id.offline_user_image);
        holder.missingText = (TextView) view.findViewById(R.id.missing_text);
        holder.nameText = (TextView) view.findViewById(R.id.offline_item_name);
        holder.durationText = (TextView) view.findViewById(R.id.duration_time);
        holder.captionText = (TextView) view.findViewById(R.id.offline_caption);
        holder.progressBar = (ProgressBar) view
                .findViewById(R.id.offline_progress);
        holder.hitText = (TextView) view.findViewById(R.id.offline_hit_text);
        holder.downloadIcon = (CircleProgressView) view
                .findViewById(R.id.download_icon);
        holder.unreadTip = (ImageView) view.findViewById(R.id.unread_tip);
        holder.playStatus = (ImageView) view.findViewById(R.id.play_status);
        view.setTag(holder);
        return view;
    }

    /**
     * Takes milliseconds and returns an empty string below 1. For example, 95000 becomes
     * getAudioTimeStr(95).
     */
    private String formatDuration(int duration) {
        if (duration < 1) {
            return "";
        }
        return Utils.getAudioTimeStr(duration / 1000);
    }

    /**
     * Both sizes are formatted with Android's Formatter, and "-" stands in for a total that is not
     * yet known. A positive audioLength selects the string that also shows the duration; otherwise
     * the shorter string is used, which is what updatePostView gets by passing 0.
     */
    @SuppressWarnings("deprecation")
    protected CharSequence getDownloadStatusText(AudioOfflineInfo info,
            int audioLength) {
        String sDownloaded = Formatter.formatFileSize(AppContext.getContext(),
                info.getDownloadedSize());
        String sTotal = info.getFileSize() > 0 ? Formatter.formatFileSize(
                        AppContext.getContext(), info.getFileSize())
                : "-";
        if (audioLength > 0) {
            return AppContext.getString(
                    R.string.offline_downloading, sDownloaded, sTotal,
                    formatDuration(audioLength));
        } else {
            return AppContext.getString(
                    R.string.offline_downloading_pause, sDownloaded, sTotal);
        }
    }

    @Override
    public void addItem(List<AudioOfflineInfo> items) {

    }

    /**
     * A null entry is skipped.
     */
    @Override
    public void addItem(AudioOfflineInfo info) {
        if (info != null) {
            items.add(info);
        }
    }

    /**
     * Replaces the contents of the post list but keeps the same list object, so getList keeps
     * returning it. A null or empty argument just clears the list.
     */
    public void addItemDataForOffline(List<AudioOfflineInfo> items) {
        this.items.clear();
        if (!CollectionUtils.isEmpty(items)) {
            this.items.addAll(items);
        }
    }

    /**
     * Replaces the author rows in the same way; a null or empty argument leaves the list empty.
     */
    public void addItemDataForUser(List<AudioOfflineInfo> userlist) {
        this.userList.clear();
        if (!CollectionUtils.isEmpty(userlist)) {
            this.userList.addAll(userlist);
        }
    }

    /**
     * The delete action is bound first with the row's type; type 0 is TYPE_POST.
     */
    @Override
    public void bindScrollView(int position, AudioOfflineInfo item,
            View convertView, ViewGroup leftLayout, ViewGroup rightLayout) {
        bindDeleteAction(position, item, rightLayout, getItemViewType(position));
        if (getItemViewType(position) == 0) {// 帖子列表
            bindPostView(convertView, item, leftLayout, position);
        } else {// 用户列表
            bindUserView(leftLayout, position, item);
        }

    }

    /**
     * Empties both lists, the position map and the holder cache together under the holderCache
     * lock, and resets selectedCount.
     */
    @Override
    public void clearItem() {
        synchronized (holderCache) {
            userList.clear();
            items.clear();
            positionByPostId.clear();
            selectedCount = 0;
            holderCache.clear();
        }
    }

    /**
     * Builds the delete pane on the right and the post or author layout on the left. The created
     * views are reached later only through the tags on leftLayout and rightLayout.
     */
    @Override
    public void createScrollView(int position, View convertView,
            ViewGroup leftLayout, ViewGroup rightLayout) {
        createDeleteView(position, rightLayout);
        if (getItemViewType(position) == 0) {
            createPostView(leftLayout);
        } else {
            createUserView(leftLayout);

        }
    }

    /**
     * Counts the list that matches itemType.
     */
    @Override
    public int getCount() {
        if (itemType == TYPE_POST) {
            return items.size();
        } else {
            return userList.size();
        }
    }

    /**
     * An index past the end of the chosen list returns null instead of throwing.
     */
    @Override
    public AudioOfflineInfo getItem(int i) {
        if (itemType == TYPE_POST) {
            if (i < items.size()) {
                return items.get(i);
            } else {
                return null;
            }
        } else {
            if (i < userList.size()) {
                return userList.get(i);
            } else {
                return null;
            }
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every position gets the same type. getViewTypeCount's 2 covers TYPE_POST and TYPE_USER, so
     * the list does not hand a recycled view of one kind to a row of the other.
     */
    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    /**
     * Always returns the post list, even in author mode.
     */
    @Override
    public List<AudioOfflineInfo> getList() {
        return items;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * postId links the holder to the post it last showed, and the download callbacks compare it
     * before writing. equals compares postId only.
     */
    private class PostViewHolder {
        public ImageView unreadTip; // 未读标识
        public TextView missingText; // 丢失文件标记
        public CircleProgressView downloadIcon; // 下载按钮
        public String postId;
        public PaImageView image;
        public TextView durationText; // 帖子长度
        public TextView nameText; // 帖子标题
        public TextView captionText; // 帖子简介
        public TextView hitText; // 帖子下载进度
        public ImageView playStatus; //播放状态
        public ProgressBar progressBar;
        @Override
        public boolean equals(Object o) {
            PostViewHolder pv = (PostViewHolder) o;
            return StringUtils.equals(this.postId, pv.postId);
        }
    }

    private class UserViewHolder {
        public ImageView playStatus; //播放状态
        public CircleImageView avatarImage;
        public TextView nameText;
        public TextView hitText;
        public TextView unreadTip;
    }

    /**
     * Clearing the callback stops download events from reaching this adapter's cached rows until
     * onResume registers them again.
     */
    public void onPause() {
        OfflineController.getInstance().setDownLoadCallBack(null);
    }

    public void onResume() {
        OfflineController.getInstance().setDownLoadCallBack(downloadCallBacks);
    }

    /**
     * The new type takes effect the next time the list calls getCount and getItemViewType.
     */
    public void setItemType(int type) {
        this.itemType = type;
    }

    /**
     * 限制缓存的view数量，不超过列表条目数
     */
    public void setShowViewRange(int currentScrollX, int visibleWidgetWidth) {
        // The limit is the smaller of visibleWidgetWidth and the item count, so a width of 5 with
        // 12 items gives 5. An empty list gives 0, so each new holder is evicted as soon as it is
        // put. Lowering the limit evicts entries only on the next put.
        this.maxCachedViews = Math.min(visibleWidgetWidth, getCount());
    }
}
