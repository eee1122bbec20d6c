package me.papa.adapter;

import android.view.View;

import me.papa.model.DailySpankInfo;

/**
 * Opens the detail of the item at the position captured at bind time.
 */
final class DailySpankListAdapter$2 implements android.view.View.OnClickListener
{

    final DailySpankListAdapter adapter;
    private final int position;

    DailySpankListAdapter$2(DailySpankListAdapter owner, int i)
    {
        adapter = owner;
        position = i;
    }

    public final void onClick(View view)
    {
        // Does nothing when the adapter has no fragment.
        if(adapter.fragment != null)
            adapter.fragment.openDetail((DailySpankInfo)adapter.items.get(position));
    }
}
