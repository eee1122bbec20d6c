/*
 * Hosts the login and register screen in a single container. Both launchers clear any activities
 * stacked above an existing instance. showUp also sets a flag that onCreate reads into animateUp,
 * which picks a slide-up entry and a matching slide-down exit in finish. From onCreate to
 * onDestroy the screen listens on the local broadcast bus for ACTION_FINISH_LOGIN and closes
 * itself when that action arrives. When the fragment loads, it may also show an update dialog, and
 * activity results go to the container's fragment before the base class sees them.
 */
package me.papa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.login.fragment.LoginRegisterFragment;
import me.papa.utils.Updater;

public class LoginRegisterActivity extends BaseFragmentActivity {

    /**
     * Send this through LocalBroadcastManager, because finishReceiver is registered only there and
     * ignores global broadcasts.
     */
    public static final String ACTION_FINISH_LOGIN = "me.papa.LoginRegisterActivity.ACTION_FINISH_LOGIN";

    /**
     * Stays registered while the activity exists, so it closes the screen even when another
     * activity is in front.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * True only when the activity was started through showUp. It picks the vertical transitions in
     * both onCreate and finish.
     */
    private boolean animateUp;

    public static void show(Context context) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        // NEW_TASK lets a non-Activity context start this screen. CLEAR_TOP removes activities
        // stacked above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void showUp(Context context) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // onCreate reads this same key back, so the two strings must stay identical.
        intent.putExtra("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP", true);
        context.startActivity(intent);
    }

    @Override
    protected BaseFragment loadFragment() {
        currentFragment = new LoginRegisterFragment();
        replaceFragment(currentFragment);
        // check for updates
        Updater updater = new Updater(this);
        // Runs whenever loadFragment runs, which includes onCreate on every recreation.
        if (updater.shouldShowUpdateDialog()) {
            updater.showUpdateDialog();
        }
        return currentFragment;
    }

    @Override
    protected void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Tagging with the class name lets the fragment be found again by tag. replace removes
        // whatever the container held.
        transaction.replace(R.id.layout_container_main, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    @Override
    public void finish() {
        super.finish();
        if (animateUp) {
            // overridePendingTransition has to follow super.finish() to change the closing
            // animation.
            overridePendingTransition(R.anim.fade_in, R.anim.down_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
        if (fragment != null) {
            // Forwarded by hand so the container's fragment gets results for requests the activity
            // started.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // A missing extra reads as false, which keeps the default transitions.
            animateUp = getIntent().getBooleanExtra("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP", false);
        }
        setContentView(R.layout.activity_base);
        loadFragment();
        if (animateUp) {
            overridePendingTransition(R.anim.down_in, R.anim.fade_out);
        }

        // Registered after the fragment is loaded. The unregister in onDestroy must stay paired
        // with this call.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter(ACTION_FINISH_LOGIN));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

}
