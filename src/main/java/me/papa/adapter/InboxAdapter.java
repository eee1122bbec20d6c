/*
 * Backs a message inbox list in which each row decides whether to show a timestamp by comparing
 * its creation time with the previous row's. The add methods that take a list reverse it in place
 * before appending or prepending, so callers get their lists back reversed. getView sets the time
 * flag on the item, computes the start of today, and hands both to InboxRowAdapter for binding.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.papa.adapter.row.InboxRowAdapter;
import me.papa.fragment.InboxFragment;
import me.papa.model.InboxInfo;

public class InboxAdapter extends AbstractAdapter<InboxInfo> {
    /**
     * Two minutes: 2 * 60 * 1000 = 120000, compared against the difference of getCreateTime
     * values.
     */
    private int timeGapMillis = 2 * 60 * 1000;
    private InboxFragment fragment;

    public InboxAdapter(Context context, List<InboxInfo> items, InboxFragment fragment) {
        // Uses the given list directly as the backing list, so changes made through the adapter
        // show in the caller's list.
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public InboxAdapter(Context context, InboxFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Creates a list only when none is set yet.
        if (items == null) items = new ArrayList<InboxInfo>();
    }

    @Override
    public void addItem(int index, InboxInfo info) {
        items.add(index, info);
    }

    @Override
    public void addItem(List<InboxInfo> list) {
        // Reverses the caller's list in place before appending, so [m1, m2, m3] is appended as m3,
        // m2, m1.
        Collections.reverse(list);
        items.addAll(list);
    }

    @Override
    public void addItem(InboxInfo info) {
        items.add(info);
    }

    public void addReversalItem(List<InboxInfo> list) {
        Collections.reverse(list);
        items.addAll(list);
    }

    public void addReversalTopItem(List<InboxInfo> list) {
        Collections.reverse(list);
        // Prepends the reversed batch, so [m1, m2] passed here ends up as m2, m1 at the top of the
        // list.
        items.addAll(0, list);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = InboxRowAdapter.createView(parent);
        }

        InboxInfo inboxInfo = items.get(position);
        // The first row always shows its time. Any other row shows it only when its time exceeds
        // the previous row's by more than 120000, so a gap of 150000 shows the time and a gap of
        // 90000 does not.
        inboxInfo.setShowTime(position == 0
                || ((inboxInfo.getCreateTime() - items.get(position - 1).getCreateTime()) > timeGapMillis));
        // Start of today: hour, minute, second and millisecond are set to 0.
        Calendar thisCalendarDate = Calendar.getInstance();
        thisCalendarDate.set(thisCalendarDate.get(Calendar.YEAR), thisCalendarDate.get(Calendar.MONTH),
                thisCalendarDate.get(Calendar.DAY_OF_MONTH), 0, 0);
        thisCalendarDate.set(Calendar.SECOND, 0);
        thisCalendarDate.set(Calendar.MILLISECOND, 0);

        InboxRowAdapter.bindView(fragment, context, convertView, inboxInfo, position, thisCalendarDate.getTimeInMillis());

        return convertView;
    }

    public void remove(InboxInfo info) {
        if (info != null) {
            // A null info is ignored; otherwise only the first equal entry is removed.
            items.remove(info);
        }
    }

    @Override
    public void removeAll(List<InboxInfo> list) {
        items.removeAll(list);
    }

    @Override
    public Object removeItem(int index) {
        return items.remove(index);
    }

}
