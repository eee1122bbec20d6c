/*
 * Runs the search screen: a text field, a list that shows either history and hot topics or live
 * suggestions, and a two-page pager of user and channel results. While the field is empty the list
 * uses a SearchHistoryHolder; any text switches it to a SearchSuggestHolder and asks that holder
 * for suggestions. Submitting saves the keyword to the history in preferences, broadcasts it
 * locally and swaps the list for the result pager. onCreate loads saved history before any view
 * exists, onCreateView wires the views, and loadInitial creates the history holder before the
 * cache loader is restarted. Both holders are created lazily and shown through one
 * SearchHolderAdapter.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.SearchAdapter;
import me.papa.adapter.SearchHolderAdapter;
import me.papa.model.ApiConstants;
import me.papa.model.DiskCache;
import me.papa.model.FollowInfo;
import me.papa.model.HotTagInfo;
import me.papa.model.ModeHolder;
import me.papa.model.SearchHistoryLinkedHashMap;
import me.papa.model.TagInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.PagerSlidingTabStrip;
import me.papa.widget.ViewPagerIndicator;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class SearchHolderFragment extends BaseListFragment implements ViewPagerIndicator.OnPagerChangeListener {

    /**
     * Selects which holder backs the list: HISTORY while the input is empty, SUGGEST once it holds
     * text.
     */
    public enum AdapterType {
        HISTORY, SUGGEST
    }

    private ViewPager pager;
    private View clearButton;
    private TextView cancelButton;

    private EditText searchInput;
    private ViewGroup searchLayout;
    private PagerSlidingTabStrip tabStrip;
    private TextView userTab, topicTab;

    /**
     * Read by currentAdapter, resetCurrentHolder and the holder adapter's getFragmentAdapterType;
     * only afterTextChanged changes it.
     */
    private AdapterType adapterType = AdapterType.HISTORY;
    private SearchHolderAdapter holderAdapter;
    private SearchHistoryHolder historyHolder;
    private SearchSuggestHolder suggestHolder;

    private String keyword;
    /**
     * Index of the selected result page, 0 for users and 1 for channels; set on page selection,
     * and onPagerChange acts only while it is 0.
     */
    private int currentTab;
    private String defaultHint;
    private SearchResultAdapter resultAdapter;
    private SearchResultUserFragment userResultFragment;
    private SearchResultTopicFragment topicResultFragment;
    /**
     * Set from the fragment arguments in onCreate; decides whether startEnterAnimation animates or
     * only focuses the input.
     */
    private boolean animateCustom;

    /**
     * Stores each keyword as both key and value; onCreate replaces it with the saved history, and
     * SearchHistoryHolder reads it through getHistoryMap.
     */
    private SearchHistoryLinkedHashMap historyMap = new SearchHistoryLinkedHashMap();

    /**
     * Creates the holder for the current type on first use, so a holder exists only once its type
     * has been shown.
     */
    private SearchAdapter currentAdapter() {
        SearchAdapter adapter = null;
        switch (adapterType) {
            case HISTORY: {
                if (historyHolder == null) {
                    historyHolder = new SearchHistoryHolder(this);
                }
                adapter = historyHolder.getAdapter();
                break;
            }
            case SUGGEST: {
                if (suggestHolder == null) {
                    suggestHolder = new SearchSuggestHolder(this);
                }
                adapter = suggestHolder.getAdapter();
                break;
            }
        }
        return adapter;
    }

    /**
     * With animateCustom the cancel button fades in from 0 over 350 ms while the search bar slides
     * up from one own height below and fades in from 0.7; input focus waits until the bar's
     * animation ends. Without it the input is focused at once.
     */
    private void startEnterAnimation() {
        if (animateCustom) {
            final float INIT_ALPHA = 0.7F;
            final long LONG_DURATION = 350L;

            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(LONG_DURATION);
            animation.setFillAfter(true);

            AnimationSet animation1 =
                    new AnimationSet(true);
            animation1.setDuration(LONG_DURATION);
            animation1.setFillAfter(true);
            animation1.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f));
            animation1.addAnimation(new AlphaAnimation(INIT_ALPHA, 1f));
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both animations use fill-after, so they are cleared here before the bar gets
                    // its final background.
                    cancelButton.clearAnimation();
                    searchLayout.clearAnimation();

                    searchLayout.setBackgroundResource(R.drawable.actionbar_transparent_bg);
                    focusSearchInput();
                }
            });
            cancelButton.startAnimation(animation);
            searchLayout.startAnimation(animation1);
        } else {
            focusSearchInput();
        }
    }

    private void clearInput() {
        searchInput.setText(null);
        focusSearchInput();
    }

    /**
     * Always opens the user results page first.
     */
    private void submitSearch() {
        doFinalSearch(0);
    }

    /**
     * Tab values other than 0 and 1 leave the selection as it was.
     */
    private void updateTabSelection(int tab) {
        if (tab == 0) {
            userTab.setSelected(true);
            topicTab.setSelected(false);
        } else if (tab == 1) {
            userTab.setSelected(false);
            topicTab.setSelected(true);
        }
    }

    private void setupTabs(LayoutInflater inflater) {
        View user = inflater.inflate(R.layout.layout_search_user_tab, null);
        View topic = inflater.inflate(R.layout.layout_search_topic_tab, null);

        userTab = (TextView) user.findViewById(R.id.search_user_tab);
        userTab.setText(R.string.user);

        topicTab = (TextView) topic.findViewById(R.id.search_topic_tab);
        topicTab.setText(R.string.channel);

        updateTabSelection(currentTab);
        // The tab views are bound in this order, so page 0 is the user tab and page 1 the channel
        // tab.
        tabStrip.bindViewPager(pager, new View[]{user, topic});
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Splits the saved comma-joined string, so "cat,dog" becomes two entries, cat and dog, each
     * stored as key and value. An empty or missing string gives an empty map.
     */
    private SearchHistoryLinkedHashMap loadSavedHistory() {
        Preferences preferences = Preferences.getInstance();
        String search = preferences.getRecentlySearch();
        SearchHistoryLinkedHashMap map = new SearchHistoryLinkedHashMap();
        if (!TextUtils.isEmpty(search)) {
            String[] result = search.split(",");
            for (String item : result) {
                map.put(item, item);
            }
        }
        return map;
    }

    /**
     * The pager is only made invisible, not gone, so it keeps its layout while the list is shown.
     */
    private void showListView() {
        pullRefreshListView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.INVISIBLE);
        tabStrip.setVisibility(View.INVISIBLE);
    }

    private void showResultsView() {
        pullRefreshListView.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        tabStrip.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before the input view exists; otherwise makes it focusable, requests focus and
     * shows the keyboard.
     */
    private void focusSearchInput() {
        if (searchInput != null) {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            showKeyboard();
        }
    }

    @Override
    protected void restartCacheLoader() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("deliverOnly", false);
        // restartLoader discards any earlier load under this fragment's loader id and starts a new
        // cache read with deliverOnly false.
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), arguments, new ReadCacheCallbacks());
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it creates the holder for the current
     * type if needed, lets it rebuild its adapter, and points the shared holder adapter at that
     * holder's adapter.
     */
    protected void resetCurrentHolder() {

        if (getActivity() != null) {
            switch (adapterType) {
                case HISTORY: {
                    if (historyHolder == null) {
                        historyHolder = new SearchHistoryHolder(this);
                    }
                    historyHolder.reset();
                    break;
                }
                case SUGGEST: {
                    if (suggestHolder == null) {
                        suggestHolder = new SearchSuggestHolder(this);
                    }
                    suggestHolder.reset();
                    break;
                }
            }
            holderAdapter.setAdapter(currentAdapter(), adapterType);
            getHolderAdapter().notifyDataSetChanged();
        }
    }

    /**
     * suggestHolder must already exist. afterTextChanged switches to SUGGEST and calls
     * resetCurrentHolder() before calling this.
     */
    protected void requestSuggestions(String keyword) {
        suggestHolder.constructAndPerformRequest(true, keyword);
    }

    @Override
    protected void handleLoadedCache(DiskCache cache) {
        // Relies on loadInitial having created historyHolder before the cache loader was
        // restarted.
        historyHolder.handleCache(cache);
    }

    @Override
    protected <T> BaseListResponse<?> readCachedResponse() {
        return historyHolder.loadCachedResponse();
    }

    @Override
    protected void loadInitial() {
        if (getActivity() != null) {
            // Created before any cache read, because handleLoadedCache and readCachedResponse use
            // historyHolder without a null check.
            if (historyHolder == null) {
                historyHolder = new SearchHistoryHolder(this);
            }

            restartCacheLoader();

            startEnterAnimation();
        }
    }

    /**
     * Asks for confirmation; on OK it empties the in-memory history and the saved preference, then
     * rebuilds the history list through historyHolder.reset.
     */
    public void clearHistory() {
        new PapaDialogBuilder(getActivity())
                .setTitle(R.string.clear)
                .setMessage(R.string.clean_search_history_content)
                .setPositiveButton(R.string.ok, true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getHistoryMap().clear();
                        Preferences preferences = Preferences.getInstance();
                        preferences.clearRecentlySearch();
                        historyHolder.reset();
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * The page switch and keyboard hiding happen even for an empty keyword, but only a non-empty
     * one is saved, broadcast and shown in results.
     */
    public void doFinalSearch(int tab) {
        pager.setCurrentItem(tab);
        hideKeyboard();
        if (!TextUtils.isEmpty(keyword)) {
            historyMap.put(keyword, keyword);

            Preferences preferences = Preferences.getInstance();
            // The whole history is written back as one comma-joined string, the same format
            // loadSavedHistory splits.
            preferences.saveRecentlySearch(Utils.stringMap2StringWithComma(historyMap));

            Intent intent = new Intent("me.papa.SearchResultBaseFragment.INTENT_ACTION_SEARCH");
            intent.putExtra("keyWord", keyword);
            // Sent through LocalBroadcastManager, so only receivers in this app process get the
            // keyword.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            showResultsView();
        }
    }

    @Override
    protected void setupItemClickListener() {
        if (null != pullRefreshListView) {
            ListView actual = pullRefreshListView.getRefreshableView();
            actual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // List positions include header views, so the offset is subtracted to get the
                    // holder adapter index; for example, with one header, position 3 reads item 2.
                    int offset = getListHeaderViewsCount();
                    if (position >= 0 && position < getHolderAdapter().getCount() + offset) {
                        ModeHolder holder = getHolderAdapter().getItem(position - offset);
                        // Type 1 items open a user and type 2 items open a channel; other types
                        // are ignored.
                        switch (holder.getType()) {
                            case 1: {
                                getUserLinkClickListener().onClick(((FollowInfo) holder.getObject()).getUser());
                                break;
                            }
                            case 2: {
                                getChannelLinkClickListener().onClick(((TagInfo) holder.getObject()), -1);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getHolderAdapter();
    }

    public SearchHistoryLinkedHashMap getHistoryMap() {
        return historyMap;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_search;
    }

    /**
     * Built on the child fragment manager, so the result pages are nested inside this fragment.
     */
    protected SearchResultAdapter getResultAdapter() {
        if (resultAdapter == null) {
            resultAdapter = new SearchResultAdapter(getChildFragmentManager());
        }
        return resultAdapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel goes back through the activity; clear empties the input, which in turn
            // triggers afterTextChanged and the switch back to history.
            case R.id.cancel: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.clear: {
                clearInput();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (null != arguments) {
            animateCustom = arguments.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_CUSTOM");
        }

        // History is loaded here, before any view or holder exists, so the first history list
        // already includes it.
        historyMap = loadSavedHistory();
        ApiConstants apiConstants = ApiConstants.getApiConstants();
        if (apiConstants != null) {
            defaultHint = apiConstants.getSearch_default_hint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResource(), container, false);

        pullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.list);
        // Pull-to-refresh is turned off; this list never refreshes by pulling.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        noResultTextView = (TextView) root.findViewById(R.id.no_result);
        searchLayout = (ViewGroup) root.findViewById(R.id.search_layout);

        clearButton = root.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        cancelButton = (TextView) root.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        searchInput = (EditText) root.findViewById(R.id.search);

        if (!TextUtils.isEmpty(defaultHint)) {
            searchInput.setHint(defaultHint);
        }

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitSearch();
                return true;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including setText from searchHistory, runs this. Typing "ab" resets
                // the suggestion holder and requests suggestions twice, first for "a", then for
                // "ab".
                keyword = StringUtils.trim(s.toString());
                if (TextUtils.isEmpty(keyword)) {
                    clearButton.setVisibility(View.INVISIBLE);
                    // Clearing the text only switches back when suggestions were showing, so
                    // repeated empty edits do not rebuild the history list.
                    if (adapterType != AdapterType.HISTORY) {
                        adapterType = AdapterType.HISTORY;
                        resetCurrentHolder();
                        showListView();
                    }
                } else {
                    adapterType = AdapterType.SUGGEST;
                    resetCurrentHolder();
                    requestSuggestions(keyword);
                    clearButton.setVisibility(View.VISIBLE);
                    showListView();
                }
            }
        });

        pager = (ViewPager) root.findViewById(R.id.pager);
        // With only two pages, a limit of 2 keeps both result fragments alive while the other page
        // is shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(getResultAdapter());
        tabStrip = ((PagerSlidingTabStrip) root.findViewById(R.id.indicator));
        setupTabs(inflater);

        showListView();

        // Called only after pullRefreshListView and noResultTextView are assigned. Its returned
        // view is not used; root is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        setNeedLoadMore(false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden on pause, stop and view destruction so it does not stay open
        // after leaving the screen.
        hideKeyboard();
    }

    @Override
    public void onPagerChange(View v, int page) {
        // Redirects only while the user tab is selected and both result fragments exist; in all
        // other cases the pager stays where it is.
        if (currentTab != 0 || userResultFragment == null || topicResultFragment == null) {
            return;
        }

        // Either report moves to the channel page when user results are empty and channel results
        // are not, subject to each fragment's requestInFlight flag.
        if (page == 0
                && userResultFragment.getSearchAdapter().isEmpty()
                && !topicResultFragment.requestInFlight
                && !topicResultFragment.getSearchAdapter().isEmpty()) {
            pager.setCurrentItem(1, true);
        } else if (page == 1 && !topicResultFragment.getSearchAdapter().isEmpty()
                && !userResultFragment.requestInFlight
                && userResultFragment.getSearchAdapter().isEmpty()) {
            pager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    protected SearchHolderAdapter getHolderAdapter() {
        if (holderAdapter == null) {
            // The subclass returns the live adapterType on every call, so the holder adapter
            // always sees the current mode; the first binding uses whichever holder is current.
            holderAdapter = new SearchHolderAdapter() {
                @Override
                public AdapterType getFragmentAdapterType() {
                    return adapterType;
                }
            };
            holderAdapter.setAdapter(currentAdapter(), adapterType);
        }
        return holderAdapter;
    }

    /**
     * setText also triggers afterTextChanged, which sets the keyword and loads suggestions. The
     * cursor is put after the last character, and the search is then submitted on the user page.
     */
    public void searchHistory(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            keyword = tag;
            searchInput.setText(keyword);
            searchInput.setSelection(keyword.length());
            submitSearch();
        }
    }

    public void searchHotTag(HotTagInfo hotTag) {
        if (hotTag != null) {
            // A hot tag with a target page goes there with the activity transition; otherwise a
            // channel is opened from the tag text alone.
            if (null != hotTag.getGotoPage()) {
                GotoPageUtil.gotoPage(SearchHolderFragment.this, getActivity(),
                        GotoPageUtil.createPushInfo(hotTag.getGotoPage(), ""));
                FragmentUtils.activityAnimate(getActivity(), null);
            } else {
                TagInfo tagInfo = new TagInfo();
                tagInfo.setTag(hotTag.getTag());
                getChannelLinkClickListener().onClick(tagInfo, -1);
            }
        }
    }

    public void setHistoryMap(SearchHistoryLinkedHashMap historyMap) {
        this.historyMap = historyMap;
    }

    /**
     * Provides exactly two pages: page 0 holds user results, and every other index holds channel
     * results.
     */
    public class SearchResultAdapter extends FragmentPagerAdapter {

        public SearchResultAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            SearchResultBaseFragment fragment;
            if (i == 0) {
                // getItem runs only when the fragment manager has no fragment for the page; each
                // call makes a new fragment and stores it in the matching field.
                userResultFragment = new SearchResultUserFragment();
                userResultFragment.setPagerChangeListener(SearchHolderFragment.this);
                fragment = userResultFragment;
            } else {
                topicResultFragment = new SearchResultTopicFragment();
                topicResultFragment.setPagerChangeListener(SearchHolderFragment.this);
                fragment = topicResultFragment;
            }
            return fragment;
        }

        /**
         * FragmentPagerAdapter reuses fragments the manager already holds without calling getItem,
         * so the fields and pager listener are set again here to follow the fragment actually
         * shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            Object item = super.instantiateItem(container, i);
            if (i == 0) {
                userResultFragment = (SearchResultUserFragment) item;
                userResultFragment.setPagerChangeListener(SearchHolderFragment.this);
            } else {
                topicResultFragment = (SearchResultTopicFragment) item;
                topicResultFragment.setPagerChangeListener(SearchHolderFragment.this);
            }
            return item;
        }
    }
}
