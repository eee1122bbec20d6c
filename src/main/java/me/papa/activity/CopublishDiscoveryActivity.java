/*
 * Shows the co-publish discovery fragment. It enters with the left-slide pair and closes with the
 * right-slide pair. show() starts it in a new task and clears activities above an existing
 * instance. The no-title window feature is requested before base creation runs.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import me.papa.R;
import me.papa.copublish.fragment.CoPublishDiscoveryFragment;
import me.papa.fragment.BaseFragment;

public class CopublishDiscoveryActivity extends BaseFragmentActivity {

    /**
     * The context must be an Activity; any other context makes the cast below throw
     * ClassCastException.
     */
    public static void show(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, CopublishDiscoveryActivity.class);
        ((Activity) context).startActivity(intent);
    }

    @Override
    protected BaseFragment createFragment() {
        fragment = new CoPublishDiscoveryFragment();
        attachFragment(fragment);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        return fragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so the right-slide pair is used for closing, the reverse of the
        // entry slide.
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, ahead of any content the base class may set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

}
