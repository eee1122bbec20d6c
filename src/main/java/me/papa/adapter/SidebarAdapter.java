/*
 * Lists albums for the sidebar and highlights a filter string in each row. The filter text is only
 * stored and passed to SidebarRowAdapter at bind time; rows are not removed by it. Each album is
 * replaced by the AlbumStore's local copy before binding, so rows show the stored state rather
 * than the instance held in the list.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.SidebarRowAdapter;
import me.papa.home.fragment.SidebarFragment;
import me.papa.model.AlbumInfo;
import me.papa.store.AlbumStore;

public class SidebarAdapter extends AbstractAdapter<AlbumInfo> {
    /**
     * Current filter string handed to every row bind; null until filter is called.
     */
    private String filterText;
    private SidebarFragment fragment;

    public SidebarAdapter(Context context, SidebarFragment fragment) {
        items = new ArrayList<AlbumInfo>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public void addItem(List<AlbumInfo> items) {
        this.items.addAll(items);
    }

    @Override
    public void addItem(AlbumInfo info) {
        items.add(info);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    public void filter(String filterText) {
        this.filterText = filterText;
        // Skips the refresh when there are no rows to redraw.
        if (!isEmpty())
            notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = SidebarRowAdapter.createView(parent);
        }

        // Looks the album up in AlbumStore's local copy, so the row shows the stored state rather
        // than the instance in items.
        AlbumInfo albumInfo = AlbumStore.getInstance().getLocal(items.get(position));
        SidebarRowAdapter.bindView(position, fragment, convertView, albumInfo, filterText);

        return convertView;
    }
}
