/*
 * Backs a list of PaBiInfo items for PaBiShopFragment. It takes its context from the fragment's
 * activity, so it has to be created once the fragment is attached. Building and binding the rows
 * is handed to PaBiRowAdapter.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.PaBiRowAdapter;
import me.papa.fragment.PaBiShopFragment;
import me.papa.model.PaBiInfo;

public class PabiAdapter extends AbstractAdapter<PaBiInfo>{
    private PaBiShopFragment fragment;

    public PabiAdapter(PaBiShopFragment fragment) {
        super();
        this.fragment = fragment;
        items = new ArrayList<PaBiInfo>();
        this.context = fragment.getActivity();
    }
    
    @Override
    public void addItem(List<PaBiInfo> itemList) {
        items.addAll(itemList);
    }

    @Override
    public void addItem(PaBiInfo item) {
        items.add(item);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is created only when no recycled view is given. It is bound on every call with its
     * item, position and the fragment.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = PaBiRowAdapter.create(parent);
        }
        PaBiRowAdapter.bindView(convertView, context, items.get(position), position, fragment);
        return convertView;
    }

}
