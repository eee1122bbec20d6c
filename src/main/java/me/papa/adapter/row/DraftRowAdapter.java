/*
 * Shows one pending post draft as a row with a thumbnail, text and creation time. createView
 * inflates the layout and stores a holder as the tag; bindView reads that tag back, so it needs
 * views made by createView. The thumbnail comes from the in-memory image cache when it is there;
 * otherwise a load task is started for the file path.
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
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.Utils;

/**
 * 说明：草稿列表Row
 */
public class DraftRowAdapter {

    private static class DraftRowHolder {

        public ImageView photo;

        public TextView content;

        public TextView createTime;

    }

    /**
     * fragment and position are not read. A null item leaves the view exactly as it was.
     */
    public static void bindView(BaseListFragment fragment, View root, PendingPost item, int position) {

        if (item != null) {

            DraftRowHolder holder = (DraftRowHolder) root.getTag();

            String imagePath = item.getImageFilePath();

            String title = item.getTitle();

            String content = item.getSyncText();

            long createTime = item.getCreateTime();

            // Looks only in memory, so this call does not read the file.
            Bitmap imageBitmap = PaImageCache.getInstance().preLoadBitmapFromMemory(imagePath);

            // Set even when null, which clears a reused row's old image before the load task fills
            // it.
            holder.photo.setImageBitmap(imageBitmap);

            if (imageBitmap == null) {
                ShowLocalImageTask.load(imagePath, holder.photo);
            }

            // Sync text is preferred over the title. When both are empty, the text is cleared.
            if (!TextUtils.isEmpty(content)) {
                holder.content.setText(content);
            } else if (!TextUtils.isEmpty(title)) {
                holder.content.setText(title);
            } else {
                holder.content.setText("");
            }

            // Formatted with Utils.formatTime from the draft's stored creation time.
            holder.createTime.setText(Utils.formatTime(createTime));
        }
    }

    public static View createView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View root = inflater.inflate(R.layout.row_draft, null);

        DraftRowHolder holder = new DraftRowHolder();

        holder.photo = (ImageView) root.findViewById(R.id.photo);

        holder.content = (TextView) root.findViewById(R.id.content);

        holder.createTime = (TextView) root.findViewById(R.id.create_time);

        root.setTag(holder);

        return root;
    }
}
