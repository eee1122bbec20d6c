/*
 * Backs a list of image folders for the gallery publishing screen. Folders are kept in a flat
 * list, and each row view is created once and then rebound by GalleryRowAdapter with the owning
 * fragment, the row position and the folder.
 */
package me.papa.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GalleryRowAdapter;
import me.papa.model.ImageFolder;
import me.papa.publish.fragment.PublishGalleryFragment;
import me.papa.utils.CollectionUtils;

public class GalleryAdapter extends AbstractAdapter<ImageFolder> {
    private PublishGalleryFragment fragment;

    /**
     * The fragment must already be attached, because its activity supplies the context and the
     * layout inflater.
     */
    public GalleryAdapter(PublishGalleryFragment fragment) {
        items = new ArrayList<ImageFolder>();
        context = fragment.getActivity();
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public void addItem(List<ImageFolder> list) {
        items.addAll(list);
    }

    @Override
    public void addItem(ImageFolder info) {
        items.add(info);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public ImageFolder getItem(int position) {
        // An empty list or an out-of-range position gives null instead of throwing.
        if (!CollectionUtils.isEmpty(items) && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = GalleryRowAdapter.createView(viewGroup);
        }

        // Unlike getItem, this lookup is unchecked, so a bad position throws.
        ImageFolder info = items.get(position);
        GalleryRowAdapter.bindView(convertView, fragment, position, info);
        return convertView;
    }
}
