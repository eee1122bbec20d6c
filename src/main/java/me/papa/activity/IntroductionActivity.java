/*
 * Shows the introduction pager and, when the start button is pressed, leaves for the next screen.
 * onCreate reads the three account-binding states and loads share text and image from a JSON
 * template in preferences, with string-resource fallbacks. It also starts a background task whose
 * Boolean result is kept in registerFriendDone. startPapa may post a share request for the bound
 * accounts before calling finish. The overridden finish clears the introduction flag and opens
 * either the register-friends list or HomeActivity, so every call to finish takes that route.
 */
package me.papa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.adapter.IntroductionPagerAdapter;
import me.papa.analytics.UmengAnalytics;
import me.papa.api.RequestParams;
import me.papa.api.request.NoResultRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.HomeDiscoveryFragment;
import me.papa.listener.IntroductionListener;
import me.papa.login.fragment.RegisterFriendListFragment;
import me.papa.model.ApiConstants;
import me.papa.model.ParamsInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.task.InviteAndRecommendTask;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.widget.PagerPointer;
import me.papa.widget.pager.BaseViewPager;

public class IntroductionActivity extends FragmentActivity implements View.OnClickListener, IntroductionListener {

    /**
     * These are sent as connectType values in startPapa's share request.
     */
    public static final String CONNECT_TYPE_SINA = "Sina";

    public static final String CONNECT_TYPE_RENREN = "Renren";

    public static final String CONNECT_TYPE_QZONE = "QZone";

    public static final String CONNECT_TYPE_QQ_WEIBO = "QQWeibo";

    private BaseViewPager viewPager;
    private TextView startButton;
    private ViewGroup operationLayout;
    public PagerPointer pagerPointer;

    private IntroductionPagerAdapter pagerAdapter;

    /**
     * Starts false and stays false unless the background task returns true; finish reads it to
     * choose between register-friends and home.
     */
    private boolean registerFriendDone = false;

    private boolean sinaBound;
    private boolean qqBound;
    private boolean wechatBound;

    public String shareContent;
    public String shareImageUrl;
    /**
     * Starts as an empty map, so a failed parse in loadTemplate leaves lookups returning null
     * rather than throwing.
     */
    private Map<String, String> templateMap = new HashMap<String, String>();

    private ApiConstants apiConstants;

    private boolean shareReady;

