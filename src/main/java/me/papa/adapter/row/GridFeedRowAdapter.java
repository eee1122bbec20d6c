/*
 * Lays out feeds two per row for a grid list: buildRows splits a flat feed list into rows,
 * createView inflates a row and keeps its per-slot views in a FeedRowViewHolder set as the view's
 * tag, and bindView fills that holder from one row. createView must have run on a view before
 * bindView, since bindView reads the holder back from the tag. A tap on a filled slot goes to the
 * fragment's feed link listener together with the row's position.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.holder.FeedRowViewHolder;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.widget.image.PaImageView;

/**
 * Grid row of up to FeedRowViewHolder.NUM_IMAGES_PER_ROW (2) feeds side by side: the post's
 * picture, its caption, and its play and like counts.
 */
public class GridFeedRowAdapter extends BaseRowAdapter {

    /**
     * Ids of the slot views inside row_album, one per column; createView indexes this array up to
     * NUM_IMAGES_PER_ROW, so it needs at least that many ids.
     */
    private static final int[] ITEM_IDS = { R.id.item1, R.id.item2 };

    public static View createView(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album, null);
        FeedRowViewHolder holder = new FeedRowViewHolder();
        for (int i = 0; i < FeedRowViewHolder.NUM_IMAGES_PER_ROW; i++) {
            View item = root.findViewById(ITEM_IDS[i]);
            holder.views[i] = item;
            holder.imageViews[i] = (PaImageView) item.findViewById(R.id.image);
            holder.titleViews[i] = (TextView) item.findViewById(R.id.title);
            holder.subtitleViews[i] = (TextView) item.findViewById(R.id.papa_count);
            holder.countViews[i] = (TextView) item.findViewById(R.id.favor_count);
        }
        root.setTag(holder);
        return root;
    }

    public static void bindView(BaseListFragment fragment, View root, List<FeedInfo> row) {
        // Binds the row as position 0 in the full layout, so taps from this form always report
        // position 0.
        bindView(0, fragment, root, row, false);
    }

    /**
     * Slots past the end of row are INVISIBLE, so a single feed keeps the width of one column. A
     * compact row shows only the pictures and captions.
     */
    public static void bindView(final int position, final BaseListFragment fragment, View root,
            List<FeedInfo> row, boolean compact) {
        FeedRowViewHolder holder = (FeedRowViewHolder) root.getTag();
        for (int i = 0; i < FeedRowViewHolder.NUM_IMAGES_PER_ROW; i++) {
            // Also covers a null row and a short last row: a slot with no feed, or with a feed
            // that has no post, is hidden.
            final FeedInfo feed = row != null && i < row.size() ? row.get(i) : null;
            if (feed == null || feed.getPost() == null) {
                holder.views[i].setVisibility(View.INVISIBLE);
                // Clearing the listener keeps a hidden slot from opening the feed it showed when
                // the view was last bound.
                holder.views[i].setOnClickListener(null);
                continue;
            }
            PostInfo post = feed.getPost();
            holder.views[i].setVisibility(View.VISIBLE);
            // With no mid-size image URL the image view is not touched here.
            if (!TextUtils.isEmpty(post.getImageMid())) {
                holder.imageViews[i].setUrl(post.getImageMid());
            }
            String caption = post.getCaption();
            // An empty caption falls back to the author's name; with no author, the title gets the
            // empty caption as it is.
            if (TextUtils.isEmpty(caption) && post.getAuthor() != null) {
                caption = post.getAuthor().getName();
            }
            holder.titleViews[i].setText(caption);
            if (compact) {
                holder.subtitleViews[i].setVisibility(View.GONE);
                holder.countViews[i].setVisibility(View.GONE);
            } else {
                holder.subtitleViews[i].setVisibility(View.VISIBLE);
                holder.subtitleViews[i].setText(root.getContext().getString(R.string.play_count,
                        String.valueOf(post.getPlayedCount())));
                holder.countViews[i].setVisibility(View.VISIBLE);
                holder.countViews[i].setText(String.valueOf(post.getLikesCount()));
            }
            holder.views[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null fragment makes the tap do nothing; otherwise the listener gets the
                    // feed, the row position, 0 and false.
                    if (fragment != null) {
                        fragment.getFeedLinkClickListener().onClick(feed, position, 0, false);
                    }
                }
            });
        }
    }

    /**
     * Pairs the feeds in order; 5 feeds give rows of 2, 2 and 1. Returns null for a null or empty
     * list.
     */
    public static List<List<FeedInfo>> buildRows(List<FeedInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        List<List<FeedInfo>> rows = new ArrayList<List<FeedInfo>>();
        List<FeedInfo> row = null;
        for (FeedInfo feedInfo : list) {
            // A new row starts only when the previous one is full, so only the last row can hold
            // fewer than NUM_IMAGES_PER_ROW feeds.
            if (row == null || row.size() == FeedRowViewHolder.NUM_IMAGES_PER_ROW) {
                row = new ArrayList<FeedInfo>(FeedRowViewHolder.NUM_IMAGES_PER_ROW);
                rows.add(row);
            }
            row.add(feedInfo);
        }
        return rows;
    }

    /**
     * Raw-typed form of buildRows for callers holding an untyped List; the elements are still read
     * as FeedInfo.
     */
    public static List toRows(List list) {
        return buildRows(list);
    }
}
