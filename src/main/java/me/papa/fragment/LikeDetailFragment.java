/*
 * Shows one post at a time from the list of liked posts carried by the inherited feedInfo, with
 * the inherited postPosition as the index of the current post. prepareData loads that list and the
 * starting index from the arguments. The post, author and time getters then return null or 0 while
 * the list is empty, and the image getters return null. LikeToggleListener flips the like on the
 * current post in memory, then sends a LikeRequest and calls refreshLikes. A swipe guide is
 * inflated at most once for multi-post lists and hidden on the first swipe after it appears.
 */
package me.papa.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.request.LikeRequest;
import me.papa.listener.LikeLinkClickListener;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;

public class LikeDetailFragment extends FeedDetailFragment {
    /**
     * Liked posts from feedInfo.getLikes(); null until prepareData runs with feedInfo set.
     */
    List postList;
    /**
     * guideShown is set when the swipe guide is inflated and guideHidden when a swipe dismisses
     * it; together they make each step happen at most once per fragment.
     */
    private boolean guideHidden;
    private boolean guideShown;
    /**
     * Number of liked posts; stays 0 when the list is missing or empty, which getTitleText treats
     * like a single post.
     */
    private int postCount;

    public LikeDetailFragment() {
        super();

        this.postCount = 0;
    }

    /**
     * Writes onto the post object at postPosition, the same object getPost() returns. Does nothing
     * while postList is not loaded or empty.
     */
    static void setCurrentLikesCount(LikeDetailFragment fragment, int likesCount) {
        if (!CollectionUtils.isEmpty(fragment.postList)) {
            ((PostInfo) fragment.postList.get(fragment.postPosition)).setLikesCount(likesCount);
        }
    }

    static void setCurrentFavored(LikeDetailFragment fragment, boolean favored) {
        if (!CollectionUtils.isEmpty(fragment.postList)) {
            ((PostInfo) fragment.postList.get(fragment.postPosition)).setFavored(favored);
        }
    }

    @Override
    protected final void onPhotoSwipe() {
        // Hides the guide on the first swipe after it appears. Setting the preference to 0 keeps
        // onHeaderViewsBound from showing it again, since that needs 1.
        if (!this.guideHidden && this.guideShown) {
            this.guideHidden = true;
            this.emptyViewStub.setVisibility(View.GONE);
            Preferences.getInstance(AppContext.getContext()).saveGuideMoreLike(0);
        }
    }

    /**
     * Collects each post's large image url in list order, so index i matches post i; returns null,
     * not an empty list, when there are no posts. The loop adds in its update step, after next()
     * has assigned post.
     */
    @Override
    protected final List getLargeImages() {
        int size = 0;

        List imgList = null;

        if (!CollectionUtils.isEmpty(this.postList)) {
            size = this.postList.size();
        }

        if (size > 0) {
            imgList = new ArrayList(size);

            Object post;

            for (Iterator iterator = this.postList.iterator(); iterator.hasNext(); imgList.add(((PostInfo) post).getImageLarge())) {
                post = iterator.next();
            }

        }
        return imgList;
    }

    /**
     * getMidImages, getSmallImages and getMiniImages repeat the same walk for the other image
     * sizes, each returning null for an empty list.
     */
    @Override
    protected final List getMidImages() {
        int size = 0;

        List imgList = null;

        if (!CollectionUtils.isEmpty(this.postList)) {
            size = this.postList.size();
        }

        if (size > 0) {
            imgList = new ArrayList(size);

            Object post;

            for (Iterator iterator = this.postList.iterator(); iterator.hasNext(); imgList.add(((PostInfo) post).getImageMid())) {
                post = iterator.next();
            }

        }
        return imgList;
    }

    @Override
    protected final List getSmallImages() {
        int size = 0;

        List imgList = null;

        if (!CollectionUtils.isEmpty(this.postList)) {
            size = this.postList.size();
        }

        if (size > 0) {
            imgList = new ArrayList(size);

            Object post;

            for (Iterator iterator = this.postList.iterator(); iterator.hasNext(); imgList.add(((PostInfo) post).getImageSmall())) {
                post = iterator.next();
            }

        }
        return imgList;
    }

    @Override
    protected final List getMiniImages() {
        int size = 0;

        List imgList = null;

        if (!CollectionUtils.isEmpty(this.postList)) {
            size = this.postList.size();
        }

        if (size > 0) {
            imgList = new ArrayList(size);

            Object post;

            for (Iterator iterator = this.postList.iterator(); iterator.hasNext(); imgList.add(((PostInfo) post).getImageMini())) {
                post = iterator.next();
            }

        }
        return imgList;
    }

    @Override
    protected final UserInfo getAuthor2() {
        // Null author and 0 create time while there are no posts.
        return !CollectionUtils.isEmpty(postList) ? ((PostInfo) postList.get(postPosition)).getAuthor() : null;
    }

    @Override
    protected final long getCreateTime2() {
        return !CollectionUtils.isEmpty(postList) ? ((PostInfo) postList.get(postPosition)).getCreateTime() : 0L;
    }

    @Override
    protected final String getTitleText() {
        String title = null;

        // Example: postCount 5 at postPosition 2 gives label(3/5); with one post or none the title
        // is always label(1/1).
        if (this.postCount > 1) {
            title = String.format("%s(%s/%s)", getString(R.string.label_like_pic), String.valueOf(postPosition + 1), String.valueOf(postCount));
        } else {
            String label = getString(R.string.label_like_pic);
            Object args[] = new Object[2];
            args[0] = "1";
            args[1] = "1";
            title = String.format("%s(%s/%s)", label, args);
        }


        return title;
    }

