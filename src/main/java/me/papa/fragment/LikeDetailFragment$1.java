package me.papa.fragment;

import java.util.Iterator;
import java.util.List;

import me.papa.Preferences;
import me.papa.api.request.LikeRequest;
import me.papa.listener.LikeLinkClickListener;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;

final class LikeDetailFragment$1 implements LikeLinkClickListener {
    final LikeDetailFragment fragment;

    LikeDetailFragment$1(LikeDetailFragment likeDetailFragment) {
        fragment = likeDetailFragment;
    }

    @Override
    public final void onClick(FeedInfo info) {
        if (info != null) {
            // Read before the toggle, so the branch acts on the old state.
            boolean favored = fragment.getPost().isFavored();
            int likesCount = fragment.getPost().getLikesCount();
            UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
            List favors = fragment.getPost().getFavors();
            if (((Boolean)Boolean.TRUE).booleanValue() == favored) {
                LikeDetailFragment.setCurrentFavored(fragment, ((Boolean)Boolean.FALSE).booleanValue());
                // Unlike: the count never drops below 0, and only the current user's first favor
                // is removed.
                LikeDetailFragment.setCurrentLikesCount(fragment, likesCount <= 0 ? 0 : likesCount - 1);
                Iterator iterator = favors.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    FavorInfo favor = (FavorInfo)iterator.next();
                    if (favor.getUser().getId().equals(currentUser.getId())) {
                        // Break right after remove so the iterator is not advanced over a changed
                        // list, which would throw ConcurrentModificationException.
                        favors.remove(favor);
                        break;
                    }
                } while (true);
            } else {
                LikeDetailFragment.setCurrentFavored(fragment, ((Boolean)Boolean.TRUE).booleanValue());
                LikeDetailFragment.setCurrentLikesCount(fragment, likesCount + 1);
                FavorInfo newFavor = new FavorInfo();
                newFavor.setUser(currentUser);
                // New favors go first, at index 0.
                fragment.getPost().getFavors().add(0, newFavor);
                // The sync prompt appears once, on the first like while syncing is on; then the
                // first-like flag is cleared.
                if (Preferences.getInstance(fragment.getActivity()).getFristLike() && Preferences.getInstance(fragment.getActivity()).getSyncLike()) {
                    fragment.showFirstLikeDialog();
                    Preferences.getInstance(fragment.getActivity()).saveFirstLike(false);
                }
            }
            if (fragment.postList.get(fragment.postPosition) != null) {
                (new LikeRequest(fragment.getActivity(), fragment.getLoaderManager(), (PostInfo)fragment.postList.get(fragment.postPosition))).perform();
                fragment.refreshLikes();
            }
        }
    }
}
