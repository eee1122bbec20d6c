/*
 * Keeps invite contacts in its own list, items2, which the add and clear methods change and which
 * the count, lookup, getList and getView calls read. InviteContactsRowAdapter inflates each row
 * and fills it with the contact and the owning fragment.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.InviteContactsRowAdapter;
import me.papa.fragment.InviteContactsFragment;
import me.papa.model.ContactInfo;

public class InviteContactsAdapter extends AbstractAdapter<ContactInfo> {
    protected InviteContactsFragment fragment;
    /**
     * Created empty in the constructor and never replaced, so a list returned by getList shows
     * later adds and clears.
     */
    private List<ContactInfo> items2;

    public InviteContactsAdapter(InviteContactsFragment inviteContactsFragment, Context context) {
        this.fragment = inviteContactsFragment;
        this.items2 = new ArrayList<ContactInfo>();
    }

    public void addItem(int position, List<ContactInfo> item) {
        // Inserts the whole batch at position and shifts later entries down; for example, adding
        // [x,y] at 1 to [A,B] gives [A,x,y,B].
        this.items2.addAll(position, item);
    }

    @Override
    public void addItem(int position, ContactInfo item) {
        this.items2.add(position, item);
    }

    @Override
    public void addItem(List<ContactInfo> item) {
        this.items2.addAll(item);
    }

    @Override
    public void addItem(ContactInfo item) {
    }

    @Override
    public void clearItem() {
        this.items2.clear();
    }

    @Override
    public int getCount() {
        return items2.size();
    }

    @Override
    public Object getItem(int position) {
        return items2.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a contact's id changes when items are inserted ahead of it.
        return position;
    }

    @Override
    public List<ContactInfo> getList() {
        return items2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        if (rowView == null) {
            rowView = InviteContactsRowAdapter.createView(parent);
        }

        InviteContactsRowAdapter.bindView(rowView, items2.get(position), fragment);

        return rowView;
    }
}
