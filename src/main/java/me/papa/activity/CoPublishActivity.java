/*
 * Hosts one full-screen fragment: the invitee screen or the inviter screen, chosen by a boolean
 * intent extra. Every intent extra is copied into that fragment's arguments. createFragment stores
 * the animate-type extra in a field, so entering and finish() play the same transition pair: left
 * slide, right slide, or a fade for any other value. onCreate stops any playing audio through the
 * shared media controller once base setup is done. The filter name is plain state, exposed through
 * a getter and setter.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.copublish.fragment.CoPublishInviteeFragment;
import me.papa.copublish.fragment.CoPublishInviterFragment;
import me.papa.fragment.BaseFragment;

public class CoPublishActivity extends BaseFragmentActivity {

    /**
     * Key of a boolean extra: true selects the invitee fragment, while false or absent selects the
     * inviter fragment.
     */
    public static final String INTENT_EXTRA_INVITEE = "CoPublishActivity.INTENT_EXTRA_INVITEE";
    /**
     * Key of an int extra compared against the two ANIMATE constants; 0, absent or any other value
     * gives the fade pair.
     */
    public static final String INTENT_EXTRA_ANIMATE_TYPE = "CoPublishActivity.INTENT_EXTRA_ANIMATE_TYPE";

    public static final int ANIMATE_LEFT_SILDE = 1;
    public static final int ANIMATE_RIGHT_SILDE = 2;
    public static final String ARGUMENTS_KEY_EXTRA_CODE = "me.papa.CoPublishCodeFragment." +
            "ARGUMENTS_KEY_EXTRA_CODE";
    public static final String ARGUMENTS_KEY_EXTRA_TEMPLATE = "me.papa.CoPublishCodeFragment."
            + "ARGUMENTS_KEY_EXTRA_TEMPLATE";

    private String filterName;

    private int animateType;

    /**
     * Reuses the caller's intent, so its extras (invitee flag, animate type, anything else) reach
     * createFragment; only its target class is replaced.
     */
    public static void show(Activity activity, Intent data) {
        data.setClass(activity, CoPublishActivity.class);
        activity.startActivity(data);
    }

    @Override
    public void onActionbarBack() {

    }

    @Override
    protected BaseFragment createFragment() {
        Intent intent = this.getIntent();
        // Clears the inherited fragment field so the checks below decide afresh.
        fragment = null;
        if (intent != null) {
            if (intent.getBooleanExtra(INTENT_EXTRA_INVITEE, false)) {
                fragment = new CoPublishInviteeFragment();
            } else {
                fragment = new CoPublishInviterFragment();
            }
            // Kept in a field because finish() reads it later to play the same transition on exit.
            animateType = intent.getIntExtra(INTENT_EXTRA_ANIMATE_TYPE, 0);
            Bundle arguments = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                // All extras, including the two control extras, become the fragment's arguments.
                arguments.putAll(intent.getExtras());
            }
            fragment.setArguments(arguments);
        }
        // Reached only with no intent: the inviter fragment is used with no arguments, and
        // animateType stays 0, so the fade is used.
        if (fragment == null) {
            fragment = new CoPublishInviterFragment();
        }
        attachFragment(fragment);
        // Example: an animate type of 2 selects the right-slide enter/exit pair; 5 falls to the
        // fade.
        switch (animateType) {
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
        return this.fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaController.getInstance().forceStopAudio(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the pair applies to this activity closing; it mirrors the
        // choice made in createFragment.
        switch (animateType) {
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
    public void setContentView(int layoutResID) {
        // The no-title feature has to be requested before content is set, which is why both window
        // changes come before super.setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(layoutResID);
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

}
