/*
 * Shows the users recommended after registration, filled only from a response cached on disk,
 * since constructAndPerformRequest sends nothing and pull-to-refresh is off. Loading that cache
 * also follows each cached user that has an id: each is marked followed locally, the current
 * user's following count goes up, and one relation request is posted. Both the Done button and
 * Back open HomeActivity on the default tab and finish this activity. A flag on PapaApplication is
 * set while the fragment is resumed. When the register source is the QQ weibo key, creating the
 * view also starts the QQ sync prompt.
 */
package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.RegisterInternalAdapter;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.fragment.BaseListFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.DiskCache;
import me.papa.model.InternalInfo;
import me.papa.model.ParamsInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.CacheObjectUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class RegisterFriendListFragment extends BaseListFragment {

    /**
     * File name under the app cache directory; getCacheFilename returns it, and loadCachedResponse
     * builds the path from it.
     */
    public static final String CACHED_FRIENDS_FILENAME = "register_friend";
    /**
     * Values compared against the register_source argument; only KEY_QQweibo is checked in this
     * class.
     */
    public static final String KEY_QQweibo = "qqweibo";
    public static final String KEY_Weibo = "weibo";

    private RegisterInternalAdapter adapter;

    /**
     * Created and given its settings in onCreate, so it is ready when onCreateView may call
     * syncQQOnRegister.
     */
    public ThirdPartyShareUtil shareUtil;

    private String registerSource;
    private String sinaAccessToken;
    private String qzoneAccessToken;
    private String qzoneOpenId;

    protected ActionbarButton actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null.
        Bundle args = getArguments();
        if (args != null) {
            registerSource = args.getString("register_source");
            sinaAccessToken = args.getString("sina_access_token");
            qzoneAccessToken = args.getString("qzone_access_token");
            qzoneOpenId = args.getString("qzone_open_id");
        }
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.list);

        // Refresh is disabled and the header hidden because no request ever reloads this list.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (pullToRefreshListView.getHeaderLayout() != null)
        {
            pullToRefreshListView.getHeaderLayout().hideAllViews();
        }
        if (StringUtils.equals(registerSource,KEY_QQweibo)) {
            shareUtil.syncQQOnRegister(qzoneAccessToken,qzoneOpenId,R.string.sync_thirdparty_register_title,R.string.sync_thirdparty_qzone_content);
        }
        // The base class is called after pullToRefreshListView is assigned; the root inflated here
        // is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared again in onPause, so the flag is true only between resume and pause.
        PapaApplication.setInRegisterPage(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        PapaApplication.setInRegisterPage(false);
    }

    @Override
    protected void constructAndPerformRequest(boolean clearCache, boolean showLoading) {
    }

    @Override
    protected AbstractAdapter<InternalInfo> getAdapter() {
        // Created once on first use and reused, so onCacheLoaded and the base class share one
        // adapter.
        if (adapter == null) {
            adapter = new RegisterInternalAdapter(getActivity(), this);
        }

        return adapter;
    }

    @Override
    protected BaseListResponse<InternalInfo> loadCachedResponse() {
        // Returns null when the fragment has no activity; otherwise a non-null response whose
        // loose list is set only if the cache file holds a non-empty list.
        BaseListResponse<InternalInfo> baseResponse = null;
        if (getActivity() != null) {
            // The JSON hooks are left empty because this response is filled from the cached
            // object, not parsed.
            BaseListResponse<InternalInfo> response = new BaseListResponse<InternalInfo>() {

                @Override
                public void initModelInfo(InternalInfo modeInfo) {
                }

                @Override
                public InternalInfo getModelInfo(JsonParser jp) {
                    return null;
                }
            };

            // The path is the cache directory, a separator and "register_friend"; the stored
            // object must be a LooseListResponse or the cast fails.
            LooseListResponse cachedResponse = (LooseListResponse) CacheObjectUtil.readObject(new File(AppContext
                    .getContext().getCacheDir() + File.separator + this.getCacheFilename()));
            if (cachedResponse != null && !CollectionUtils.isEmpty(cachedResponse.getList())) {
                // Following happens as a side effect of reading the cache, before the response is
                // handed back.
                followUsers(cachedResponse.getList());
                response.setLooseListResponse(cachedResponse);
            }
            baseResponse = response;
        }
        return baseResponse;
    }

    /**
     * Entries without a usable user id are skipped. Each other entry is marked followed, stored in
     * UserStore and added as a "user" parameter. All of them are then sent in a single relation
     * POST whose result is not checked.
     */
    private void followUsers(List<InternalInfo> info) {
        RequestParams params = new RequestParams();
        List<ParamsInfo> list = new ArrayList<ParamsInfo>();
        int newlyFollowed = 0;
        for (InternalInfo item : info) {
            if (hasUserId(item)) {
                UserInfo userInfo = item.getUser();
                // Users not yet followed are counted before the followed flag is set.
                if (!userInfo.getFollowed()) {
                    newlyFollowed++;
                }
                userInfo.setFollowed(true);
                UserStore.getInstance().put(userInfo.getId(), userInfo);
                list.add(new ParamsInfo("user", userInfo.getId()));
            }
        }
        params.put(list);
        UserInfo user = AuthHelper.getInstance().getCurrentUser();
        int count = AuthHelper.getInstance().getCurrentUser().getFollowingCount();
        // The count rises by the number of cached users that were not followed before. For
        // example, 10 following plus 3 such cached users gives 13.
        user.setFollowingCount(count + newlyFollowed);
        // Only a non-null response is consumed; consuming the entity reads its content to the end
        // so the connection is released.
        HttpResponse response = ApiHttpClient.getInstance().post(ApiUrlHelper.expandPath("relation"), params);
        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when info, its user and that user's id are all present and the id is not empty.
     */
    public boolean hasUserId(InternalInfo info) {
        return info != null && info.getUser() != null && !TextUtils.isEmpty(info.getUser().getId());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FRIENDS_FILENAME;
    }

    @Override
    protected void onCacheLoaded(DiskCache diskCache) {
        // The whole list comes from one cached response, so the cursor is cleared and load-more is
        // turned off, leaving no further page to request.
        if (isCacheValid(diskCache)) {
            List<InternalInfo> data = diskCache.getResponse().getLooseListResponse().getList();
            getAdapter().addItem(data);
            setNextCursorId(null);
            setNeedLoadMore(false);
            getAdapter().notifyDataSetChanged();
            pullToRefreshListView.showLoadMoreView(false);
            // Tells the base class that the data is in place once the adapter and load-more view
            // are updated.
            onDataReady();
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {

        // Sets the title, puts a Done button on the right and hides the back button, so leaving
        // the screen goes through Done or onBackPressed.
        return new StandardActionBar() {

            @Override
            public String getTitle() {
                return getString(R.string.register_recommend_internal);
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup parent) {
                View actionbar = inflater.inflate(R.layout.actionbar_text, parent);
                actionButton = (ActionbarButton) actionbar.findViewById(R.id.actionbar_compose);
                actionButton.setText(R.string.done);
                actionButton.setEnabled(true);
                // Must run after actionButton is assigned above, because bindActionButton sets the
                // listener on that field.
                bindActionButton();
                return actionbar;
            }

            @Override
            public boolean showBackButton() {
                return false;
            }
        };
    }

    final void bindActionButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the home pager to position 0, opens home on the default tab and finishes
                // this activity, so Back does not return to the list.
                Preferences.getInstance().saveLastHomePagerPosition(0);

                final Bundle args = new Bundle();
                args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
                HomeActivity.show(getActivity(),args);
                getActivity().finish();
            }
        });
    }

    /**
     * The same navigation as the Done button, minus finish(); onBackPressed finishes the activity
     * itself.
     */
    private void goHome() {
        Preferences.getInstance().saveLastHomePagerPosition(0);

        final Bundle args = new Bundle();
        args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
        HomeActivity.show(getActivity(), args);
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        goHome();
        getActivity().finish();
        // Returning true reports the back press as handled after home is shown.
        return true;
    }

}
