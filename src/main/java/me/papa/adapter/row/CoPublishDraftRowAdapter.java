/*
 * Builds and fills a list row for one co-publish draft, showing a photo, the author's name, the
 * creation time and a publish button. createView inflates the layout and tags it with a holder of
 * those views. bindView reads the holder and attaches listeners that capture the given draft and
 * row position. publishDraft stores a pending post with PendingPostService, then launches
 * PublishActivity with that post's key, so the publish screen can look the post up. Long presses
 * on the row or the name go to the optional CoPublishDraftClickListener.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.activity.PublishActivity;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.listener.CoPublishDraftClickListener;
import me.papa.model.CoPublishDraftInfo;
import me.papa.model.ImageSize;
import me.papa.pendingpost.PendingPost;
import me.papa.publish.widget.PublishPreviewDialog;
import me.papa.service.PendingPostService;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Utils;
import me.papa.widget.image.PaImageView;

public class CoPublishDraftRowAdapter extends BaseRowAdapter {

    private static class DraftViewHolder {

        public PaImageView photo;

        public TextView lastUpdateTime;

        public TextView userName;

        public ImageView publishButton;
    }

    public static void bindView(final int position, View view, final CoPublishDraftInfo info,
                                final BaseFragment fragment, final CoPublishDraftClickListener listener) {
        // A null draft leaves the view exactly as it was, including any listeners from an earlier
        // bind.
        if (info != null) {
            DraftViewHolder holder = (DraftViewHolder) view.getTag();

            view.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onLongItemClick(position, info);
                    }

                    // Returning false reports the long press on the row as not consumed.
                    return false;
                }
            });

            if (info.getImage() != null) {
                holder.photo.setUrl(info.getImage().createImageUrlSize(ImageSize.Image_290));

                holder.photo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PublishPreviewDialog(fragment, v, info.getAudio(), info.getImage())
                                .show();
                    }
                });
            } else {
                // Clearing the listener keeps a recycled row from opening the preview of a draft
                // it showed before.
                holder.photo.setOnClickListener(null);
            }

            holder.userName.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onLongItemClick(position, info);
                    }

                    // Unlike the row, the name consumes the long press, so its click listener does
                    // not also fire when the press ends.
                    return true;
                }
            });

            if (info.getUser() != null) {
                holder.userName.setText(info.getUser().getName());

                holder.userName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.getUserLinkClickListener().onClick(info.getUser());
                    }
                });
            } else {
                // With no user, tapping the name publishes the draft instead of opening a profile.
                holder.userName.setText(R.string.anonymous_user);

                holder.userName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishDraft(info, fragment);
                    }
                });
            }

            holder.lastUpdateTime.setText(Utils.formatTime(info.getCreateTime()));

            holder.publishButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Publishing needs both an image and an audio; without either, the tap does
                    // nothing.
                    if (info.getImage() != null && info.getAudio() != null) {
                        publishDraft(info, fragment);
                    }
                }
            });
        }

    }

    private static void publishDraft(final CoPublishDraftInfo info, BaseFragment fragment) {
        // Stays empty when the draft has no tags, and is passed on unchanged in that case.
        String json = "";

        if (!CollectionUtils.isEmpty(info.getTags())) {
            json = CaptionUtil.getTagJsonString(info.getTags());
        }

        PendingPost post = PendingPost.create(info.getId(), info.getImage(),
                info.getAudio(), json);

        // If PendingPost.create returns null, nothing is stored and no screen is launched.
        if (post != null) {
            // The post is stored before the activity starts, because the arguments carry only its
            // key.
            PendingPostService.putPendingPost(post);

            Bundle args = new Bundle();
            // These literal string keys must match the ones the publish screens read.
            args.putBoolean("PublishCommitFragment.INTENT_EXTRA_CO_PUBLISH", true);
            args.putBoolean("PublishCommitFragment.INTENT_EXTRA_CO_PUBLISH_DRAFTS", true);
            args.putBoolean("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_FROM_DRAFT", true);
            args.putString("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", post.getKey());
            args.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE", 1);
            Intent intent = new Intent();
            intent.putExtra("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
                    PublishType.Commit.getValue());
            intent.putExtras(args);

            PublishActivity.show(fragment.getActivity(), intent, 0);
        }
    }

    public static View createView(ViewGroup parent) {
        final Context context = parent.getContext();

        // Inflating with a null parent means the root element's layout_ attributes are not
        // applied.
        final View view = LayoutInflater.from(context).inflate(R.layout.row_co_publish_drafts, null);

        final DraftViewHolder holder = new DraftViewHolder();
        holder.photo = (PaImageView) view.findViewById(R.id.photo);
        holder.lastUpdateTime = (TextView) view.findViewById(R.id.last_update_time);
        holder.userName = (TextView) view.findViewById(R.id.item2);
        holder.publishButton = (ImageView) view.findViewById(R.id.item4);

        view.setTag(holder);

        return view;
    }

}
