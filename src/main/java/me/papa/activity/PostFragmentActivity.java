/*
 * Hosts post content beside a sidebar and owns the publish menu. Content comes from one of two
 * paths. The first builds a fragment from a class name in the intent, through loadFragment and
 * requestContent. The second finds a post id from the intent action (push, smart jump, or playing
 * notification) and attaches a FeedDetailFragment. onNewIntent sends a reused instance down the
 * fragment-name path when the replace key is present, and otherwise down the post-id path with a
 * check that skips the post already shown. PublisherHelper is created from saved state before
 * super.onCreate, then gets activity results, resume events and state saves. finish may reopen the
 * home screen.
 */
package me.papa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.Variables;
import me.papa.analytics.AnalyticsManager;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.fragment.BaseFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.model.PostInfo;
import me.papa.model.PushInfo;
import me.papa.service.AuthHelper;
import me.papa.service.PushService;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.PublisherHelper;
import me.papa.utils.StringUtils;

public class PostFragmentActivity extends SidebarFragmentActivity {

    /**
     * Set only when the post-id path attached a detail during onCreate. Later intents from
     * onNewIntent never set it.
     */
    private boolean feedDetailShown;

    private boolean pushBackHome;

    private boolean animateUp;

    /**
     * The publish menu of this screen; it keeps its state across recreation.
     */
    private PublisherHelper publishHelper;

