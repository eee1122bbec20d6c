/*
 * Renders a feed activity row: the author's avatar and name, a like count line, the time, and a
 * grid of up to six liked posts in two rows of three. createView inflates the layout, collects the
 * views into a holder stored as the tag, and sizes all six cells as equal squares. bindView reads
 * that holder, fills the header from the item's author and the grid from its likes, and sends taps
 * to the list fragment. The avatar goes to the user link listener; each cell goes to
 * onLikeItemLinkClick with its page and cell index. Both taps are logged to analytics.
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
import me.papa.model.FeedActivityInfo;
import me.papa.model.LikeInfo;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;

public class FeedActivityRowAdapter extends BaseRowAdapter {

    /**
     * items, images and titles share the indexes 0 to 5 in grid order; itemLayouts[0] holds cells
     * 0 to 2 and itemLayouts[1] holds cells 3 to 5, judging by the visibility rule in bindView.
     */
    private static class FeedActivityRowHolder {

        public CircleImageView userAvatar;

        public TextView username;

        public TextView likeDescription;

        public TextView createTime;

        public LinearLayout[] itemLayouts = new LinearLayout[2];

        public FrameLayout[] items = new FrameLayout[6];

        public PaImageView[] images = new PaImageView[6];

        public TextView[] titles = new TextView[6];

    }

    /**
     * Forwards the tap to the fragment first, then logs a "c_favor_post" click.
     */
    private static void notifyLikeItemClick(BaseListFragment listFragment, PostInfo postInfo, int pageIndex, int index) {

        listFragment.onLikeItemLinkClick(postInfo, pageIndex, index);

        AnalyticsManager.getAnalyticsLogger().logOnClick(listFragment, "c_favor_post");

    }

    /**
     * Does nothing when item is null or has no likes, so the reused view keeps its old content.
     * context is not read. item.getAuthor() is used without a null check.
     */
    public static void bindView(View root, Context context, final BaseListFragment listFragment, final int pageIndex, final FeedActivityInfo item) {

        if (item != null && !CollectionUtils.isEmpty(item.getLikes())) {

            FeedActivityRowHolder holder = (FeedActivityRowHolder) root.getTag();

            String createTimeStr = Utils.formatTime(item.getCreateTime());

            String userAvatar = item.getAuthor().avatarMid();

            final List<LikeInfo> likeList = item.getLikes();

            int likeCount = likeList.size();

            // An empty avatar URL falls back to the default drawable.
            if (!TextUtils.isEmpty(userAvatar)) {
                holder.userAvatar.setUrl(userAvatar, false);
            } else {
                holder.userAvatar.initOriginalDrawable();
            }

            holder.userAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listFragment != null) {

                        listFragment.getUserLinkClickListener().onClick(item.getAuthor());

                        AnalyticsManager.getAnalyticsLogger().logOnClick(listFragment, "c_avatar");
                    }

                }
            });
            holder.username.setText(item.getAuthor().getName());
            // The count is the full number of likes, which can be more than the six cells shown.
            holder.likeDescription.setText(AppContext.getString(R.string.like_description, likeCount));
            holder.createTime.setText(createTimeStr);

            // The second row is shown only with more than three likes. For example, 4 likes show
            // both rows with cells 0 to 3 filled; 2 likes show only the first row.
            if (likeCount > 3) {
                holder.itemLayouts[0].setVisibility(View.VISIBLE);
                holder.itemLayouts[1].setVisibility(View.VISIBLE);
            } else {
                holder.itemLayouts[0].setVisibility(View.VISIBLE);
                holder.itemLayouts[1].setVisibility(View.GONE);
            }

            for (int i = 0; i < 6; i++) {

                if (i < likeCount) {

                    holder.items[i].setVisibility(View.VISIBLE);

                    holder.images[i].setVisibility(View.VISIBLE);

                    // Each like is converted to a PostInfo, which is then both displayed and
                    // passed to the click handler.
                    final PostInfo postInfo = LikeInfo.convertToPostInfo(likeList.get(i));

                    String imageUrl = postInfo.getImageMini();

                    if (!TextUtils.isEmpty(imageUrl)) {

                        holder.images[i].setUrl(imageUrl);

                    }
                    // A final copy of i, because the anonymous listener cannot capture the
                    // changing loop variable.
                    final int index = i;

                    holder.items[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyLikeItemClick(listFragment, postInfo, pageIndex, index);
                        }
                    });
                    // The played count appears only when it is positive; zero hides the label.
                    if (postInfo.getPlayedCount() > 0) {
                        holder.titles[i].setText(String.valueOf(postInfo.getPlayedCount()));
                        holder.titles[i].setVisibility(View.VISIBLE);

                    } else {
                        holder.titles[i].setVisibility(View.GONE);
                    }

                } else {

                    // INVISIBLE rather than GONE, so empty cells keep their space and the filled
                    // cells stay in their grid columns.
                    holder.items[i].setVisibility(View.INVISIBLE);

                    holder.images[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public static View createView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View root = inflater.inflate(R.layout.row_feed_activity_item, null);

        FeedActivityRowHolder holder = new FeedActivityRowHolder();

        holder.userAvatar = (CircleImageView) root.findViewById(R.id.user_avatar);

        holder.username = (TextView) root.findViewById(R.id.username);

        holder.likeDescription = (TextView) root.findViewById(R.id.like_description);

        holder.createTime = (TextView) root.findViewById(R.id.create_time);

        holder.itemLayouts[0] = (LinearLayout) root.findViewById(R.id.item_layout1);

        holder.itemLayouts[1] = (LinearLayout) root.findViewById(R.id.item_layout2);

        holder.items[0] = (FrameLayout) root.findViewById(R.id.item1);

        holder.items[1] = (FrameLayout) root.findViewById(R.id.item2);

        holder.items[2] = (FrameLayout) root.findViewById(R.id.item3);

        holder.items[3] = (FrameLayout) root.findViewById(R.id.item4);

        holder.items[4] = (FrameLayout) root.findViewById(R.id.item5);

        holder.items[5] = (FrameLayout) root.findViewById(R.id.item6);

        holder.images[0] = (PaImageView) root.findViewById(R.id.image1);

        holder.images[1] = (PaImageView) root.findViewById(R.id.image2);

        holder.images[2] = (PaImageView) root.findViewById(R.id.image3);

        holder.images[3] = (PaImageView) root.findViewById(R.id.image4);

        holder.images[4] = (PaImageView) root.findViewById(R.id.image5);

        holder.images[5] = (PaImageView) root.findViewById(R.id.image6);

        holder.titles[0] = (TextView) root.findViewById(R.id.title1);

        holder.titles[1] = (TextView) root.findViewById(R.id.title2);

        holder.titles[2] = (TextView) root.findViewById(R.id.title3);

        holder.titles[3] = (TextView) root.findViewById(R.id.title4);

        holder.titles[4] = (TextView) root.findViewById(R.id.title5);

        holder.titles[5] = (TextView) root.findViewById(R.id.title6);


        // One third of the screen width after two tiny and two small paddings, using integer
        // division. For example, with a 1080 px screen, tiny 4 and small 8, the result is (1080 -
        // 8 - 16) / 3 = 352 px per cell.
        int width = (PapaApplication.getScreenWidth() - getPaddingTiny() * 2 - getPaddingSmall() * 2) / 3;

        // Width and height are both set to the same value, which makes every cell square.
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


        // A transparent placeholder, shown in each cell until a loaded image replaces it.
        holder.images[0].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        holder.images[1].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        holder.images[2].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        holder.images[3].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        holder.images[4].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));

        holder.images[5].setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Makes the changed layout params take effect.
        root.requestLayout();

        root.setTag(holder);

        return root;
    }


}
