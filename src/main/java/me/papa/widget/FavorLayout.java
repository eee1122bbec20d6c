/*
 * Shows a post's favor row, made of a FavorButton, up to seven liker avatars, a "more" icon and an
 * empty-state text, inflated from a layout resource that subclasses can override. setPostInfo
 * binds a feed: it records likeCount and favorCount, fills the avatars and sets the button and row
 * click handlers. onMeasure then cuts the visible avatars down to how many fit beside the button
 * across the screen width. Both handlers debounce through message 1000 on the fragment's Handler,
 * held for one second. A row tap puts the feed into FeedStore and opens FavorlistFragment in a new
 * activity.
 */
package me.papa.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.FavorlistFragment;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.CircleImageView;

public class FavorLayout extends RelativeLayout {

    protected final int avatarLimit = 100000;
    /**
     * Must equal the length of avatarViews and the seven avatar ids looked up in initView.
     */
    protected int maxAvatars = 7;
    protected int shownAvatars = maxAvatars;
    protected int likeCount;
    protected int favorCount;
    protected int avatarMargin;
    /**
     * Horizontal space one avatar takes: its size plus the middle margin.
     */
    protected int avatarStep;
    protected boolean favorPending;
    private int middleMargin;

    protected FavorButton favorButton;
    protected CircleImageView[] avatarViews = new CircleImageView[maxAvatars];
    protected ImageView moreButton;
    protected TextView noResultView;

    public FavorLayout(final Context context) {
        super(context);
        initView(context, null);
    }

    public FavorLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FavorLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    protected void initView(final Context context, final AttributeSet attrs) {
        final View itemView = LayoutInflater.from(context).inflate(getLayoutResource(), this);

        avatarMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
        middleMargin = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        avatarStep = ViewUtils.getDimenPx(R.dimen.avatar_s) + middleMargin;

        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        favorButton = (FavorButton) itemView.findViewById(R.id.favor);
        noResultView = (TextView) itemView.findViewById(R.id.favor_no_result);
        avatarViews[0] = (CircleImageView) itemView.findViewById(R.id.avatar1);
        avatarViews[1] = (CircleImageView) itemView.findViewById(R.id.avatar2);
        avatarViews[2] = (CircleImageView) itemView.findViewById(R.id.avatar3);
        avatarViews[3] = (CircleImageView) itemView.findViewById(R.id.avatar4);
        avatarViews[4] = (CircleImageView) itemView.findViewById(R.id.avatar5);
        avatarViews[5] = (CircleImageView) itemView.findViewById(R.id.avatar6);
        avatarViews[6] = (CircleImageView) itemView.findViewById(R.id.avatar7);
        moreButton = (ImageView) itemView.findViewById(R.id.more);
    }

    protected int getLayoutResource() {
        return R.layout.layout_favor;
    }

