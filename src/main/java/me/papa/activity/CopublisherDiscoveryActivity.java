/*
 * Shows the co-publisher discovery fragment in a screen without a title bar, sliding it in with
 * the left-slide pair on opening and out with the right-slide pair on finish.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import me.papa.R;
import me.papa.copublisher.fragment.CoPublisherDiscoveryFragment;

public class CopublisherDiscoveryActivity extends BaseFragmentActivity
{

    @Override
    protected void initFragment()
    {
        CoPublisherDiscoveryFragment fragment = new CoPublisherDiscoveryFragment();
        addFragment(fragment);
        overridePendingTransition(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the base class creates content, which is why
        // this call precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    public static void show(Context context)
    {
        Intent it = new Intent();
        // With CLEAR_TOP, an existing instance in the task is brought forward and the activities
        // above it are closed. The context is cast below, so callers must pass an Activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.setClass(context, CopublisherDiscoveryActivity.class);
        ((Activity) context).startActivity(it);
    }
}
