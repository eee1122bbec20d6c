package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.FollowInfo;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;

final class FinderStarfragment$3 implements AdapterView.OnItemClickListener
{
    final FinderStarfragment starfragment;

    FinderStarfragment$3(final FinderStarfragment starfragment) {
        this.starfragment = starfragment;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Positions include header rows, so the header count is subtracted to get the adapter
        // index. With one header, position 1 is item 0.
        final int headerViewsCount = this.starfragment.getListHeaderViewsCount();
        if (position >= 0 && position < this.starfragment.getAdapter().getCount() + headerViewsCount) {
            final FollowInfo info = (FollowInfo) this.starfragment.getAdapter().getItem(position - headerViewsCount);
            // Rows with no item or no user are ignored.
            if (info == null || info.getUser() == null) {
                return;
            }

            GatherUtil.saveStatisticLog(info.getUser().getStatistics());
            // The user is stored before the profile opens, because the profile receives only the
            // id.
            UserStore.getInstance(this.starfragment.getActivity()).put(info.getUser().getId(), info.getUser());
            final Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", info.getUser().getId());
            FragmentUtils.showFragment(this.starfragment.getFragmentManager(), new ProfileFragment(), bundle);
        }
    }
}
