/*
 * Holds ContactInfo entries for a contacts list and shows each one in a FriendsContactsRowAdapter
 * row bound with the fragment.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FriendsContactsRowAdapter;
import me.papa.fragment.FinderContactsFragment;
import me.papa.model.ContactInfo;

/**
 * 朋友列表的adapter
 * 
 */
public class FriendsContactsAdapter extends BaseAdapter {

    private List contacts;

    protected FinderContactsFragment fragment;

    public FriendsContactsAdapter(FinderContactsFragment fragment){
        this.fragment = fragment;
        contacts = new ArrayList();
    }

    /**
     * Neither this method nor addAllContacts calls notifyDataSetChanged, so the list view shows
     * the change only after that is called.
     */
    public final void clear(){
        contacts.clear();
    }

    public final void addAllContacts(List list){
        contacts.addAll(list);
    }

    @Override
    public int getCount(){
        return contacts.size();
    }

    @Override
    public Object getItem(int position){
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    /**
     * Returns the live list, so changes made through it show up in getCount and getItem.
     */
    public List getList(){
        return contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v;

        if(convertView != null){
            v = convertView;
        }else{
            v = FriendsContactsRowAdapter.createView(parent);
        }

        FriendsContactsRowAdapter.bindView(v, (ContactInfo)contacts.get(position), fragment);

        return v;
    }

}
