package me.papa.adapter.row;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.CoPublisherActivity;
import me.papa.copublisher.fragment.CoPublisherRecommendFragment;
import me.papa.fragment.BaseListFragment;
import me.papa.model.CoPublisherTemplateInfo;
import me.papa.model.ImageSize;
import me.papa.model.RowInfo;
import me.papa.utils.FragmentUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.image.PaImageView;

/**
 * Row of up to NUM_IMAGES_PER_ROW co-publisher templates. Each slot shows a thumbnail and the
 * template's code; a tap opens the template to join it.
 */
public class CoPublisherDiscoveryRowAdapter extends BaseRowAdapter {

    public static final int NUM_IMAGES_PER_ROW = 3;

    private static class DiscoveryViewHolder {
        public ViewGroup separator;

        public ViewGroup gapLayout;

        public ActionbarButton moreButton;

        public ViewGroup container;

        /** 底下有三個區塊 (圖+版名) */
        public ViewGroup[] layouts = new ViewGroup[3];

        /** 縮圖 */
        public PaImageView[] images = new PaImageView[3];

        public ViewGroup[] titleLayouts = new ViewGroup[3];

        public TextView[] titles = new TextView[3];

        public TextView[] subtitles = new TextView[3];

        public ImageView[] hotIcons = new ImageView[3];
    }

