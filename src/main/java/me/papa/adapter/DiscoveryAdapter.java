/*
 * Turns a discovery feed into list rows. addItem appends each DiscoveryInfo to items and, as a
 * one-item RowInfo typed from its type string, to rows, so the two lists must change together to
 * keep their indexes aligned. When a banner pager is shown it is placed in front, and getCount,
 * getItem and getItemViewType shift positions by one for it, while getListItem and removeItem
 * index items and rows directly. getView creates a view per view type only when none is recycled,
 * then binds it through the matching row adapter; entry rows are inflated and bound in this class.
 */
package me.papa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.adapter.row.AlbumRowAdapter;
import me.papa.adapter.row.CoPublishBannerRowAdapter;
import me.papa.adapter.row.DiscoveryUserRowAdapter;
import me.papa.adapter.row.DiscoveryUsersRowAdapter;
import me.papa.adapter.row.TimelinePostRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.BasePageListFragment;
import me.papa.model.AlbumInfo;
import me.papa.model.DailyBannerInfo;
import me.papa.model.DiscoveryInfo;
import me.papa.model.DiscoveryInfo.DiscoveryType;
import me.papa.model.RowInfo;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.StringUtils;
import me.papa.widget.image.PaImageView;

/**
 * 发现列表
 *
 * One row per DiscoveryInfo, in the order they came, so a row's place among the rows is the
 * item's index in items. The row's kind follows the item's type: posts, albums, suggested users,
 * banners, and entries (tags, activities and the rest) that open their page. When banners are
 * set, their pager is the first row.
 */
public class DiscoveryAdapter extends AbstractRowAdapter<DiscoveryInfo> {

    /**
     * The ordinals are the view type ids returned by getItemViewType, and getViewTypeCount is
     * values().length, so every id stays in 0..5 and a new constant raises the count by itself.
     */
    private enum ViewType {
        BANNERS, POST, ALBUM, USERS, USER, ENTRY
    }

    /**
     * Handed to every row adapter. The banner pager is only shown when this is a
     * BasePageListFragment, because the banner binder takes that type.
     */
    private BaseListFragment fragment;

    /**
     * The pager's banners, kept apart from items. A null or empty list means no pager row.
     */
    private List<DailyBannerInfo> banners;

    /**
     * Read in bindEntryView on each bind. Native ad entries are hidden while this is false.
     */
    private boolean showFeedAd;

    /**
     * items and rows both start empty. Every later change keeps them the same length, one row per
     * item.
     */
    public DiscoveryAdapter(Context context, BaseListFragment fragment) {
        items = new ArrayList<DiscoveryInfo>();
        rows = new ArrayList<RowInfo<DiscoveryInfo>>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    /**
     * A null info or an unknown type string falls through to ENTRY. So do tags, activities and
     * native ads. User and ContentUser share the USER layout.
     */
    private static int typeOf(DiscoveryInfo info) {
        String type = info == null ? null : info.getType();
        if (StringUtils.equals(type, DiscoveryType.Post.getValue())) {
            return ViewType.POST.ordinal();
        } else if (StringUtils.equals(type, DiscoveryType.Album.getValue())) {
            return ViewType.ALBUM.ordinal();
        } else if (StringUtils.equals(type, DiscoveryType.Users.getValue())) {
            return ViewType.USERS.ordinal();
        } else if (StringUtils.equals(type, DiscoveryType.User.getValue())
                || StringUtils.equals(type, DiscoveryType.ContentUser.getValue())) {
            return ViewType.USER.ordinal();
        } else if (StringUtils.equals(type, DiscoveryType.Banner.getValue())) {
            return ViewType.BANNERS.ordinal();
        }
        return ViewType.ENTRY.ordinal();
    }

    @Override
    public void addItem(List<DiscoveryInfo> list) {
        // A null or empty list adds nothing. Otherwise each element goes through addItem one at a
        // time, so rows gets one entry per item.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (DiscoveryInfo info : list) {
            addItem(info);
        }
    }

    @Override
    public void addItem(DiscoveryInfo item) {
        items.add(item);
        // Capacity 1 with the computed view type. getView later reads the row's only element with
        // getList().get(0).
        RowInfo<DiscoveryInfo> row = new RowInfo<DiscoveryInfo>(1, typeOf(item));
        row.add(item);
        rows.add(row);
    }

    @Override
    public void clearItem() {
        items.clear();
        rows.clear();
    }

    /**
     * Both conditions are needed. getView casts the fragment to BasePageListFragment when binding
     * the pager, so the pager row is only counted when that cast holds.
     */
    private boolean hasBanners() {
        return !CollectionUtils.isEmpty(banners) && fragment instanceof BasePageListFragment;
    }

    public List<DailyBannerInfo> getBanners() {
        return banners;
    }

    public void setBanners(List<DailyBannerInfo> banners) {
        this.banners = banners;
    }

    public void setShowFeedAd(boolean showFeedAd) {
        this.showFeedAd = showFeedAd;
    }

