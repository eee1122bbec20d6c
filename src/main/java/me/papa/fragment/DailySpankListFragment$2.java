package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.papa.R;

/**
 * Action bar with a back button, a custom view holding a search button, and no title text.
 */
final class DailySpankListFragment$2 extends BaseFragment.StandardActionBar {

    @Override
	public final boolean hasBackButton() {
        return true;
    }

    @Override
    public final View createCustomView(LayoutInflater inflater, ViewGroup container) {
        // With a non-null container, this attaches the layout and returns the container itself, so
        // the lookup searches the whole container.
        View view = inflater.inflate(2130903047, container);
        ImageView searchView = (ImageView) view.findViewById(R.id.search_file_button);
        searchView.setOnClickListener(new DailySpankListFragment$2$1(this));

        return view;
    }

    @Override
	public final String getTitle() {
        return null;
    }
    
	final DailySpankListFragment outerFragment;

	DailySpankListFragment$2(DailySpankListFragment p1, BaseFragment p2) {
		p2.super();
		this.outerFragment = p1;
	}

}