    private IntroductionPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new IntroductionPagerAdapter(this);
        }
        return pagerAdapter;
    }

    private void prepareOperations() {
    }

    /**
     * The stored template string is parsed as a JSON object into templateMap; parse and mapping
     * errors are printed and the previous map is kept. Each of the two share values then falls
     * back to a string resource when the template value is missing or empty.
     */
    private void loadTemplate() {
        CustomObjectMapper objectMapper = CustomObjectMapper.getInstance();
        String data = Preferences.getInstance().getTemplate();
        try {
            templateMap = objectMapper.readValue(data, Map.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        shareContent = getTemplateValue("update5.0.content");
        shareImageUrl = getTemplateValue("update5.0.img");

        if (TextUtils.isEmpty(shareContent)) {
            shareContent = AppContext.getString(R.string.share_default_context);
        }
        if (TextUtils.isEmpty(shareImageUrl)) {
            shareImageUrl = AppContext.getString(R.string.share_default_image);
        }
    }

    private void loadApiConstants() {
        apiConstants = ApiConstants.getApiConstants();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_introduction);

        // Each flag is true only when the status string equals "Binded" exactly; the flags decide
        // which accounts startPapa shares to.
        sinaBound = StringUtils.equals("Binded", Variables.getBindSinaStatus());
        qqBound = StringUtils.equals("Binded", Variables.getBindQQStatus());
        wechatBound = StringUtils.equals("Binded", Variables.getBindWechatStatus());

        loadTemplate();
        loadApiConstants();

        boolean missingSomeConstants = apiConstants == null || !sinaBound && !qqBound;

        if (missingSomeConstants) {
            prepareOperations();
        }

        if (NetworkUtil.hasConnection()) {
            // The task's result is cast to Boolean. Without a connection no task runs,
            // registerFriendDone stays false, and finish goes home.
            new InviteAndRecommendTask() {
                protected void onRegisterFriendResult(Boolean result) {
                    registerFriendDone = result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    onRegisterFriendResult((Boolean) result);
                }
            }.originalExecute(new String[]{"register_friend"});
        }

        startButton = (TextView) findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        operationLayout = (ViewGroup) findViewById(R.id.operation_layout);
        // The bottom bar takes a fifth of the screen height, for example 384 px on a 1920 px
        // screen.
        operationLayout.getLayoutParams().height = PapaApplication.getScreenHeight() / 5;

        viewPager = (BaseViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(getPagerAdapter());

        pagerPointer = (PagerPointer) findViewById(R.id.pager_indicator_points);
        pagerPointer.setGravity(Gravity.CENTER);
        pagerPointer.cancelSpecialStyle();
        // Binds three indicator points with the first one selected.
        pagerPointer.bindPoints(3, 0, R.drawable.red_point_selected, R.drawable.red_point_icon);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pagerPointer.selectIndex(position);
                // Selecting index 3, one past the three points, hides the pointer; earlier pages
                // show it with the matching point selected.
                pagerPointer.setVisibility(position == 3 ? View.GONE : View.VISIBLE);//最后一页是欢迎语
            }
        });

        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP removes activities
     * above an existing instance in its task.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Resets the home pager to position 0 and flags the discovery fragment to refresh before
     * opening HomeActivity on the configured default navigation tab.
     */
    private void goHome() {
        Preferences.getInstance().saveLastHomePagerPosition(0);
        HomeDiscoveryFragment.setNeedRefresh(true);
        Bundle args = new Bundle();
        args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
        HomeActivity.show(this, args);
    }

    private void goRegisterFriends() {
        FragmentUtils.navigateToInNewActivity(IntroductionActivity.this, new RegisterFriendListFragment(), null);
    }

    /**
     * Returns null for a missing map, a missing key or an empty value, so callers handle all three
     * the same way.
     */
    protected String getTemplateValue(String key) {
        if (templateMap != null && !TextUtils.isEmpty(templateMap.get(key))) {
            return templateMap.get(key);
        } else {
            return null;
        }
    }

    @Override
    public void finish() {
        // Navigation starts before super.finish. The fade transition is set after it so that it
        // replaces this activity's exit animation. The register-friends list is chosen only when
        // the task returned true and Variables.isRegister() is true.
        Preferences.getInstance().saveIntroductionFlag(false);
        if (registerFriendDone && Variables.isRegister()) {
            goRegisterFriends();
        } else {
            goHome();
        }
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause and resume calls mirror the activity lifecycle, one in each
        // callback.
        UmengAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengAnalytics.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_button:
                startPapa();
                break;
        }
    }

    @Override
    public void startPapa() {
        // The share request is posted only when shareReady is true and shareContent is non-empty,
        // and finish runs either way without waiting for the post. sinaBound adds one connectType
        // entry, qqBound adds two and wechatBound adds none, so with the first two set the request
        // carries three.
        if (shareReady && !TextUtils.isEmpty(shareContent)) {
            //分享给好友
            new NoResultRequest("proxy/common") {
                @Override
                public void constructParams(RequestParams params) {
                    params.put("text", shareContent);
                    params.put("imageUrl", shareImageUrl);
                    List<ParamsInfo> connectTypes = new ArrayList<ParamsInfo>();
                    if (sinaBound) {
                        connectTypes.add(new ParamsInfo("connectType", CONNECT_TYPE_SINA));
                    }
                    if (qqBound) {
                        connectTypes.add(new ParamsInfo("connectType", CONNECT_TYPE_QQ_WEIBO));
                        connectTypes.add(new ParamsInfo("connectType", CONNECT_TYPE_QZONE));
                    }
                    if (wechatBound) {
                    }
                    params.put(connectTypes);
                }
            }.performPost();
        }
        finish();
    }
}
