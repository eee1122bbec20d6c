package me.papa.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.Variables;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.PublishActivity;
import me.papa.activity.SidebarFragmentActivity;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.HomeHolderFragment;
import me.papa.fragment.SelfFragment;
import me.papa.listener.OnMessageCountListener;
import me.papa.service.AuthHelper;
import me.papa.task.InitConstAndTemplateTask;
import me.papa.utils.HomeActivityUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

/**
 * The main screen: a bottom bar with the discovery tab (HomeHolderFragment: discovery, channels
 * and timeline), the publish button (PublishActivity) and the self tab (SelfFragment), over the
 * mini player of BaseFragmentActivity. The tab to open comes in the extra
 * ARGUMENTS_KEY_EXTRA_MENU_ID: R.id.home_self opens the self tab, any other id the discovery tab.
 * The other extras are handed to the tab's fragment as its arguments. The tab badges follow the
 * message counts (OnMessageCountListener, which the tab fragments call).
 */
public class HomeActivity extends SidebarFragmentActivity implements View.OnClickListener, OnMessageCountListener,
        HomeActivityUtils.MessageCountListener {

    public static final String ARGUMENTS_KEY_EXTRA_MENU_ID = "me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID";

    /**
     * Static, so the two-second window of the double back press outlives a recreated activity.
     */
    private static long lastBackPressTime = 0;

    private final HomeActivityUtils homeUtils = new HomeActivityUtils();

    private ViewGroup discoveryTab;
    private ViewGroup publishTab;
    private ViewGroup selfTab;
    private ImageView discoveryTipView;
    private ViewGroup numberTipLayout;
    private TextView profileCountView;
    private ImageView profileTipView;

    private int currentMenuId;

    public static void show(Context context) {
        show(context, null);
    }

    /**
     * Brings the main screen to the top and closes the screens above it.
     */
    public static void show(Context context, Bundle extras) {
        HomeActivityUtils.showAndClearAll(context, extras);
    }

    public static void showDiscovery(Context context) {
        Bundle extras = new Bundle();
        extras.putInt(ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_discovery);
        show(context, extras);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected boolean shouldShowPlayer() {
        return true;
    }

    /**
     * Opens the tab the launching intent names. Called from onCreate, after the layout is set.
     */
    @Override
    protected BaseFragment getDefaultFragment() {
        bindTabs();
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        showTab(getMenuId(extras, R.id.home_discovery), extras);
        return contentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server's constants (the version it offers among them) are fetched at each start,
        // then the update is checked against them.
        new InitConstAndTemplateTask(this) {
            @Override
            protected void onInitResult(Void result) {
                if (!HomeActivity.this.isFinishing()) {
                    homeUtils.checkUpdate(HomeActivity.this);
                }
            }
        }.execute();
        homeUtils.fetchCurrentUser(this);
        if (AuthHelper.getInstance().isLogined()) {
            homeUtils.fetchBindInfo(this);
        }
        homeUtils.loadAudioProgress();
        homeUtils.updateContact();
    }

    /**
     * An intent that names another tab opens it anew with its extras; one that names the discovery
     * tab shown turns its pager to the position given. Without a tab the current one stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(ARGUMENTS_KEY_EXTRA_MENU_ID)) {
            int menuId = getMenuId(extras, currentMenuId);
            if (menuId == currentMenuId && contentFragment instanceof HomeHolderFragment) {
                // the discovery tab stays (its timeline keeps the posts being uploaded) and turns to the page
                if (extras.containsKey(HomeHolderFragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION)) {
                    ((HomeHolderFragment) contentFragment).setCurrentItem(
                            extras.getInt(HomeHolderFragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION));
                }
            } else {
                showTab(menuId, extras);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showHomeCount();
        showSelfCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_discovery:
            case R.id.home_self:
                if (currentMenuId != v.getId()) {
                    showTab(v.getId(), null);
                }
                break;
            case R.id.home_publish:
                openPublish();
                break;
        }
    }

    /**
     * Back with nothing stacked over the tab: the first press shows a toast, a second one within
     * 2000 ms leaves the app and clears the old cache when its version asks for it.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        if (SystemClock.uptimeMillis() - lastBackPressTime > 2000) {
            Toaster.show(getApplicationContext(), R.string.me_papa_press_again_exit_app);
            lastBackPressTime = SystemClock.uptimeMillis();
        } else {
            lastBackPressTime = 0;
            finish();
            homeUtils.forceClearCache();
        }
    }

    private void bindTabs() {
        discoveryTab = (ViewGroup) findViewById(R.id.home_discovery);
        publishTab = (ViewGroup) findViewById(R.id.home_publish);
        selfTab = (ViewGroup) findViewById(R.id.home_self);
        discoveryTipView = (ImageView) findViewById(R.id.home_discovery_tip);
        numberTipLayout = (ViewGroup) findViewById(R.id.number_tip_layout);
        profileCountView = (TextView) findViewById(R.id.home_profile_count);
        profileTipView = (ImageView) findViewById(R.id.home_profile_tip);
        discoveryTab.setOnClickListener(this);
        publishTab.setOnClickListener(this);
        selfTab.setOnClickListener(this);
    }

    private int getMenuId(Bundle extras, int defaultId) {
        if (extras == null || !extras.containsKey(ARGUMENTS_KEY_EXTRA_MENU_ID)) {
            return defaultId;
        }
        return extras.getInt(ARGUMENTS_KEY_EXTRA_MENU_ID) == R.id.home_self ? R.id.home_self : R.id.home_discovery;
    }

    /**
     * Puts the tab's fragment into the content container, with the given extras as its arguments.
     */
    private void showTab(int menuId, Bundle extras) {
        BaseFragment tabFragment = menuId == R.id.home_self ? new SelfFragment() : new HomeHolderFragment();
        currentMenuId = menuId;
        homeUtils.initTabStyle(menuId, discoveryTab, selfTab);
        attachFragment(tabFragment, extras != null ? new Bundle(extras) : null);
        configureActionBar();
    }

    /**
     * Publishing needs a signed-in user; without one the login screen comes up instead.
     */
    private void openPublish() {
        if (!AuthHelper.getInstance().isLogined()) {
            LoginRegisterActivity.showUp(this);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(PublishActivity.INTENT_EXTRA_ANIMATE_TYPE, PublishActivity.ANIMATE_NO_ANIMATION);
        PublishActivity.show(this, intent, 0);
    }

    /**
     * The tabs ask for the counts after each load; they are the signed-in user's, as on the self tab.
     */
    @Override
    public void onFetch() {
        if (AuthHelper.getInstance().isLogined()) {
            homeUtils.fetchCount(this, getSupportLoaderManager(), this);
        }
    }

    @Override
    public void onSuccess(int timeline, int rssfeed, int message, int pm, int gift, int suggest, int follower,
                          int feedActivity) {
        showHomeCount();
        showSelfCount();
    }

    /**
     * The discovery tab shows a dot while the timeline has unread posts.
     */
    @Override
    public void showHomeCount() {
        if (discoveryTipView != null) {
            discoveryTipView.setVisibility(Variables.getMsgCountTimeline() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The self tab shows the number of private messages, followers, messages and gifts, "99+"
     * above 99. Without a number, a dot shows for an update, a subscription or suggestions.
     */
    @Override
    public void showSelfCount() {
        if (numberTipLayout == null) {
            return;
        }
        if (AuthHelper.getInstance().isLogined()) {
            int total = Variables.getMsgCountPm() + Variables.getMsgCountFollower() + Variables.getMsgCountMessage()
                    + Variables.getMsgCountGift();
            if (total > 0) {
                profileCountView.setText(total > 99 ? "99+" : String.valueOf(total));
                ViewGroup.LayoutParams params = numberTipLayout.getLayoutParams();
                if (total > 99) {
                    params.width = params.height = ViewUtils.getDimenPx(R.dimen.tip_layout_super);
                } else if (total > 9) {
                    params.width = params.height = ViewUtils.getDimenPx(R.dimen.tip_layout_large);
                } else {
                    params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                numberTipLayout.requestLayout();
                numberTipLayout.setVisibility(View.VISIBLE);
                profileTipView.setVisibility(View.GONE);
                return;
            } else if (Variables.getMsgUpdate() == 1 || Variables.getMsgChannelSubscribed() == 1
                    || Variables.getMsgCountSuggest() > 0) {
                numberTipLayout.setVisibility(View.GONE);
                profileTipView.setVisibility(View.VISIBLE);
                return;
            }
        }
        numberTipLayout.setVisibility(View.GONE);
        profileTipView.setVisibility(View.GONE);
    }

    @Override
    public void showNotificationCount() {
        showSelfCount();
    }

    @Override
    public void showActivityTimelineCount() {
        showSelfCount();
    }

    @Override
    public void clearTimelineCount() {
        Variables.setMsgCountTimeline(0);
        showHomeCount();
    }

    @Override
    public void clearSuggestCount() {
        Variables.setMsgCountSuggest(0);
        showSelfCount();
    }

    @Override
    public void clearFollowerCount() {
        Variables.setMsgCountFollower(0);
        showSelfCount();
    }

    @Override
    public void clearActivityTimelineCount() {
        Variables.setMsgCountActivitytimeline(0);
        showSelfCount();
    }
}
