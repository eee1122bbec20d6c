/*
 * Holds a feed list for the stay-tuned screen along with a default post id and a selected post id.
 * The selected id is passed to every row bind so the row adapter can mark the matching post.
 * Batches are appended with a one-item overlap check, and the first non-empty batch also triggers
 * the fragment's firstPlay. Rows can be prepended, removed and reversed in place, and callers
 * refresh the view themselves.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.StayTunedRowAdapter;
import me.papa.fragment.StayTunedFragment;
import me.papa.model.FeedInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class StayTunedAdapter extends AbstractAdapter<FeedInfo> {
    private StayTunedFragment fragment;

    public void setDefaultPostId(String defaultPostId) {
        this.defaultPostId = defaultPostId;
    }

    /**
     * selectedPostId is passed to every row bind; defaultPostId is only stored and returned.
     */
    private String defaultPostId, selectedPostId;

    public String getDefaultPostId() {
        return defaultPostId;
    }

    public void setSelectedPostId(String selectedPostId) {
        this.selectedPostId = selectedPostId;
    }

    public StayTunedAdapter(StayTunedFragment fragment) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        items = new ArrayList<FeedInfo>();
    }

    public void addAtFirstItem(FeedInfo info) {
        this.items.add(0, info);
    }

    @Override
    public void addItem(List<FeedInfo> feeds) {
        if (!CollectionUtils.isEmpty(feeds)) {
            // When a new batch begins with the feed that currently ends the list (ids compared
            // ignoring case), that first feed is skipped. For example, items ending in X plus a
            // batch [X, Y] appends only Y.
            if (!CollectionUtils.isEmpty(items) && items.size() > 0 && (feeds.size() > 0) && StringUtils.equalsIgnoreCase(items.get(items.size() - 1).getId(), feeds.get(0).getId())) {
                items.addAll(feeds.subList(1, feeds.size()));
            } else {
                items.addAll(feeds);
            }

            // firstPlay receives the first non-empty batch exactly once; clearItem does not reset
            // the flag.
            if (firstLoad) {
                firstLoad = false;
                fragment.firstPlay(feeds);
            }
        }
    }

    @Override
    public void addItem(FeedInfo info) {
        this.items.add(info);
    }

    @Override
    public void clearItem() {
        this.items.clear();
    }

    public String getFirstCursorId() {
        // Id of the first feed, or null when the list is empty.
        return (!this.items.isEmpty()) ? this.items.get(0).getId() : null;
    }



    @Override
    public FeedInfo getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = StayTunedRowAdapter.createView(this.context);
        StayTunedRowAdapter.bindView(convertView, this.context, this.fragment, position, this.items.get(position), this.selectedPostId);

        return convertView;
    }

    @Override
    public Object removeItem(int position) {
        return items.remove(position);
    }

    public void reverseOrder() {
        FeedInfo feedInfo;
        // Moves each element from the second-last down to the first onto the end, which reverses
        // the list in place. For [A, B, C], moving B gives [A, C, B], then moving A gives [C, B,
        // A].
        for (int i = items.size() - 2; i >= 0; i--) {
            feedInfo = items.remove(i);
            items.add(feedInfo);
        }
    }

    private boolean firstLoad = true;

    public int setTrySelectedPostId(String postId) {
        // Returns the index of the first feed whose post id equals postId and selects that id.
        // Returns -1 and leaves the selection unchanged when nothing matches; a feed with no post,
        // or a post with no id, throws here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPost().getId().equals(postId)) {
                setSelectedPostId(postId);
                return i;
            }
        }
        return -1;
    }


}
