/*
 * Hosts the two offline-audio pages, by download time and by author, in a view pager with a tab
 * strip, a back button and a "more" menu. pagerPosition comes from the arguments, changes on each
 * page selection and decides which child page a reload goes to. The database singleton holds the
 * shared tab flag and sort direction that both pages read. While resumed, a local broadcast
 * receiver and a database state-change listener are registered, and onPause removes both. The
 * pager adapter keeps references to the child fragments as pages are created or restored.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.task.DownloadController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioInfo;
import me.papa.widget.PagerSlidingTabStrip;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.pager.BaseViewPager;

public class OfflineHolderFragment extends BaseFragment {

    /**
     * Static, so every instance shares it; it is written through setResumeFromPush.
     */
    public static boolean mResumeFromPush = false;
    /**
     * Action of the local broadcast that makes the receiver reset both tab titles.
     */
    public static final String ACTION_UPDATE_TAB_COUNT = "update_tab_count";
    /**
     * Argument key for the first page index; when it is absent, getInt returns 0, the time tab.
     */
    public static final String ARGUMENT_KEY_EXTRA_PAGER_POSITION = "me.papa.fragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION";
    /**
     * 0 is the time tab and 1 is the author tab; it picks the target of every reload and of the
     * handler's adapter updates.
     */
    private int pagerPosition = 0;
    private BaseViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private OfflinePagerAdapter pagerAdapter;
    private View[] tabViews;
    private TextView byTimeTab;
    private TextView byAuthorTab;
    /**
     * Set by the pager adapter and null until the page is created, which is why most callers check
     * for null.
     */
    private OfflineFragmentByTime timeFragment;
    private OfflineFragmentByAuthor authorFragment;
    private View actionBarFake;
    private View backButton;
    private View moreButton;
    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed and
     * the titles are reset again on resume.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh tab title
            resetTimeTabTitle();
            resetAuthorTabTitle();
        }
    };

    /**
     * The selected tab is red and the other dark gray; any position other than 0 or 1 leaves the
     * colors unchanged.
     */
    private void updateTabColors(int position) {
        if (position == 0) {
            byTimeTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.red));
            byAuthorTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.dark_gray));
        } else if (position == 1) {
            byTimeTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.dark_gray));
            byAuthorTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.red));
        }
    }

    private void initTabs(LayoutInflater inflater) {
        // Both tabs inflate the same layout; only their text differs.
        tabViews = new View[2];
        View byTimeTabView = inflater.inflate(R.layout.layout_normal_tab, null);
        View byAuthorTabView = inflater.inflate(R.layout.layout_normal_tab, null);
        byTimeTab = (TextView) byTimeTabView.findViewById(R.id.tag_name);
        byTimeTab.setText(getResources().getString(R.string.tab_by_down_time));
        byAuthorTab = (TextView) byAuthorTabView.findViewById(R.id.tag_name);
        byAuthorTab.setText(getResources().getString(R.string.tab_by_author));
        // Colors are first set from the argument position, before onCreateView moves the pager to
        // that page.
        updateTabColors(pagerPosition);
        tabViews[0] = byTimeTabView;
        tabViews[1] = byAuthorTabView;
        tabStrip.bindViewPager(viewPager, tabViews);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                // Sets the database's tab flag from the selected page before that page reloads, so
                // the reload uses the new tab's setting.
                if (position == 0) {
                    MySqlLiteDataBase.getInstance().setTabOrderTime(true);
                } else if (position == 1) {
                    MySqlLiteDataBase.getInstance().setTabOrderTime(false);
                }
                // The position is stored before the reload so later handler and listener callbacks
                // go to the new page. Any position other than 0 reloads the author page.
                pagerPosition = position;
                if (pagerPosition == 0 && timeFragment != null) {
                    timeFragment.constructAndPerformRequest(true, false);
                    timeFragment.calculateSpace();
                } else if (authorFragment != null) {
                    authorFragment.constructAndPerformRequest(true, false);
                    authorFragment.calculateSpace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void bindButtons() {
        // The empty listener takes clicks on the fake action bar so they do not reach views
        // underneath.
        actionBarFake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks on the fake action bar
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
                // The first item's label follows the current sort direction; the second item is
                // "delete all".
                builder.setTitle(R.string.more_title).setItems(new String[]{
                        !MySqlLiteDataBase.getInstance().getOrderByTimeDesc() ? getString(R.string.reverse_new) : getString(R.string.reverse_old),
                        getString(R.string.delete_all)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // Flips the sort direction and reloads only the visible page; the
                                // other page reloads with the new order when it is selected.
                                MySqlLiteDataBase.getInstance().setOrderBy(!MySqlLiteDataBase.getInstance().getOrderByTimeDesc());
                                if (pagerPosition == 0) {
                                    timeFragment.constructAndPerformRequest(true, false);
                                } else {
                                    authorFragment.constructAndPerformRequest(true, false);
                                }
                                break;
                            case 1:
                                if (pagerPosition == 0) {
                                    // Both tabs open the same delete-all confirmation.
                                    deleteAll();
                                } else {
                                    deleteAll();
                                }
                            default:
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });
        // Enabled only while the database reports offline data; this is checked again on each
        // onResume because bindButtons runs there.
        moreButton.setEnabled(MySqlLiteDataBase.getInstance().hasOfflineData());
    }

    /**
     * Resets to fixed strings with no counts; the update broadcast and onResume both call this.
     */
    private void resetTimeTabTitle() {
        byTimeTab.setText(getResources().getString(R.string.tab_by_down_time));
    }

    private void resetAuthorTabTitle() {
        byAuthorTab.setText(getResources().getString(R.string.tab_by_author));
    }

    public static void setResumeFromPush(boolean resumeFromPush){
        mResumeFromPush = resumeFromPush;
    }
    /**
     * Created once, using the child fragment manager so the pages are nested inside this fragment.
     */
    protected OfflinePagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new OfflinePagerAdapter(getChildFragmentManager());
        }
        return pagerAdapter;
    }

    @Override
    protected void initHandler() {
        // Message 1000 updates the adapter of the visible page, or the author page when the time
        // page is not visible; refreshView posts it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        if (timeFragment != null&&pagerPosition == 0) {
                            timeFragment.updateAdapter();
                        }
                        else if(authorFragment!= null){
                            authorFragment.updateAdapter();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Asks for confirmation, then deletes all offline audio, reloads the visible page and empties
     * both pages' adapters and empty views. Both page references are used without null checks, so
     * both pages must exist when OK is pressed.
     */
    public void deleteAll() {
        PapaDialogBuilder builder = new PapaDialogBuilder(getActivity()).setTitle(R.string.delete_all)
                .setMessage(R.string.are_you_delete_all_offline).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DownloadController.getInstance().deleteAllOffline();
                        if(pagerPosition == 0) {
                            timeFragment.constructAndPerformRequest(true, false);
                        }
                        else{
                            authorFragment.constructAndPerformRequest(true,false);
                        }
                        timeFragment.bindScrollListener().clearItem();
                        timeFragment.bindScrollListener().notifyDataSetChanged();
                        timeFragment.updateEmptyView();
                        authorFragment.bindScrollListener().clearItem();
                        authorFragment.bindScrollListener().notifyDataSetChanged();
                        authorFragment.updateEmptyView();
                    }
                });
        builder.create().show();
    }

    public void disableMoreButton() {
        moreButton.setEnabled(false);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_offline_holder;
    }

    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle argumentBundle = getArguments();
        if (argumentBundle != null) {
            pagerPosition = argumentBundle.getInt(ARGUMENT_KEY_EXTRA_PAGER_POSITION);
        }
        // Inflated with no parent.
        View view = inflater.inflate(getLayoutResource(), null);
        actionBarFake = view.findViewById(R.id.actionbar_fake);
        backButton = view.findViewById(R.id.button1);
        moreButton = view.findViewById(R.id.button2);
        viewPager = (BaseViewPager) view.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
        // The adapter is set before initTabs binds the strip to the pager, and the jump to the
        // saved page has no animation.
        viewPager.setAdapter(getPagerAdapter());
        initTabs(inflater);
        viewPager.setCurrentItem(pagerPosition, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so no callback reaches this fragment while it
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the buttons on each resume so the more button's enabled state follows the
        // current data.
        bindButtons();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_TAB_COUNT));
        resetTimeTabTitle();
        resetAuthorTabTitle();
        // After 500 ms, resumes the visible page's scroll listener and updates its adapter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pagerPosition == 0 && timeFragment != null) {
                    timeFragment.bindScrollListener().onResume();
                    timeFragment.updateAdapter();
                } else if (authorFragment != null) {
                    authorFragment.bindScrollListener().onResume();
                    authorFragment.updateAdapter();
                }

            }
        }, 500);
        MySqlLiteDataBase.getInstance().setOnOfflineStateChangeListener(stateChangeListener);
    }

    /**
     * Set as the database's listener only while resumed.
     */
    private MySqlLiteDataBase.DownloadStateChangeListener stateChangeListener = new MySqlLiteDataBase.DownloadStateChangeListener() {
        @Override
        public void onChange() {
            // Waits 120 ms and then reloads the visible page.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pagerPosition == 0) {
                        if (timeFragment != null) {
                            timeFragment.constructAndPerformRequest(true, false);
                        }
                    } else if (authorFragment != null) {
                        authorFragment.constructAndPerformRequest(true, false);
                    }
                }
            }, 120);
        }
    };


    @Override
    public void refreshView(AudioInfo audioInfo) {
        // Merges bursts into one update: if message 1000 is already queued, nothing is added. For
        // calls at 0, 50 and 100 ms, one update runs at 150 ms.
        if (!handler.hasMessages(1000)) {
            handler.sendEmptyMessageDelayed(1000, 150);
        }
    }

    public void setCurrentItem(int position) {
        // Animated page change; onPageSelected then updates the colors, the tab flag and the new
        // page's data.
        viewPager.setCurrentItem(position, true);
    }


    public class OfflinePagerAdapter extends FragmentPagerAdapter {

        public OfflinePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Always two pages: 0 is by time, 1 is by author.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            // The manager calls getItem only when it holds no fragment for that position.
            // instantiateItem stores the page references, including restored ones.
            return i == 0 ? (timeFragment = OfflineFragmentByTime.newInstance()) : (authorFragment = OfflineFragmentByAuthor.newInstance());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds, including one restored from
            // saved state, or one from getItem; storing it here keeps the page references valid in
            // both cases.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                timeFragment = (OfflineFragmentByTime) item;
            } else {
                authorFragment = (OfflineFragmentByAuthor) item;
            }
            return item;
        }
    } // class OfflinePagerAdapter
}