    @Override
    public int getCount() {
        // Example: 3 rows with banners set on a BasePageListFragment gives 4 positions. With no
        // banners it gives 3.
        return getRowCount() + (hasBanners() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // With the pager shown, position 0 returns the banner list itself, and the other positions
        // drop by one. Position 2 then returns rows.get(1).
        if (hasBanners()) {
            if (position == 0) {
                return banners;
            }
            position--;
        }
        return rows.get(position);
    }

    @Override
    public DiscoveryInfo getListItem(int position) {
        // Takes an index into items, not a list position. The banner row is not subtracted here.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when rows are added or removed above.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the banner list is not a RowInfo. It maps to BANNERS, the same id used by rows of
        // Banner type, so the two can recycle each other's views.
        Object item = getItem(position);
        if (item instanceof RowInfo) {
            return ((RowInfo) item).getType();
        }
        return ViewType.BANNERS.ordinal();
    }

    @Override
    public Object removeItem(int position) {
        // Same index in both lists, which keeps them aligned. As with getListItem, no banner
        // offset is applied.
        items.remove(position);
        return rows.remove(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The view is created only when nothing is recycled. The adapter relies on the list
        // recycling views only within the same view type, so an existing view already has the
        // layout for this type.
        if (convertView == null) {
            if (type == ViewType.BANNERS.ordinal()) {
                convertView = CoPublishBannerRowAdapter.createView(parent);
            } else if (type == ViewType.POST.ordinal()) {
                convertView = TimelinePostRowAdapter.createView(parent);
            } else if (type == ViewType.ALBUM.ordinal()) {
                convertView = AlbumRowAdapter.createView(parent);
            } else if (type == ViewType.USERS.ordinal()) {
                convertView = DiscoveryUsersRowAdapter.createView(parent);
            } else if (type == ViewType.USER.ordinal()) {
                convertView = DiscoveryUserRowAdapter.createView(parent);
            } else {
                convertView = createEntryView(parent);
            }
        }

        Object item = getItem(position);
        // The pager row binds the adapter's banners. The cast holds because this row exists only
        // when hasBanners passed.
        if (!(item instanceof RowInfo)) {
            CoPublishBannerRowAdapter.bindView(position, (BasePageListFragment) fragment, convertView, banners);
            return convertView;
        }
        RowInfo<DiscoveryInfo> row = (RowInfo<DiscoveryInfo>) item;
        DiscoveryInfo info = row.getList().get(0);
        // A Banner-type item binds its own banners. When the fragment cannot host a pager the row
        // stays in the list but is set GONE.
        if (type == ViewType.BANNERS.ordinal()) {
            if (fragment instanceof BasePageListFragment) {
                CoPublishBannerRowAdapter.bindView(position, (BasePageListFragment) fragment, convertView,
                        info.getBanners());
            } else {
                convertView.setVisibility(View.GONE);
            }
        } else if (type == ViewType.POST.ordinal()) {
            // With no post the recycled view keeps its previous content. Otherwise the post's
            // current copy is read from FeedStore before binding.
            if (info.getPost() != null) {
                TimelinePostRowAdapter.bindView(convertView, context, fragment, position,
                        FeedStore.getInstance().get(info.getPost()));
            }
        } else if (type == ViewType.ALBUM.ordinal()) {
            // AlbumRowAdapter binds a RowInfo of albums, so the single album is wrapped in a
            // one-item row.
            RowInfo<AlbumInfo> albums = new RowInfo<AlbumInfo>(1);
            albums.add(info.getAlbum());
            AlbumRowAdapter.bindView(position, fragment, convertView, albums);
        } else if (type == ViewType.USERS.ordinal()) {
            DiscoveryUsersRowAdapter.bindView(position, fragment, convertView, row);
        } else if (type == ViewType.USER.ordinal()) {
            DiscoveryUserRowAdapter.bindView(position, fragment, convertView, row);
        } else {
            bindEntryView(convertView, info);
        }
        return convertView;
    }

    private static class EntryHolder {
        public TextView title;
        public PaImageView image;
        public LinearLayout item;
    }

    private View createEntryView(ViewGroup parent) {
        // Inflated without a parent, and the holder is set as the tag so bindEntryView can read
        // the views back without finding them again.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recommend_resource, null);
        EntryHolder holder = new EntryHolder();
        // The separator in the shared layout is hidden for discovery entries.
        view.findViewById(R.id.seperator).setVisibility(View.GONE);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (PaImageView) view.findViewById(R.id.image);
        holder.item = (LinearLayout) view.findViewById(R.id.item);
        view.setTag(holder);
        return view;
    }

    /**
     * An entry shows its picture and title and opens its page. A tag without a page opens the
     * channel. Ad entries show only while ads are on.
     */
    private void bindEntryView(View view, final DiscoveryInfo info) {
        // A recycled entry view may have been hidden by an earlier ad, so it is made VISIBLE again
        // on every bind that shows content.
        boolean isAd = StringUtils.equals(info.getType(), DiscoveryType.NativeAd.getValue());
        if (isAd && !showFeedAd) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        EntryHolder holder = (EntryHolder) view.getTag();
        String title = info.getTitle();
        // An empty title falls back to the tag's name. If there is no tag either, the empty title
        // is set as is.
        if (TextUtils.isEmpty(title) && info.getTag() != null) {
            title = info.getTag().getTag();
        }
        holder.title.setText(title);
        // The image is hidden when there is no URL, so a recycled view shows no stale picture.
        if (!TextUtils.isEmpty(info.getImageUrl())) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setUrl(info.getImageUrl());
        } else {
            holder.image.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a recycled view opens the page for its
        // current entry.
        holder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A goto page wins over a tag. With neither, the tap does nothing. The tag click
                // passes -1 as its second argument.
                if (info.getGotoPage() != null) {
                    GotoPageUtil.gotoPage(fragment, fragment.getActivity(),
                            GotoPageUtil.createPushInfo(info.getGotoPage(), null));
                } else if (info.getTag() != null) {
                    fragment.getChannelLinkClickListener().onClick(info.getTag(), -1);
                }
            }
        });
    }
}
