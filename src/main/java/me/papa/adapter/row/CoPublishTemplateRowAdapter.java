/*
 * Builds and fills a list row for one of the user's co-publish templates. The row shows a
 * thumbnail, the invite code, the draft count, the allow-publish and allow-recommend flags, and
 * the creation and update times. createView inflates the layout and tags it with a holder.
 * bindView reads that holder and fills it from a template. Row clicks and long presses, thumbnail
 * taps and share taps go to the fragment when it implements CoPublisherTemplateListener, each
 * passing the bound template.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.copublisher.fragment.CoPublisherTemplateListener;
import me.papa.fragment.BaseFragment;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.ImageSize;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;

public class CoPublishTemplateRowAdapter extends BaseRowAdapter {

    private static class TemplateViewHolder {

        public PaImageView photo;

        public TextView title;

        public TextView count;

        public ViewGroup allowCoPublish;

        public ViewGroup allowRecommend;

        public TextView createTime;

        public TextView lastUpdateTime;

        public ImageView share;

        public View gapLayout;
    }

    public static void bindView(final int position, View view,
                                final CoPublishTemplateInfo template, final BaseFragment fragment) {
        // A null template leaves the row unchanged.
        if (template != null) {
            TemplateViewHolder holder = (TemplateViewHolder) view.getTag();

            // Only the first row shows the gap layout, which gives the list space above its first
            // entry.
            holder.gapLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            holder.photo.setUrl(template.getImage().createImageUrlSize(ImageSize.Image_290));
            holder.title.setText(AppContext.getContext()
                    .getString(R.string.co_invite_code_format, template.getCode()));
            holder.count.setText(AppContext.getContext()
                    .getString(R.string.co_publish_count, template.getDraftCount()));
            // The two flags are shown through the selected state of their groups, so how they look
            // depends on how the layout styles that state.
            holder.allowCoPublish.setSelected(template.getAllowPublish());
            holder.allowRecommend.setSelected(template.getAllowRecommend());
            holder.lastUpdateTime.setText(Utils.formatTime(template.getUpdateTime()));
            // The creation time is wrapped in a format string, while the update time is shown on
            // its own.
            holder.createTime.setText(
                    AppContext.getContext().getString(R.string.co_create_time_format,
                            Utils.formatTime(template.getCreateTime())));

            // Click handlers are set only when the fragment implements CoPublisherTemplateListener.
            // Otherwise this bind attaches none.
            if (fragment instanceof CoPublisherTemplateListener) {
                final CoPublisherTemplateListener listener = (CoPublisherTemplateListener) fragment;
                // Listeners are replaced on every bind, so each one captures the template this row
                // currently shows.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClickTemplateItem(v, template);
                    }

                });

                // Returns true, so the long press is reported as handled after the listener
                // runs.
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onLongClick(template);

                        return true;
                    }
                });

                holder.photo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A thumbnail tap goes to onClickAudioItem, not to the row's own click
                        // handler.
                        listener.onClickAudioItem(v, template);
                    }

                });

                holder.share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickShare(v, template);
                    }
                });
            }
        }
    }

    public static View createView(ViewGroup parent) {
        final Context context = parent.getContext();

        // Inflating with a null parent means the root element's layout_ attributes are not
        // applied.
        final View view = LayoutInflater.from(context).inflate(R.layout.row_co_publish_template, null);

        final TemplateViewHolder holder = new TemplateViewHolder();
        holder.photo = (PaImageView) view.findViewById(R.id.photo);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.count = (TextView) view.findViewById(R.id.count);
        holder.allowCoPublish = (ViewGroup) view.findViewById(R.id.allow_co_publish);
        holder.allowRecommend = (ViewGroup) view.findViewById(R.id.allow_recommend);
        holder.lastUpdateTime = (TextView) view.findViewById(R.id.last_update_time);
        holder.createTime = (TextView) view.findViewById(R.id.create_time);
        holder.share = (ImageView) view.findViewById(R.id.share);
        // Kept as a plain View, since bindView only changes its visibility.
        holder.gapLayout = view.findViewById(R.id.gap_layout);

        view.setTag(holder);
        return view;
    }

}
