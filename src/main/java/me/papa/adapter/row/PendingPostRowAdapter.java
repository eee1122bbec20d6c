/*
 * Shows one PendingPost in a row_draft view: createView inflates it and keeps a
 * PendingPostRowHolder as its tag, and bindView fills the photo, the text and a status line from
 * the post. A failed post's row gets a click listener that hands the post to
 * PendingPostService.configure and then binds the row again. Any other status clears that
 * listener.
 */
package me.papa.adapter.row;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.fragment.BaseListFragment;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.Utils;

/**
 * Row of a post that is still being published: its photo, its text and its state. A failed post
 * is sent again when its row is tapped.
 */
public class PendingPostRowAdapter {

    private static class PendingPostRowHolder {

        public ImageView photo;

        public TextView content;

        public TextView status;
    }

    public static void bindView(final View root, final PendingPost item, final BaseListFragment fragment,
            final boolean needPlaceToTopAfterRemove) {

        if (item == null) {
            return;
        }

        final PendingPostRowHolder holder = (PendingPostRowHolder) root.getTag();

        String imagePath = item.getImageFilePath();
        // The memory cache is tried first; setting its result, even null, clears the picture the
        // view showed before, and only a miss with a non-empty path loads the file.
        Bitmap imageBitmap = PaImageCache.getInstance().preLoadBitmapFromMemory(imagePath);
        holder.photo.setImageBitmap(imageBitmap);
        if (imageBitmap == null && !TextUtils.isEmpty(imagePath)) {
            ShowLocalImageTask.load(imagePath, holder.photo);
        }

        String content = item.getSyncText();
        // Empty sync text falls back to the title.
        if (TextUtils.isEmpty(content)) {
            content = item.getTitle();
        }
        holder.content.setText(content);

        if (item.getStatus() == PendingPost.Status.STATUS_FAILED.getValue()) {
            holder.status.setText(R.string.publish_failed);
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PendingPostService.configure(item);
                    // Rebinding right after configure shows whatever status the item holds after
                    // that call.
                    bindView(root, item, fragment, needPlaceToTopAfterRemove);
                }
            });
        } else {
            // Posts that have not failed show their creation time in place of a state.
            holder.status.setText(Utils.formatTime(item.getCreateTime()));
            root.setOnClickListener(null);
        }
    }

    public static View createView(ViewGroup parent) {

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_draft, null);

        PendingPostRowHolder holder = new PendingPostRowHolder();

        holder.photo = (ImageView) root.findViewById(R.id.photo);

        holder.content = (TextView) root.findViewById(R.id.content);

        holder.status = (TextView) root.findViewById(R.id.create_time);

        root.setTag(holder);

        return root;
    }
}
