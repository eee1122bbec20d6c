/*
 * Opens a full-screen co-publishing screen that hosts either an invitee fragment or an inviter
 * fragment, picked by a boolean extra on the launching intent, and passes every intent extra on to
 * that fragment as its arguments. The animation kind read from the same intent sets the enter
 * transition in initFragment and the exit transition in finish, so one extra controls both ends of
 * the screen's life. Callers start it through show, which reuses their own intent and so keeps
 * whatever extras they put on it.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;

import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.copublisher.fragment.CoPublisherInviteeFragment;
import me.papa.copublisher.fragment.CoPublisherInviterFragment;

public class CoPublisherActivity extends BaseFragmentActivity
{
    /**
     * intent extra type
     */
    public static final String INTENT_EXTRA_INVITEE = "CoPublisherActivity.INTENT_EXTRA_INVITEE";

    /**
     * intent extra type
     */
    public static final String INTENT_EXTRA_ANIMATE_TYPE = "CoPublisherActivity.INTENT_EXTRA_ANIMATE_TYPE";

    /**
     * view type 2. 右滑
     */
    public static final int ANIMATE_RIGHT_SILDE = 2;

    /**
     * view type 1. 左滑
     */
    public static final int ANIMATE_LEFT_SILDE = 1;

    /**
     * filter name
     */
    private String filterName;

    /**
     * animate type
     */
    private int animateType;

    public static final String ARGUMENTS_KEY_EXTRA_CODE = "me.papa.CoPublisherCodeFragment.ARGUMENTS_KEY_EXTRA_CODE";

    public static final String ARGUMENTS_KEY_EXTRA_TEMPLATE = "me.papa.CoPublisherCodeFragment.ARGUMENTS_KEY_EXTRA_TEMPLATE";

    @Override
    public void onActionbarBack()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Audio playing elsewhere in the app is stopped as soon as this screen is created.
        MediaController.getInstance().forceStopAudio(false);
    }

    @Override
    protected void initFragment()
    {
        final Intent intent = getIntent();
        Fragment fragment = null;
        // Without an intent no fragment is made here, so the fallback below adds an inviter
        // fragment with no arguments, and animateType stays 0, which picks the fade.
        if (intent != null)
        {
            final boolean invitee = intent.getBooleanExtra(INTENT_EXTRA_INVITEE, false);
            if (invitee)
            {
                fragment = new CoPublisherInviteeFragment();
            }
            else
            {
                fragment = new CoPublisherInviterFragment();
            }

            // A missing extra gives 0, which matches neither slide constant and falls to the fade.
            // For example, a value of 2 selects the right-slide pair here and again in finish.
            animateType = intent.getIntExtra(INTENT_EXTRA_ANIMATE_TYPE, 0);
            final Bundle bundle = new Bundle();
            // All extras are copied, including the invitee flag and the animation type, so the
            // fragment can read whatever the caller put on the intent.
            if (intent != null && intent.getExtras() != null)
                bundle.putAll(intent.getExtras());
            fragment.setArguments(bundle);
        }

        if (fragment == null)
        {
            fragment = new CoPublisherInviterFragment();
        }
        addFragment(fragment);
        switch (animateType)
        {
        case ANIMATE_LEFT_SILDE:
            overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            break;

        case ANIMATE_RIGHT_SILDE:
            overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            break;

        default:
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            break;
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // This runs after super.finish so the chosen pair replaces the default close transition.
        // It mirrors the switch in initFragment.
        switch (animateType)
        {
        case ANIMATE_LEFT_SILDE:
            overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            break;
        case ANIMATE_RIGHT_SILDE:
            overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            break;

        default:
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            break;
        }
    }

    public String getFilterName()
    {
        return filterName;
    }

    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    /**
     * Only the caller's target class is changed on its intent, so extras set before the call reach
     * initFragment.
     */
    public static void show(Activity activity, Intent intent)
    {
        intent.setClass(activity, CoPublisherActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 隐藏状态栏
     * 
     * @param layoutResID
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Title removal must be requested before content is set, or the platform throws an
        // exception. The full-screen flag hides the status bar while this screen is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(layoutResID);
    }

}
