/*
 * Builds and fills rows listing image folders for picking a picture. createView tags the inflated
 * row with a ViewHolder, and bindView shows the folder's first image, name and image count.
 * Tapping a row passes its list position to the fragment's navigateToPickImage, so positions must
 * line up with the fragment's folder order.
 */
package me.papa.adapter.row;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.ImageFolder;
import me.papa.publish.fragment.PublishGalleryFragment;

public class GalleryRowAdapter extends BaseRowAdapter {

    public static class ViewHolder {
        public ImageView image;
        public TextView desc;
        public TextView count;
    }

    public static View createView(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View convertView = inflater.inflate(R.layout.row_gallery_item,
                null);

        final ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        holder.desc = (TextView) convertView.findViewById(R.id.desc);
        holder.count = (TextView) convertView.findViewById(R.id.count);

        convertView.setTag(holder);

        return convertView;
    }

    public static void bindView(View convertView, final PublishGalleryFragment fragment, final int position, ImageFolder imageFolder) {
        if (imageFolder == null) {
            return;
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // The folder's first image path is parsed into a Uri and handed to setImageURI as the
        // folder preview.
        Uri imageUri = Uri.parse(imageFolder.getFirstImagePath());
        holder.image.setImageURI(imageUri);

        // The count is converted to text explicitly, because passing an int to setText would be
        // read as a string resource id.
        holder.count.setText(String.valueOf(imageFolder.getCount()));
        holder.desc.setText(imageFolder.getName());

        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so each recycled row reports the folder
                // it currently shows.
                fragment.navigateToPickImage(position);
            }
        });
    }
}