    /**
     * Example: screen 1080, button 300, margin 30, step 110 gives (1080 - 300 - 60) / 110 = 6
     * avatars, capped at 7. With 10 favors, six show, and "more" shows when likeCount exceeds 6.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (likeCount < 1) {
            avatarViews[0].setVisibility(View.GONE);
            avatarViews[1].setVisibility(View.GONE);
            avatarViews[2].setVisibility(View.GONE);
            avatarViews[3].setVisibility(View.GONE);
            avatarViews[4].setVisibility(View.GONE);
            avatarViews[5].setVisibility(View.GONE);
            avatarViews[6].setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        } else {
            // Measuring with 0, 0 means unspecified specs, which gives the button's natural width.
            favorButton.measure(0, 0);
            int favorButtonWidth = favorButton.getMeasuredWidth();
            int tmpMaxAvatars = maxAvatars;
            int maxShownAvatars = (int) ((PapaApplication.getScreenWidth() - favorButtonWidth - 2.0F * avatarMargin) / avatarStep);
            if (maxShownAvatars > maxAvatars) {
                maxShownAvatars = maxAvatars;
            }
            shownAvatars = maxShownAvatars;
            // The favors list can hold fewer entries than fit, so the smaller of the two decides
            // how many avatars show.
            int realCanShown = favorCount > shownAvatars ? shownAvatars : favorCount;
            for (int i = 0; i < maxAvatars; i++) {
                if (i < realCanShown) {
                    avatarViews[i].setVisibility(View.VISIBLE);
                } else {
                    avatarViews[i].setVisibility(View.GONE);
                }
            }
            // Compared with likeCount, not favorCount, so "more" can show even when every loaded
            // favor is visible.
            moreButton.setVisibility(likeCount > shownAvatars ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * feedInfo2 is only passed on to the fragment's favor link listener. The label reads cancel
     * when the post is already favored and favor otherwise.
     */
    public void setPostInfo(final BaseFragment fragment, final FeedInfo feedInfo, final FeedInfo feedInfo2) {
        final PostInfo postInfo = feedInfo.getPost();
        final String postId = postInfo == null ? null : postInfo.getId();
        favorPending = false;
        likeCount = postInfo.getLikesCount();
        favorButton.setText(postInfo.isFavored() ? R.string.cancel : R.string.favor);
        favorButton.setFavorButtonStyle(postInfo.isFavored());
        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (fragment != null) {
                    Handler handle = fragment.getHandle();
                    // A pending message 1000 means a tap in the last second, so this tap is
                    // dropped; that also blocks a row tap within the same second.
                    if (!handle.hasMessages(1000)) {
                        handle.sendEmptyMessageDelayed(1000, 1000);
                        // The state is read at tap time, so the event is logged only when the tap
                        // is about to favor the post.
                        if (feedInfo != null && !feedInfo.getPost().isFavored()) {
                            AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_like_post");
                        }
                        fragment.getFavorLinkClickListener().onClick(feedInfo, feedInfo2, false);
                    }
                }
            }
        });

        // No likes or no loaded favors: hide every avatar and "more", show the empty text, and
        // clear the row click so it cannot open an empty list.
        if (likeCount < 1 || CollectionUtils.isEmpty(postInfo.getFavors())) {
            favorCount = 0;
            avatarViews[0].setVisibility(View.GONE);
            avatarViews[1].setVisibility(View.GONE);
            avatarViews[2].setVisibility(View.GONE);
            avatarViews[3].setVisibility(View.GONE);
            avatarViews[4].setVisibility(View.GONE);
            avatarViews[5].setVisibility(View.GONE);
            avatarViews[6].setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
            setOnClickListener(null);
        } else {
            noResultView.setVisibility(View.GONE);

            List<FavorInfo> favors = postInfo.getFavors();
            favorCount = favors.size();
            // Fills the avatars from the first seven favors; onMeasure may hide more of them
            // afterwards if they do not fit.
            for (int i = 0; i < maxAvatars; i++) {
                if (i < favorCount) {
                    UserInfo userInfo = favors.get(i).getUser();
                    avatarViews[i].setUrl(userInfo.avatarMid());
                    avatarViews[i].setVisibility(View.VISIBLE);
                } else {
                    avatarViews[i].setVisibility(View.GONE);
                }
            }

            final String capturedPostId = postId;
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (fragment != null) {
                        Handler handle = fragment.getHandle();
                        if (!handle.hasMessages(1000)) {
                            handle.sendEmptyMessageDelayed(1000, 1000);
                            openFavorList(feedInfo, capturedPostId, fragment);
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes the post id, a preview index of 0 and likeCount to the list fragment, and stores the
     * feed in FeedStore first. The row listener is only set when likeCount is at least 1, so the
     * check passes from that path.
     */
    private void openFavorList(final FeedInfo feedInfo, final String postId, final BaseFragment fragment) {
        if (likeCount > 0 || shownAvatars > 0) {
            FeedStore.getInstance().put(feedInfo);
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", 0);
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_LIKE_COUNT", likeCount);
            FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new FavorlistFragment(), bundle);
            AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_favor_list_more");
        }
    }
}