    /**
     * Fills slot num, which must be 0 to 2 to fit the holder arrays. A fake template hides the
     * whole container, not just this slot, and returns before the slot is made visible. getImage()
     * is dereferenced without a null check.
     */
    private static void bindItem(final DiscoveryViewHolder holder, final int num, int position,
                                 final BaseListFragment fragment, View view,
                                 final CoPublisherTemplateInfo template) {

        // Fake item && return handle
        if (template.isFake()) {
            holder.container.setVisibility(View.GONE);
            return;
        }

        holder.container.setVisibility(View.VISIBLE);

        String imageURL = template.getImage().createImageUrlSize(ImageSize.Image_290);

        holder.layouts[num].setVisibility(View.VISIBLE);

        // An empty URL resets the image to its original drawable, so a recycled slot does not keep
        // the previous thumbnail.
        if (!TextUtils.isEmpty(imageURL)) {
            holder.images[num].setUrl(imageURL);
        } else {
            holder.images[num].initOriginalDrawable();
        }

        // A co-publisher template names no creator and no draft count; its code stands as the
        // title.
        holder.titles[num].setText(AppContext.getContext()
                .getString(R.string.co_invite_code_format, template.getCode()));
        holder.subtitles[num].setVisibility(View.GONE);
        holder.hotIcons[num].setVisibility(View.GONE);
        holder.images[num].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(CoPublisherActivity.ARGUMENTS_KEY_EXTRA_CODE, template.getCode());
                bundle.putBoolean(CoPublisherActivity.INTENT_EXTRA_INVITEE, true);
                intent.putExtras(bundle);
                // The fragment may be detached by the time of the click, and then nothing opens.
                if (fragment.getActivity() != null) {
                    CoPublisherActivity.show(fragment.getActivity(), intent);
                }
            }
        });
    }

    /**
     * A null rowInfo hides the row. Otherwise the holder comes from the tag set in createView.
     */
    public static void bindView(final int position, final BaseListFragment fragment, View view,
                                final RowInfo<CoPublisherTemplateInfo> rowInfo) {

        if (rowInfo == null) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        final DiscoveryViewHolder holder = (DiscoveryViewHolder) view.getTag();

        final int count = rowInfo.getList().size();

        // Only the first row gets top padding. Other rows reset it to 0 because views are
        // recycled.
        view.setPadding(0, position == 0 ? getPadding() : 0, 0, 0);

        holder.separator.setVisibility(rowInfo.isSeparator() ? View.VISIBLE : View.GONE);
        holder.gapLayout.setVisibility(rowInfo.isGap() ? View.VISIBLE : View.GONE);

        holder.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.navigateToInNewActivity(fragment.getActivity(),
                        new CoPublisherRecommendFragment(), null);
            }
        });

        // Every slot is reset to INVISIBLE, not GONE, so unfilled slots keep their width and
        // filled ones stay in their columns. bindItem makes filled slots visible again. More than
        // 3 items would index past the holder arrays.
        holder.layouts[0].setVisibility(View.INVISIBLE);
        holder.layouts[1].setVisibility(View.INVISIBLE);
        holder.layouts[2].setVisibility(View.INVISIBLE);

        for (int i = 0; i < count; i++) {
            bindItem(holder, i, position, fragment, view, rowInfo.getList().get(i));
        }
    }

    public static View createView(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_co_publish_discovery, null);
        final DiscoveryViewHolder holder = new DiscoveryViewHolder();

        holder.separator = (ViewGroup) view.findViewById(R.id.separator);
        holder.moreButton = (ActionbarButton) view.findViewById(R.id.more);
        holder.container = (ViewGroup) view.findViewById(R.id.container);

        holder.layouts[0] = (ViewGroup) view.findViewById(R.id.layout1);
        holder.layouts[1] = (ViewGroup) view.findViewById(R.id.layout2);
        holder.layouts[2] = (ViewGroup) view.findViewById(R.id.layout3);

        holder.hotIcons[0] = (ImageView) holder.layouts[0].findViewById(R.id.hot);
        holder.hotIcons[1] = (ImageView) holder.layouts[1].findViewById(R.id.hot);
        holder.hotIcons[2] = (ImageView) holder.layouts[2].findViewById(R.id.hot);

        holder.titleLayouts[0] = (ViewGroup) holder.layouts[0].findViewById(R.id.title_layout);
        holder.titleLayouts[1] = (ViewGroup) holder.layouts[1].findViewById(R.id.title_layout);
        holder.titleLayouts[2] = (ViewGroup) holder.layouts[2].findViewById(R.id.title_layout);

        holder.titles[0] = (TextView) view.findViewById(R.id.title1);
        holder.titles[1] = (TextView) view.findViewById(R.id.title2);
        holder.titles[2] = (TextView) view.findViewById(R.id.title3);

        holder.subtitles[0] = (TextView) view.findViewById(R.id.subtitle1);
        holder.subtitles[1] = (TextView) view.findViewById(R.id.subtitle2);
        holder.subtitles[2] = (TextView) view.findViewById(R.id.subtitle3);

        // Set image size cell
        holder.images[0] = (PaImageView) view.findViewById(R.id.image1);
        holder.images[1] = (PaImageView) view.findViewById(R.id.image2);
        holder.images[2] = (PaImageView) view.findViewById(R.id.image3);

        int margin = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        // Width splits the screen into 3 columns with 4 margins, minus 2 px. With 1080 px and a 20
        // px margin: (1080 - 80) / 3 - 2 = 331, and the square image side is 331 - 20 = 311.
        final int itemWidth =
                (PapaApplication.getScreenWidth() - margin * (NUM_IMAGES_PER_ROW + 1))
                        / NUM_IMAGES_PER_ROW - 2;
        final int itemHeight = itemWidth - ViewUtils.getDimenPx(R.dimen.normal_middle_margin);

        holder.layouts[0].getLayoutParams().width = itemWidth;
        holder.layouts[1].getLayoutParams().width = itemWidth;
        holder.layouts[2].getLayoutParams().width = itemWidth;
        holder.images[0].getLayoutParams().height = itemHeight;
        holder.images[0].getLayoutParams().width = itemHeight;
        holder.images[1].getLayoutParams().height = itemHeight;
        holder.images[1].getLayoutParams().width = itemHeight;
        holder.images[2].getLayoutParams().height = itemHeight;
        holder.images[2].getLayoutParams().width = itemHeight;

        holder.gapLayout = (ViewGroup) view.findViewById(R.id.gap_layout);

        view.requestLayout();
        view.setTag(holder);

        return view;
    }

}
