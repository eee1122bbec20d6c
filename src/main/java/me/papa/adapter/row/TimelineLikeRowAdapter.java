/*
 * Builds and fills a timeline row for one user's likes: the author's avatar and name, a like count
 * with the time, and up to six thumbnail cells of liked posts. createView inflates the row,
 * collects the cells into parallel arrays indexed 0 to 5, and sizes every cell as a square about a
 * third of the screen width. bindView fills cells in order from the feed's likes, shows the second
 * line of cells only for more than three likes, and hides unused cells. Avatar clicks go to the
 * fragment's user link listener and cell clicks go to onLikeItemLinkClick, each followed by an
 * analytics log.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

public class TimelineLikeRowAdapter extends BaseRowAdapter {

    /**
     * Returns without touching the view when feed is null or has no likes, so a recycled view
     * keeps its earlier content. Only the first six likes get cells, while the description uses
     * the full count.
     */
    public static void bindView(final View convertView, Context context,
            final BaseListFragment fragment, final int position, final FeedInfo feed) {
        if (feed == null || CollectionUtils.isEmpty(feed.getLikes())) {
            return;
        }

        TimelineLikeViewHolder holder = (TimelineLikeViewHolder) convertView.getTag();
        String createTime = Utils.formatTime(feed.getCreateTime());
        String avatarUrl = feed.getAuthor().avatarMid();
        final List<PostInfo> likes = feed.getLikes();
        final int likesCount = likes.size();

        // A null or empty avatar URL resets the avatar to its original drawable instead of leaving
        // the previous image.
        if (!TextUtils.isEmpty(avatarUrl)) {
            holder.avatar.setUrl(avatarUrl, false);
        } else {
            holder.avatar.initOriginalDrawable();
        }

        // The fragment check runs at click time, and the analytics event is logged only when a
        // fragment is present.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(feed.getAuthor());
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_avatar");
                }
            }
        });

        holder.username.setText(feed.getAuthor().getName());
        holder.likeDescription.setText(AppContext.getString(R.string.like_description, likesCount));
        holder.createTime.setText(createTime);

        // For example, 3 likes shows only the first line, while 4 likes shows both lines with
        // cells at indexes 4 and 5 invisible. The first line is set visible in both branches
        // because a recycled view may have had it changed.
        if(likesCount > 3) {
            holder.itemLayouts[0].setVisibility(View.VISIBLE);
            holder.itemLayouts[1].setVisibility(View.VISIBLE);
        }else {
            holder.itemLayouts[0].setVisibility(View.VISIBLE);
            holder.itemLayouts[1].setVisibility(View.GONE);
        }

        // The bound 6 matches the array sizes in the holder; cell ii shows likes[ii] when that
        // like exists.
        for(int ii = 0; ii < 6; ii++) {
            if(ii < likesCount) {
                holder.items[ii].setVisibility(View.VISIBLE);
                holder.itemImages[ii].setVisibility(View.VISIBLE);
                final PostInfo likeInfo = likes.get(ii);
                String imageMini = likeInfo.getImageMini();
                if(!TextUtils.isEmpty(imageMini)) {
                    holder.itemImages[ii].setUrl(imageMini);
                }

                // The copy is needed because the anonymous listener can only capture effectively
                // final locals. It passes the cell index, 0 to 5, to the fragment together with
                // the row position.
                final int itemIndex = ii;
                holder.items[ii].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onLikeItemLinkClick(likeInfo, position, itemIndex);
                        AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_favor_post");
                    }
                });

                // The played-count label appears only when the count is positive.
                if(likeInfo.getPlayedCount() > 0) {
                    holder.itemTitles[ii].setText(String.valueOf(likeInfo.getPlayedCount()));
                    holder.itemTitleLayouts[ii].setVisibility(View.VISIBLE);
                }else {
                    holder.itemTitleLayouts[ii].setVisibility(View.GONE);
                }

            }else {
                // Unused cells are INVISIBLE rather than GONE, so the remaining cells keep their
                // grid positions.
                holder.items[ii].setVisibility(View.INVISIBLE);
                holder.itemImages[ii].setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * The view is inflated without a parent; root only supplies the context.
     */
    public static View createView(ViewGroup root) {
        View convertView = LayoutInflater.from(root.getContext()).inflate(
                R.layout.row_like_item, null);

        TimelineLikeViewHolder holder = new TimelineLikeViewHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        holder.likeDescription = (TextView) convertView.findViewById(R.id.like_description);
        holder.createTime = (TextView) convertView.findViewById(R.id.create_time);

        holder.itemLayouts[0] = (LinearLayout) convertView.findViewById(R.id.item_layout1);
        holder.itemLayouts[1] = (LinearLayout) convertView.findViewById(R.id.item_layout2);

        holder.items[0] = (FrameLayout) convertView.findViewById(R.id.item1);
        holder.items[1] = (FrameLayout) convertView.findViewById(R.id.item2);
        holder.items[2] = (FrameLayout) convertView.findViewById(R.id.item3);
        holder.items[3] = (FrameLayout) convertView.findViewById(R.id.item4);
        holder.items[4] = (FrameLayout) convertView.findViewById(R.id.item5);
        holder.items[5] = (FrameLayout) convertView.findViewById(R.id.item6);

        holder.itemImages[0] = (PaImageView) convertView.findViewById(R.id.image1);
        holder.itemImages[1] = (PaImageView) convertView.findViewById(R.id.image2);
        holder.itemImages[2] = (PaImageView) convertView.findViewById(R.id.image3);
        holder.itemImages[3] = (PaImageView) convertView.findViewById(R.id.image4);
        holder.itemImages[4] = (PaImageView) convertView.findViewById(R.id.image5);
        holder.itemImages[5] = (PaImageView) convertView.findViewById(R.id.image6);

        // Each cell has a child with the same id, so the lookup starts from the cell. Searching
        // from the row root would return the first cell's layout every time.
        holder.itemTitleLayouts[0] = (ViewGroup)holder.items[0].findViewById(R.id.title_layout);
        holder.itemTitleLayouts[1] = (ViewGroup)holder.items[1].findViewById(R.id.title_layout);
        holder.itemTitleLayouts[2] = (ViewGroup)holder.items[2].findViewById(R.id.title_layout);
        holder.itemTitleLayouts[3] = (ViewGroup)holder.items[3].findViewById(R.id.title_layout);
        holder.itemTitleLayouts[4] = (ViewGroup)holder.items[4].findViewById(R.id.title_layout);
        holder.itemTitleLayouts[5] = (ViewGroup)holder.items[5].findViewById(R.id.title_layout);

        // Titles have distinct ids, so they can be found from the row root.
        holder.itemTitles[0] = (TextView) convertView.findViewById(R.id.title1);
        holder.itemTitles[1] = (TextView) convertView.findViewById(R.id.title2);
        holder.itemTitles[2] = (TextView) convertView.findViewById(R.id.title3);
        holder.itemTitles[3] = (TextView) convertView.findViewById(R.id.title4);
        holder.itemTitles[4] = (TextView) convertView.findViewById(R.id.title5);
        holder.itemTitles[5] = (TextView) convertView.findViewById(R.id.title6);

        // The cell side is the screen width minus twice the tiny padding and twice the small
        // padding, divided by three. For example, width 1080, tiny padding 6 and small padding 10
        // give (1080 - 12 - 20) / 3 = 349 after integer division.
        final int screenWidth = PapaApplication.getScreenWidth();
        final int padding = getPaddingTiny() * 2;
        final int space = getPaddingSmall() * 2;
        final int width = (screenWidth - padding - space) / 3;
        holder.items[0].getLayoutParams().width = width;
        holder.items[0].getLayoutParams().height = width;
        holder.items[1].getLayoutParams().width = width;
        holder.items[1].getLayoutParams().height = width;
        holder.items[2].getLayoutParams().width = width;
        holder.items[2].getLayoutParams().height = width;

        holder.items[3].getLayoutParams().width = width;
        holder.items[3].getLayoutParams().height = width;
        holder.items[4].getLayoutParams().width = width;
        holder.items[4].getLayoutParams().height = width;
        holder.items[5].getLayoutParams().width = width;
        holder.items[5].getLayoutParams().height = width;

        holder.itemImages[0].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.itemImages[1].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.itemImages[2].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.itemImages[3].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.itemImages[4].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.itemImages[5].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The cell sizes were edited in place on existing layout params, so a layout pass is
        // requested to apply them.
        convertView.requestLayout();
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * The arrays run in parallel: index i in items, itemImages, itemTitleLayouts and itemTitles
     * all refer to the same cell. itemLayouts holds the two cell lines that bindView shows or
     * hides by like count.
     */
    private static class TimelineLikeViewHolder {

        public CircleImageView avatar;
        public TextView username;
        public TextView likeDescription;
        public TextView createTime;

        public LinearLayout[] itemLayouts = new LinearLayout[2];
        public FrameLayout[] items = new FrameLayout[6];
        public PaImageView[] itemImages = new PaImageView[6];
        public ViewGroup[] itemTitleLayouts = new ViewGroup[6];
        public TextView[] itemTitles = new TextView[6];
    }
}
