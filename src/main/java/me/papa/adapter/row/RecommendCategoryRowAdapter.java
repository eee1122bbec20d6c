/*
 * Builds and fills a list row that shows recommended categories side by side in two slots, each
 * with an image and a title. createView inflates the row, gives both slots the same computed width
 * and height, and stores their child views in a holder set as the view's tag. bindView reads that
 * tag back, so every view passed to bindView must have come from createView. The slot sizes are
 * computed once, when the class loads, from the screen width and the photo ratio resources.
 */
package me.papa.adapter.row;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.home.fragment.TimelineFragment;
import me.papa.model.RecommendRegisterInfo;
import me.papa.utils.CollectionUtils;
import me.papa.widget.image.PaImageView;

public class RecommendCategoryRowAdapter extends BaseRowAdapter {
    /**
     * The photo width and height resources together give the aspect ratio that every slot keeps.
     */
    private static int photoWidth = AppContext.getInteger(R.integer.recommend_photo_width);
    private static int photoHeight = AppContext.getInteger(R.integer.recommend_photo_height);
    /**
     * Half of the screen width left after one small padding, so two slots plus the gap between
     * them span the screen; a 720 px screen with 10 px padding gives (720 - 10) / 2 = 355.
     */
    private static int itemWidth = (PapaApplication.getScreenWidth() - getPaddingSmall()) / 2;
    /**
     * Multiplied before dividing so integer division loses at most one pixel; with a 355 px width
     * and a 300 by 200 photo ratio, 355 * 200 / 300 = 236.
     */
    private static int itemHeight = itemWidth * photoHeight / photoWidth;

    public static void bindView(final int position, View convertView, List<RecommendRegisterInfo> infoList, final TimelineFragment fragment) {
        // The first row sits flush with the top, and every later row gets a small top padding as
        // the gap between rows.
        if (position == 0) {
            convertView.setPadding(0, 0, 0, 0);
        } else {
            convertView.setPadding(0, getPaddingSmall(), 0, 0);
        }

        if(!CollectionUtils.isEmpty(infoList)){
            final RecommendCategoryViewHolder holder = (RecommendCategoryViewHolder) convertView.getTag();
            // Both slots are hidden first because a recycled row may still show a slot from an
            // earlier bind. INVISIBLE rather than GONE keeps an unused slot's space, so a lone
            // item stays at half width.
            holder.itemLayouts[0].setVisibility(View.INVISIBLE);
            holder.itemLayouts[1].setVisibility(View.INVISIBLE);
            int size = infoList.size();
            // Entry i fills slot i, so the list maps onto the first and second slot in order.
            for (int i = 0; i < size; i++) {
                holder.itemLayouts[i].setVisibility(View.VISIBLE);

                final int index = i;
                final RecommendRegisterInfo info = infoList.get(i);
                holder.itemTexts[index].setText(info.getTitle());
                holder.itemLayouts[index].setSelected(false);
                String imageUrl = info.getImageString();
                if(!TextUtils.isEmpty(imageUrl)){
                    // A transparent placeholder replaces whatever image the recycled slot held
                    // until the new URL loads.
                    Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
                    holder.itemImages[index].setOriginalDrawable(drawable);

                    holder.itemImages[index].setUrl(imageUrl);
                    // Asks the shared image cache to load the same URL, passing no callback.
                    PaImageCache.getInstance().loadBitmap(imageUrl, null, false, false);
                }

                final ViewGroup mask = holder.masks[i];
                holder.itemLayouts[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent; the slot sizes are set by hand below.
        View convertView = inflater.inflate(R.layout.row_recommend_category, null);

        RecommendCategoryViewHolder holder = new RecommendCategoryViewHolder();
        holder.itemLayouts[0] = (ViewGroup)convertView.findViewById(R.id.item_layout1);
        holder.itemLayouts[1] = (ViewGroup) convertView.findViewById(R.id.item_layout2);
        holder.itemImages[0] = (PaImageView)convertView.findViewById(R.id.item_image1);
        holder.itemImages[1] = (PaImageView)convertView.findViewById(R.id.item_image2);
        holder.masks[0] = (ViewGroup)holder.itemLayouts[0].findViewById(R.id.mask);
        holder.masks[1] = (ViewGroup) holder.itemLayouts[1].findViewById(R.id.mask);
        holder.itemTexts[0] = (TextView)convertView.findViewById(R.id.item_text1);
        holder.itemTexts[1] = (TextView)convertView.findViewById(R.id.item_text2);
        holder.selectButtons[0] = (ImageView) holder.itemLayouts[0].findViewById(R.id.select_button);
        holder.selectButtons[1] = (ImageView) holder.itemLayouts[1].findViewById(R.id.select_button);

        // Writing straight into the existing layout params and then requesting layout applies the
        // computed size to both slots.
        holder.itemLayouts[0].getLayoutParams().width = holder.itemLayouts[1].getLayoutParams().width = itemWidth;
        holder.itemLayouts[0].getLayoutParams().height = holder.itemLayouts[1].getLayoutParams().height = itemHeight;

        convertView.requestLayout();

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Holds the per-slot child views, index 0 for the first slot and 1 for the second, filled once
     * by createView and read on every bind.
     */
    private static class RecommendCategoryViewHolder {
        public ViewGroup[] itemLayouts = new ViewGroup[2];
        public PaImageView[] itemImages = new PaImageView[2];
        public ViewGroup[] masks = new ViewGroup[2];
        public TextView[] itemTexts = new TextView[2];
        public ImageView[] selectButtons = new ImageView[2];
    }
}
