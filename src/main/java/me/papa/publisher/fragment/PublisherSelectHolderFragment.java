/*
 * Builds the screen for picking users to mention. It hosts a one-tab pager whose only page is the
 * followed-users list, and it drives a search launch and the action-bar close and done buttons.
 * The done button's label tracks how many users are in the activity's selected map, and list pages
 * report changes through onAtSelectChanged. Pressing done serializes the selection, merges it into
 * the persisted recently-mentioned map, and returns it to the caller as the activity result before
 * finishing.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseFragment;
import me.papa.model.AtInfo;
import me.papa.widget.ActionbarButton;
import me.papa.widget.PagerSlidingTabStrip;

public class PublisherSelectHolderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * One inflated tab view per tab name; its length is also the pager's page count, so setupTabs
     * must run before the adapter is asked for its count.
     */
    private View[] tabViews;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private FollowPageAdapter pageAdapter;
    /**
     * Assigned only when the action bar builds its right-hand view, so onAtSelectChanged relies on
     * that having happened first.
     */
    protected ActionbarButton doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(getLayoutResource(), null);

        viewPager = (ViewPager) returnView.findViewById(R.id.pager);
        returnView.findViewById(R.id.search).setOnClickListener(this);
        tabStrip = (PagerSlidingTabStrip) returnView.findViewById(R.id.indicator);
        // A single tab name gives the adapter a count of 1, which later hides the tab strip.
        setupTabs(new String[] { getString(R.string.friends_papa) }, 0);

        return returnView;
    }

    /**
     * Inflates one tab label per name and colours the label at selectedPosition red and the rest
     * dark gray. It then binds the strip to the pager and keeps the colours in step with the
     * selected page through the page-change listener.
     */
    private void setupTabs(String[] tabNames, int selectedPosition) {
        tabViews = new View[tabNames.length];
        for (int i = 0; i < tabNames.length; i++) {
            final View thisView = View.inflate(getActivity(), R.layout.layout_normal_tab, null);
            tabViews[i] = thisView;
            TextView tagName = (TextView) thisView.findViewById(R.id.tag_name);
            // Labels shrink to 14sp only when there are three or more tabs.
            if (tabNames.length > 2) {
                tagName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            tagName.setText(tabNames[i]);

            if (i == selectedPosition) {
                tagName.setTextColor(AppContext.getContext().getResources().getColor(R.color.red));
            } else {
                tagName.setTextColor(AppContext.getContext().getResources().getColor(R.color.dark_gray));
            }
        }

        viewPager.setAdapter(getPageAdapter());

        tabStrip.bindViewPager(viewPager, tabViews);
        // With one page there is nothing to switch between, so the strip is removed from the
        // layout.
        if (getPageAdapter().getCount() == 1) {
            tabStrip.setVisibility(View.GONE);
        }
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every label is recoloured on each selection, so exactly one tab (the selected
                // position) is red afterwards.
                for (int i = 0; i < tabViews.length; i++) {
                    if (position == i) {
                        ((TextView) tabViews[i].findViewById(R.id.tag_name)).setTextColor(AppContext.getContext()
                                .getResources().getColor(R.color.red));
                    }

                    else {
                        ((TextView) tabViews[i].findViewById(R.id.tag_name)).setTextColor(AppContext.getContext()
                                .getResources().getColor(R.color.dark_gray));
                    }

                }
            }
        });
    }

    /**
     * Opens the same selection activity in search mode, using request code 66 so onActivityResult
     * can recognise the reply.
     */
    private void openSearch() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("PublisherSelectActivity.INTENT_EXTRA_SELECT_SEARCH", true);
            PublisherSelectActivity.showForResult(getActivity(), intent, 66);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply to request code 66 that carries data is handled; anything else
        // leaves the selection untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 66 && data != null) {
            final Bundle atExtras = data.getBundleExtra("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON");
            if (atExtras != null) {
                @SuppressWarnings("unchecked")
                Map<String, AtInfo> map = (Map<String, AtInfo>) atExtras
                        .getSerializable("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON");
                // The returned map replaces the shared selection entirely rather than merging into
                // it.
                PublisherSelectActivity.mSelectedMap.clear();
                PublisherSelectActivity.mSelectedMap.putAll(map);
            }

        }
    }

    /**
     * Relabels the done button with the selection size, e.g. three selected users give the done
     * text followed by "(3)"; an empty map restores the plain label.
     */
    public void onAtSelectChanged(Map<String, AtInfo> mSelectedMap) {
        if (mSelectedMap.size() == 0) {
            doneButton.setText(R.string.done);
        } else {
            doneButton.setText(getString(R.string.done) + "(" + mSelectedMap.size() + ")");
        }
    }

    /**
     * Runs an empty background step and then sets the page adapter on the assigned fragment's
     * pager on the UI thread; the fragment field must be set before execute, since updateAdapter
     * dereferences it.
     */
    protected class setAdapterTask extends AsyncTask<Void, Void, Void> {
        PublisherSelectHolderFragment fragment;

        protected Void runInBackground(final Void... params) {
            return null;
        }

        protected void updateAdapter(final Void result) {
            fragment.viewPager.setAdapter(fragment.getPageAdapter());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(final Void result) {
            updateAdapter(result);
        }
    }

    /**
     * Created lazily on first use with the child fragment manager, so pages belong to this
     * fragment; later calls return the same instance.
     */
    protected FollowPageAdapter getPageAdapter() {
        if (pageAdapter == null) {
            pageAdapter = new FollowPageAdapter(getChildFragmentManager());
        }
        return pageAdapter;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Both buttons inflate the same layout with id actionbar_compose. The left one has its own
        // listener that closes via back, so the actionbar_compose case in onClick only ever comes
        // from the right-hand done button.
        return new StandardActionBar() {

            @Override
            public View customViewLeft(final LayoutInflater inflater, final ViewGroup container) {
                final View returnView = inflater.inflate(R.layout.actionbar_text, container);
                final ActionbarButton composeButton = (ActionbarButton) returnView.findViewById(R.id.actionbar_compose);
                composeButton.setText(R.string.close);
                composeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        getActivity().onBackPressed();
                    }
                });
                composeButton.setEnabled(true);

                return returnView;
            }

            public View customViewRight(final LayoutInflater inflater, final ViewGroup container) {
                final View returnView = inflater.inflate(R.layout.actionbar_text, container);
                final ActionbarButton composeButton = (ActionbarButton) returnView.findViewById(R.id.actionbar_compose);
                composeButton.setText(R.string.done);
                doneButton = composeButton;
                // If the activity already holds selections when the bar is built, the count is
                // shown immediately instead of waiting for the first onAtSelectChanged.
                if (((PublisherSelectActivity) getActivity()).getSelectedMap().size() > 0) {

                    doneButton.setText(getString(R.string.done) + "("
                            + ((PublisherSelectActivity) getActivity()).getSelectedMap().size() + ")");

                }
                composeButton.setOnClickListener(PublisherSelectHolderFragment.this);
                composeButton.setEnabled(true);

                return returnView;
            }

            @Override
            public String getTitle() {
                return getActivity().getString(R.string.publisher_select_title);
            }

            @Override
            public boolean showBackButton() {
                return false;
            };
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publisher_select_friends;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                openSearch();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_at_search");

                break;

            case R.id.actionbar_compose:

                Intent intent = new Intent();
                // The payload is serialized before the loop so it contains only the current
                // selection, not the merged recent entries.
                Map<String, AtInfo> mSelectedMap = ((PublisherSelectActivity) getActivity()).getSelectedMap();
                final String atString = AtInfo.serialized(mSelectedMap);
                // remember the selected users as recently mentioned and save them
                for (Map.Entry<String, AtInfo> entry : mSelectedMap.entrySet()) {
                    // put overwrites an existing entry with the same user id, so reselecting a
                    // recent user does not duplicate it.
                    PublisherSelectActivity.getRecentlyAtMapPapa().put(entry.getKey(), entry.getValue());
                }
                // The merged map is copied into a LinkedHashMap, so the saved string follows the
                // source map's iteration order.
                LinkedHashMap<String, AtInfo> map = new LinkedHashMap<String, AtInfo>();
                map.putAll(PublisherSelectActivity.getRecentlyAtMapPapa());
                Preferences.getInstance().saveRecentlyAt(AtInfo.serialized(map));

                intent.putExtra("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", atString);
                ((PublisherSelectActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_at_confirm");
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any soft keyboard left open (for example from search) when the screen goes to
        // the background.
        hideKeyboard();
    }

    /**
     * Supplies the pager pages. Position 0 maps to the followed-users list, and the count comes
     * from tabViews rather than from the switch cases.
     */
    protected class FollowPageAdapter extends HolderPagerAdapter {

        public FollowPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment itemFragment = null;
            switch (position) {
                case 0:
                    itemFragment = PublisherSelectPapaFragment.newInstance();

                    break;

                default:
                    break;
            }

            return itemFragment;
        }

        @Override
        public int getCount() {
            return tabViews.length;
        }
    }

    /**
     * Contract for a host that exposes and replaces the map of selected users keyed by user id.
     */
    public interface OnFriendSelectedListener {
        Map<String, AtInfo> getSelectedMap();

        void setSelectedMap(Map<String, AtInfo> selectedMap);
    }

}