    /**
     * The post id depends on the action. Push and smart-jump intents take it from the PushInfo
     * param, and the playing-notification intent takes it from a string extra. Any other action
     * yields no id and attaches nothing. checkCurrent is true only from onNewIntent.
     */
    private void handleIntent(Intent intent, boolean checkCurrent) {
        // Reassigned for every intent, so a later intent without the extra turns the flag off.
        pushBackHome = intent.getBooleanExtra("extra_key_push_back_home", false);
        String postId = null;

        if (StringUtils.equals("action_receive_push", intent.getAction())
                || StringUtils.equals(intent.getAction(), "action_smart_jump")) {

            PushInfo pushInfo = (PushInfo) intent.getSerializableExtra("push_info");
            postId = getPushPostId(pushInfo);
            if (StringUtils.equals("action_receive_push", intent.getAction())) {
                // Click logging runs only for real push receipts, not for smart jumps.
                logPushConsume(pushInfo);
            }

        } else if (StringUtils.equals(intent.getAction(), "action_playing_notification")) {
            postId = intent.getStringExtra("extra_key_post_id");
        }

        if (!TextUtils.isEmpty(postId)) {
            if (checkCurrent) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
                if (f != null && f instanceof FeedDetailFragment) {
                    FeedDetailFragment fragement = (FeedDetailFragment) f;
                    PostInfo postInfo = fragement.getPost();
                    // If the container already shows this post, nothing is replaced.
                    if (postInfo != null && StringUtils.equals(postId, postInfo.getId())) {
                        // current post is the same
                        return;
                    }
                }
            }
            if (!TextUtils.isEmpty(postId)) {
                try {
                    // The caller's argument bundle is reused. The post id and feed type are added
                    // to it, overwriting any keys with the same names.
                    Bundle extras = intent.getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
                    extras.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
                            FeedType.Post.getValue());
                    FeedDetailFragment fragment = new FeedDetailFragment();
                    attachFragment(fragment, extras);
                    if (!checkCurrent) {
                        feedDetailShown = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private void logPushConsume(PushInfo pushInfo) {
        GatherUtil.saveCountLog(302);

        // 记录PUSH点击量
        int pushChannel = (Integer) pushInfo.getCustomData("push_channel");

        // Channel 1 and channel 2 send the Raw payload to different click loggers. Any other
        // channel value logs no click.
        if (pushChannel == 1) {
            GatherUtil.savePushClickLogBaidu((String) pushInfo.getCustomData("Raw"));
        } else if (pushChannel == 2) {
            GatherUtil.savePushClickLogGetui((String) pushInfo.getCustomData("Raw"));
        }

        // The event name is the prefix plus the push type. For example, type "post" gives
        // "c_push_consume_post".
        AnalyticsManager.getAnalyticsLogger().logEvent(
                "c_push_consume_" + pushInfo.getType());
    }

    private String getPushPostId(PushInfo pushInfo) {
        String postId = null;
        // Needs a non-null PushInfo, a non-empty type and a param. Otherwise the result is null
        // and the push count is not cleared.
        if (pushInfo != null && !TextUtils.isEmpty(pushInfo.getType())
                && pushInfo.getParam() != null) {
            String pushType = pushInfo.getType();

            // 清空消息数
            PushService.getInstance().clearPushCount(pushType);

            // The param's appmsg field carries the post id.
            postId = pushInfo.getParam().getAppmsg();
        }

        return postId;
    }

    @Override
    protected BaseFragment loadFragment() {
        String fragmentName = null;
        Bundle extras = null;
        // The intent is read only while the container is empty, so a restored fragment is not
        // duplicated.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_container_main) == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                fragmentName = getIntent().getExtras().getString(
                        "me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME");
                extras = getIntent().getExtras().getBundle("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
            }
        }
        if (fragmentName != null) {
            try {
                Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
                attachFragment(fragment, extras);
                if (fragment instanceof BaseFragment) {
                    currentFragment = (BaseFragment) fragment;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // The log covers both an unknown class name and a class that cannot be
                // instantiated or cast.
                Log.e("PostFragmentActivity", "No fragment by the name of " + fragmentName
                        + " found");
            }
        }
        return currentFragment;
    }

    /**
     * Called from onNewIntent. Unlike loadFragment, it does not check whether the container is
     * filled, so a resolvable name is always attached.
     */
    protected void loadFragmentFromIntent(Intent intent) {
        String fragmentName = null;
        Bundle extras = null;
        if (intent != null && intent.getExtras() != null) {
            fragmentName = intent.getExtras().getString(
                    "me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME");
            extras = intent.getExtras().getBundle("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
        }

        if (fragmentName != null) {
            try {
                Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
                attachFragment(fragment, extras);
                if (fragment instanceof BaseFragment) {
                    currentFragment = (BaseFragment) fragment;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PostFragmentActivity", "No fragment by the name of " + fragmentName
                        + " found");
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit priority: noAnimation, then up, then the default right slide.
        if (noAnimation) {
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        } else if (animateUp) {
            overridePendingTransition(R.anim.fade_in, R.anim.down_out);
        } else {
            overridePendingTransition(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
        }
        // Home opens only when the launch asked for it, a detail was shown during creation, and no
        // logout is pending.
        if (pushBackHome && feedDetailShown &&
                !Variables.getNeedLogOut()) {
            HomeActivity.show(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // publishHelper is never null here, because onCreate creates it before anything else.
        publishHelper.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the publish menu's state from the saved bundle. It is created before
        // super.onCreate so it exists for any base callback during creation.
        publishHelper = new PublisherHelper(savedInstanceState);
        super.onCreate(savedInstanceState);
        // These flags are read after super.onCreate, so they are not set during base-class
        // creation.
        Bundle extras = getIntent().getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
        if (extras != null) {
            noAnimation = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION");
            animateUp = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP");
        }
        if (noAnimation) {
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        } else if (animateUp) {
            overridePendingTransition(R.anim.down_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit);
        }
        // This reads getIntent on every creation, so after recreation the post-id path runs again
        // with the original intent.
        handleIntent(getIntent(), false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only menu key-up events whose flags are neither of the two listed values are
        // intercepted. They return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getFlags() != 104 && event.getFlags() != 232
                && event.getAction() == KeyEvent.ACTION_UP) {
            // manually forward the menu key to the feed detail
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
            if (f != null && f instanceof FeedDetailFragment) {
                FeedDetailFragment fragement = (FeedDetailFragment) f;
                fragement.customKeyDown();
            }
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the presence of the key picks the fragment-name path; its value is never read.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().containsKey("ARGUMENTS_FRAGMENT_REPLACE")) {
            loadFragmentFromIntent(intent);
        } else {
            handleIntent(intent, true);
        }

    }

    @Override
    public void onPublishClick() {
        // Logged-in users get the publish menu. Everyone else gets the login screen with the
        // slide-up transition.
        if (AuthHelper.getInstance().isLogined()) {
            publishHelper.showMenu(this);
        } else {
            LoginRegisterActivity.showUp(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        publishHelper.handleCancelPublish(this);
        // 根据标识显示发布菜单
        if (Variables.isShowPublishMenu()) {
            Variables.setShowPublishMenu(false);
            publishHelper.showMenu(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (publishHelper != null) {
            publishHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean requestContent(ViewGroup container) {
        // Always reports success, even when loadFragment finds no fragment and currentFragment is
        // left unchanged.
        currentFragment = loadFragment();
        return true;
    }

}
