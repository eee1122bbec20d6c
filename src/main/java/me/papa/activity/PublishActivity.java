/*
 * Hosts one step of the publish flow per launch. createContentFragment reads an int publish type
 * from the launching intent, builds the matching fragment and hands it the intent's extras as
 * arguments, plus a path parsed from the intent action. It also picks an entry transition from
 * animateType, and finish plays the mirrored exit transition for the same value. setContentView
 * reads the same type and asks for a title-less fullscreen window for every type except Commit and
 * Draft. From onCreate until onDestroy, a local ACTION_PUBLISH_CANCEL broadcast finishes each live
 * instance, and the static sInPublish flag tracks whether an instance is between onResume and
 * onPause.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import me.papa.R;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.DraftFragment;
import me.papa.publish.fragment.PublishAddTagFragment;
import me.papa.publish.fragment.PublishBridgeFragment;
import me.papa.publish.fragment.PublishCameraFragment;
import me.papa.publish.fragment.PublishClipMusicFragment;
import me.papa.publish.fragment.PublishCommitFragment;
import me.papa.publish.fragment.PublishGalleryFragment;
import me.papa.publish.fragment.PublishLocalMusicFragment;
import me.papa.publish.fragment.PublishPickImageFragment;
import me.papa.publish.fragment.PublishPrepareImageFragment;
import me.papa.publish.fragment.PublishPrepareRecordFragment;
import me.papa.publish.fragment.PublishRecommendMusicFragment;
import me.papa.publish.fragment.PublishXiamiMusicFragment;

public class PublishActivity extends BaseFragmentActivity {

    /**
     * Static, so it holds the value from the most recent show or showForResult call and is shared
     * by every instance; showForResult always resets it to 0.
     */
    private static int source = 0;

    public static int getSource() {
        return source;
    }

    public static void setSource(int source) {
        PublishActivity.source = source;
    }

    public static final String ACTION_PUBLISH_CANCEL = "me.papa.PublishActivity.ACTION_PUBLISH_CANCEL";//关闭该activity action

    public static final String INTENT_EXTRA_PUBLISH_TYPE = "me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE";//发布类型key
    public static final String INTENT_EXTRA_ANIMATE_TYPE = "me.papa.activity.PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE";//动画类型key

    //Activity切换时的动画类型
    public static final int ANIMATE_LEFT_SLIDE_IN = 1;//左滑动画
    public static final int ANIMATE_RIGHT_SLIDE_IN = 2;//右滑入动画
    public static final int ANIMATE_NO_ANIMATION = 3;//没动画

    /**
     * Static and shared, so with several instances it reflects whichever one last resumed or
     * paused.
     */
    public static boolean sInPublish = false;//标记发布activity是否在前台

    /**
     * Set only in createContentFragment; it stays 0 when the extra is absent or the intent is
     * null, which selects the fade transitions in both switches.
     */
    private int animateType;

    private String filterName;

    /**
     * The caller's intent is reused, so the publish-type and animate-type extras it already
     * carries reach createContentFragment.
     */
    public static void show(Context context, Intent intent, int source) {
        setSource(source);
        intent.setClass(context, PublishActivity.class);
        context.startActivity(intent);
    }

    public static void showForResult(Activity activity, Intent intent, int requestCode) {
        setSource(0);
        intent.setClass(activity, PublishActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected BaseFragment createContentFragment() {
        Intent intent = getIntent();
        contentFragment = null;
        if (intent != null) {
            // A missing type extra means Bridge, and any unmatched value falls through to Bridge
            // in the final else.
            int type = intent.getIntExtra(INTENT_EXTRA_PUBLISH_TYPE, PublishType.Bridge.getValue());

            if (type == PublishType.Bridge.getValue()) {
                contentFragment = new PublishBridgeFragment();
            } else if (type == PublishType.XiamiMusic.getValue()) {
                contentFragment = new PublishXiamiMusicFragment();
            } else if (type == PublishType.PrepareRecord.getValue()) {
                contentFragment = new PublishPrepareRecordFragment();
            } else if (type == PublishType.LocalMusic.getValue()) {
                contentFragment = new PublishLocalMusicFragment();
            } else if (type == PublishType.RecommendMusic.getValue()) {
                contentFragment = new PublishRecommendMusicFragment();
            } else if (type == PublishType.PrepareImage.getValue()) {
                contentFragment = new PublishPrepareImageFragment();
            } else if (type == PublishType.PublishCamera.getValue()) {
                contentFragment = new PublishCameraFragment();
            } else if (type == PublishType.Gallery.getValue()) {
                contentFragment = new PublishGalleryFragment();
            } else if (type == PublishType.PickImage.getValue()) {
                contentFragment = new PublishPickImageFragment();
            } else if (type == PublishType.ClipMusic.getValue()) {
                contentFragment = new PublishClipMusicFragment();
            } else if (type == PublishType.Commit.getValue()) {
                contentFragment = new PublishCommitFragment();
            } else if (type == PublishType.AddTag.getValue()) {
                contentFragment = new PublishAddTagFragment();
            } else if (type == PublishType.Draft.getValue()) {
                contentFragment = new DraftFragment();
            } else {
                contentFragment = new PublishBridgeFragment();
            }

            animateType = intent.getIntExtra(INTENT_EXTRA_ANIMATE_TYPE, 0);

            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(intent.getAction())) {
                bundle.putString("PublishCommitFragment.INTENT_EXTRA_IMAGE_PATH", Uri.parse(intent.getAction()).getPath());
            }

            // Extras are copied after the action path, so an extra with that same key overrides
            // the parsed path.
            if (intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            }
            contentFragment.setArguments(bundle);
        }
        // Only reached when the intent is null; the fallback Bridge fragment then gets no
        // arguments.
        if (contentFragment == null) {
            contentFragment = new PublishBridgeFragment();
        }

        attachFragment(contentFragment);

        // Entry transitions are applied while the content fragment is built: LEFT_SLIDE_IN and
        // RIGHT_SLIDE_IN use their slide pairs, NO_ANIMATION passes 0 for both, and any other
        // value, including the default 0, fades.
        switch (animateType) {
            case ANIMATE_LEFT_SLIDE_IN:
                overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                break;
            case ANIMATE_RIGHT_SLIDE_IN:
                overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                break;
            case ANIMATE_NO_ANIMATION:
                overridePendingTransition(0, 0);
                break;
            default:
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                break;
        }
        return contentFragment;
    }

    @Override
    public void finish() {
        super.finish();

        // Exit mirrors entry: a left slide-in leaves with the right-slide pair and a right
        // slide-in with the left-slide pair. It runs right after super.finish(), where the
        // platform applies overridePendingTransition to the closing transition.
        switch (animateType) {
            case ANIMATE_LEFT_SLIDE_IN:
                overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                break;
            case ANIMATE_RIGHT_SLIDE_IN:
                overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                break;
            case ANIMATE_NO_ANIMATION:
                overridePendingTransition(R.anim.fade_in,R.anim.no_anim);
                break;
            default:
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                break;
        }
    }

    /**
     * Nothing in this class reads or writes filterName; it is only exposed through this getter and
     * setter.
     */
    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // Registered through LocalBroadcastManager, so only in-process ACTION_PUBLISH_CANCEL
        // broadcasts reach it; onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver,
                new IntentFilter(ACTION_PUBLISH_CANCEL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        sInPublish = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        sInPublish = true;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The window feature must be requested before any content is added, which is why this runs
        // ahead of super.setContentView and reads the type directly from the intent.
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra(INTENT_EXTRA_PUBLISH_TYPE, PublishType.Bridge.getValue());

            // Draft & commit not switch on fullscreen mode
            if (type != PublishType.Commit.getValue() && type != PublishType.Draft.getValue()) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

        }
        super.setContentView(layoutResID);
    }

    /**
     * Created with the instance, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