    @Override
    protected final void prepareData() {
        // postCount is updated only for a non-empty list, so it otherwise keeps its previous
        // value.
        if (this.feedInfo != null) {
            this.postList = this.feedInfo.getLikes();

            if (!CollectionUtils.isEmpty(postList)) {
                postCount = postList.size();
            }
        }

        if (getArguments() != null) {
            // The start index comes from the arguments and defaults to 0.
            postPosition = getArguments().getInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_LIKE_INDEX", 0);
        }
    }

    @Override
    protected final void setPost(PostInfo post) {
        // postList must already be loaded by prepareData.
        postList.set(postPosition, post);
    }

    @Override
    protected final void loadPostOrFeed() {
        // With a current post, reloads it by id; otherwise it only calls setFirstCreated(false).
        if (this.feedInfo != null && getPost() != null) {
            Log.d("LikeFeedDetailFragment", "onCreate 1111");
            this.loadPost(getPost().getId());
        } else {
            Log.d("LikeFeedDetailFragment", "onCreate 0000");
            this.setFirstCreated(false);
        }
    }

    @Override
    protected final FeedInfo getFeedInfo() {
        // Wraps the current post in a new post-type FeedInfo that copies its author, create time
        // and id; null when there is no current post.
        FeedInfo feedInfo = null;

        if (getPost() != null) {
            feedInfo = new FeedInfo();

            feedInfo.setType(FeedInfo.FeedType.FeedTypePost.getValue());

            feedInfo.setAuthor(this.getPost().getAuthor());
            feedInfo.setCreateTime(this.getPost().getCreateTime());
            feedInfo.setPost(this.getPost());
            feedInfo.setId(this.getPost().getId());
        }
        return feedInfo;
    }

    @Override
    public LikeLinkClickListener getLikeLinkClickListener() {
        // Each call returns a new listener bound to this fragment.
        return new LikeToggleListener(this);
    }

    @Override
    public PostInfo getPost() {
        PostInfo postInfo = null;

        if (!CollectionUtils.isEmpty(postList)) {
            postInfo = (PostInfo) postList.get(postPosition);
        }

        return postInfo;
    }

    @Override
    protected final void onHeaderViewsBound() {
        // The guide appears only if not yet shown, there are at least two posts, the current one
        // is not the last, and the preference is 1. Example: 3 posts at position 2 is the last, so
        // no guide.
        if (guideShown
                || postCount <= 1
                || postCount == postPosition + 1
                || Preferences.getInstance(AppContext.getContext()).getGuideMoreLike() != 1) {
            return;
        }

        final View inflatedView = emptyViewStub.inflate();

        ViewGroup bindGroup = (ViewGroup) inflatedView.findViewById(R.id.layout_swipe_guide);

        ViewGroup.LayoutParams params = bindGroup.getLayoutParams();

        // Sized as a square of screenWidth pixels.
        params.height = screenWidth;
        params.width = screenWidth;

        bindGroup.requestLayout();

        guideShown = true;
    }

    static final class LikeToggleListener implements LikeLinkClickListener {
        final LikeDetailFragment fragment;

        LikeToggleListener(LikeDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(FeedInfo info) {
            if (info != null) {
                // favored and the count are read before the setters, which write onto the same
                // object that getPost returns.
                boolean favored = fragment.getPost().isFavored();
                int likesCount = fragment.getPost().getLikesCount();
                UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
                List favors = fragment.getPost().getFavors();
                if (true == favored) {
                    LikeDetailFragment.setCurrentFavored(fragment, false);
                    // Unliking floors the count at 0, e.g. 0 stays 0 and 3 becomes 2.
                    LikeDetailFragment.setCurrentLikesCount(fragment, likesCount <= 0 ? 0 : likesCount - 1);
                    Iterator iterator = favors.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        FavorInfo favor = (FavorInfo)iterator.next();
                        // Removes the first favor whose user id matches the signed-in user; the
                        // loop breaks right after remove, so the iterator is never advanced over
                        // the changed list.
                        if (favor.getUser().getId().equals(currentUser.getId())) {
                            favors.remove(favor);
                            break;
                        }
                    } while (true);
                } else {
                    LikeDetailFragment.setCurrentFavored(fragment, true);
                    LikeDetailFragment.setCurrentLikesCount(fragment, likesCount + 1);
                    FavorInfo newFavor = new FavorInfo();
                    newFavor.setUser(currentUser);
                    // Prepends the new favor so the current user appears first.
                    fragment.getPost().getFavors().add(0, newFavor);
                    // The first-like dialog shows once, only when both the first-like and
                    // sync-like preferences are true, after which first-like is cleared.
                    if (Preferences.getInstance(fragment.getActivity()).getFristLike() && Preferences.getInstance(fragment.getActivity()).getSyncLike()) {
                        fragment.showFirstLikeDialog();
                        Preferences.getInstance(fragment.getActivity()).saveFirstLike(false);
                    }
                }
                // The request is built from the post as already updated above, and refreshLikes
                // follows it.
                if (fragment.postList.get(fragment.postPosition) != null) {
                    (new LikeRequest(fragment.getActivity(), fragment.getLoaderManager(), (PostInfo)fragment.postList.get(fragment.postPosition))).perform();
                    fragment.refreshLikes();
                }
            }
        }
    }
}
