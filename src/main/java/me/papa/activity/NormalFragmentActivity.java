/*
 * A generic host that creates a fragment from a class name in the launching intent. Its window
 * mode and transitions come from flags in a nested argument bundle. onCreate reads those flags
 * before super.onCreate, so the fields are already set during any base-class work in that call.
 * The full-screen flag must be known before setContentView runs. finish and onCreate each choose
 * one transition from the flags by a fixed order of priority. Callers can also override the exit
 * animation at runtime through setExitAnimation.
 */
package me.papa.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;

import me.papa.R;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.SelfAlbumHolderFragment;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.utils.StringUtils;

public class NormalFragmentActivity extends BaseFragmentActivity {

    private boolean fullScreen;

    private int enterAnimation;

    private int exitAnimation;

    private boolean animatePaCamera;

    private boolean animateUp;

    private boolean animateFade;

    private boolean animateCustom;

    @Override
    protected BaseFragment loadFragment() {
        String fragmentName = null;
        Bundle extras = null;
        // The intent is read only while the container is empty. After recreation the fragment
        // manager has already restored the fragment, so none is created twice, and currentFragment
        // is returned unchanged.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_container_main) == null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                fragmentName = getIntent().getExtras().getString(
                        "me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME");
                extras = getIntent().getExtras().getBundle("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
            }
        }
        if (fragmentName != null) {
            try {
                // The class needs a public no-argument constructor. An unknown name, or a class
                // that is not a Fragment, throws; the error is caught and printed, and the
                // container stays empty.
                Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
                attachFragment(fragment, extras);
                if (fragment instanceof BaseFragment) {
                    currentFragment = (BaseFragment) fragment;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return currentFragment;
    }

    @Override
    protected boolean isFullScreenFragment() {
        // Full-screen status applies to exactly these four fragment classes, matched by name
        // against the base class's fragmentClassName.
        return StringUtils.equals(ProfileFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(ChannelDetailFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(SelfAlbumHolderFragment.class.getName(), fragmentClassName)
                || StringUtils.equals(AlbumDetailFragment.class.getName(), fragmentClassName);
    }

    @Override
    public void finish() {
        super.finish();
        // Priority order: noAnimation, then the runtime customExitAnimation, then the camera
        // slide, the bundle exit animation, up, fade or custom, and finally the default right
        // slide. For example, a bundle exit animation plus setExitAnimation(x) gives enter 0 and
        // exit x.
        if (noAnimation) {
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        } else if (customExitAnimation > 0) {
            overridePendingTransition(0, customExitAnimation);
        } else if (animatePaCamera) {
            overridePendingTransition(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
        } else if (exitAnimation != 0) {
            // The test is against 0 because getInt returns 0 when the key is absent.
            overridePendingTransition(R.anim.alpha, exitAnimation);
        } else if (animateUp) {
            overridePendingTransition(R.anim.playlist_slide_in, R.anim.down_out);
        } else if (animateFade || animateCustom) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            overridePendingTransition(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing keys read as false or 0, so an empty bundle falls through to the default slide
        // animations.
        Bundle extras = getIntent().getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
        if (extras != null) {
            fullScreen = extras.getBoolean("me.papa.activity.ARGUMENTS_FULL_SCREEN");
            enterAnimation = extras.getInt("me.papa.activity.ARGUMENTS_ENTER_ANIMATION");
            exitAnimation = extras.getInt("me.papa.activity.ARGUMENTS_EXIT_ANIMATION");
            noAnimation = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION");
            animatePaCamera = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_PA_CAMERA");
            animateUp = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP");
            animateFade = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_FADE");
            animateCustom = extras.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_CUSTOM");
        }
        super.onCreate(savedInstanceState);
        // Entry picks only from no animation, the camera slide, or a bundle enter animation. With
        // none of these set, no transition is overridden here.
        if (noAnimation) {
            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        } else if (animatePaCamera) {
            overridePendingTransition(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit);
        } else if (enterAnimation != 0) {
            overridePendingTransition(enterAnimation, R.anim.alpha);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // requestWindowFeature must be called before content is set, which is why this override
        // exists. It relies on fullScreen being read in onCreate before super.onCreate.
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.setContentView(layoutResID);
    }

    /**
     * Only values above 0 count as set, because finish tests with > 0.
     */
    private int customExitAnimation;

    /**
     * Must be called before finish. It wins over every exit choice except noAnimation.
     */
    public void setExitAnimation(int exitAnimationId) {
        customExitAnimation = exitAnimationId;
    }

}
