/*
 * Starts fragments in one of two ways: by launching a host activity that builds the fragment from
 * its class name and arguments, or by running a transaction on an existing FragmentManager.
 * Launches go through buildIntent and then start or startForResult, and most public launch methods
 * differ only in host class and result handling. In-place methods set the arguments, pick a
 * container (usually through getContainerId), build a replace or add transaction, and hand it to
 * commit, which runs it at once. Fragments are tagged by their class name, and the back stack
 * entries they add are named the same way.
 */
package me.papa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import me.papa.R;
import me.papa.activity.ArbitraryFragmentActivity;
import me.papa.activity.NormalFragmentActivity;
import me.papa.activity.PostFragmentActivity;
import me.papa.activity.TranslucentActivity;

/**
 * Opens fragments, either in a new hosting activity or in place inside the current one.
 *
 * A new activity learns which fragment to create from the extra ARGUMENT_EXTRA_FRAGMENT_NAME (the
 * fragment's class name) and gets the fragment's arguments from ARGUMENT_EXTRA_BUNDLE; the hosts
 * also read their animation and full screen flags from that bundle. In place, the fragment
 * replaces the one in the activity's main container and goes on the back stack.
 */
public class FragmentUtils {
    public static final String ARGUMENT_EXTRA_FRAGMENT_NAME = "me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME";
    /**
     * This extra is absent when there are neither args nor arguments on the fragment, so a host
     * must cope with a missing bundle.
     */
    public static final String ARGUMENT_EXTRA_BUNDLE = "me.papa.activity.ARGUMENT_EXTRA_BUNDLE";
    // Read by PostFragmentActivity.onNewIntent: load the fragment into the running activity.
    private static final String ARGUMENTS_FRAGMENT_REPLACE = "ARGUMENTS_FRAGMENT_REPLACE";

    // ---- in a new activity ----

    private static Intent buildIntent(Context context, Class<? extends Activity> host, Fragment fragment, Bundle args) {
        Intent intent = new Intent(context, host);
        // Only the class name and the bundle go into the intent; any other state set on the passed
        // fragment object does not reach the new activity.
        intent.putExtra(ARGUMENT_EXTRA_FRAGMENT_NAME, fragment.getClass().getName());
        // Explicit args win over arguments already set on the fragment; the two are not merged.
        Bundle bundle = args != null ? args : fragment.getArguments();
        if (bundle != null) {
            intent.putExtra(ARGUMENT_EXTRA_BUNDLE, bundle);
        }
        // Starting an activity from a non-activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void start(Context context, Class<? extends Activity> host, Fragment fragment, Bundle args) {
        context.startActivity(buildIntent(context, host, fragment, args));
    }

    private static void startForResult(Fragment caller, Class<? extends Activity> host, Fragment fragment, Bundle args, int requestCode) {
        // The result comes back to the caller fragment's onActivityResult. The caller's activity
        // supplies the intent's context, so the caller must be attached.
        caller.startActivityForResult(buildIntent(caller.getActivity(), host, fragment, args), requestCode);
    }

    private static void startForResult(Activity caller, Class<? extends Activity> host, Fragment fragment, Bundle args, int requestCode) {
        caller.startActivityForResult(buildIntent(caller, host, fragment, args), requestCode);
    }

    public static void navigateToInNewActivity(Context context, Fragment fragment, Bundle args) {
        start(context, ArbitraryFragmentActivity.class, fragment, args);
    }

    public static void navigateToInNewActivityForResult(Fragment caller, Fragment fragment, Bundle args, int requestCode) {
        startForResult(caller, ArbitraryFragmentActivity.class, fragment, args, requestCode);
    }

    public static void navigateToInNewTranslucentActivity(Context context, Fragment fragment, Bundle args) {
        start(context, TranslucentActivity.class, fragment, args);
    }

    public static void navigateToInNormalActivity(Context context, Fragment fragment, Bundle args) {
        start(context, NormalFragmentActivity.class, fragment, args);
    }

    public static void navigateToInNormalActivityForResult(Fragment caller, Fragment fragment, Bundle args, int requestCode) {
        startForResult(caller, NormalFragmentActivity.class, fragment, args, requestCode);
    }

    public static void navigateToPostActivity(Context context, Fragment fragment, Bundle args) {
        start(context, PostFragmentActivity.class, fragment, args);
    }

    /**
     * A PostFragmentActivity already in the task comes to the top and loads the fragment in
     * place of its own.
     */
    public static void navigateToPostActivityClearTop(Context context, Fragment fragment, Bundle args) {
        Intent intent = buildIntent(context, PostFragmentActivity.class, fragment, args);
        intent.putExtra(ARGUMENTS_FRAGMENT_REPLACE, true);
        // CLEAR_TOP finishes the activities above an existing host. SINGLE_TOP makes that host
        // receive onNewIntent, where the replace flag is read, instead of being finished and
        // recreated. When no host is in the task, a new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void navigateToInnerPostActivity(Context context, Fragment fragment, Bundle args) {
        Intent intent = buildIntent(context, PostFragmentActivity.class, fragment, args);
        // Sets the same replace flag but no clear-top flags, so no activities are finished.
        intent.putExtra(ARGUMENTS_FRAGMENT_REPLACE, true);
        context.startActivity(intent);
    }

    /**
     * Starts for a result exactly as the next three methods do, all with ArbitraryFragmentActivity
     * as host.
     */
    public static void startFragment(Activity activity, Fragment fragment, Bundle args, int requestCode) {
        startForResult(activity, ArbitraryFragmentActivity.class, fragment, args, requestCode);
    }

    public static void startFragmentForResult(Activity activity, Fragment fragment, Bundle args, int requestCode) {
        startForResult(activity, ArbitraryFragmentActivity.class, fragment, args, requestCode);
    }

    public static void showFragmentForResult(Activity activity, Fragment fragment, Bundle args, int requestCode) {
        startForResult(activity, ArbitraryFragmentActivity.class, fragment, args, requestCode);
    }

    public static void navigateToForResult(Activity activity, Fragment fragment, Bundle args, int requestCode) {
        startForResult(activity, ArbitraryFragmentActivity.class, fragment, args, requestCode);
    }

    /**
     * The transition for an activity just opened from a list: slide in from the right, or none
     * when the arguments ask for no animation.
     */
    public static void activityAnimate(Activity activity, Bundle args) {
        // Call this right after startActivity or finish, because overridePendingTransition applies
        // to the transition just requested.
        if (activity == null) {
            return;
        }
        // A missing key or null args read as false, so the slide is the default.
        if (args != null && args.getBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION")) {
            activity.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        } else {
            activity.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        }
    }

    // ---- in place ----

    /**
     * The container that holds the activity's current page: the main container of the fragment
     * hosts, or the content pane of the main activity.
     */
    private static int getContainerId(FragmentManager fragmentManager) {
        // Example: the main activity keeps its page in content_fragment and has no fragment in
        // layout_container_main, so content_fragment is chosen. When both are empty,
        // layout_container_main is chosen.
        if (fragmentManager.findFragmentById(R.id.layout_container_main) == null
                && fragmentManager.findFragmentById(R.id.content_fragment) != null) {
            return R.id.content_fragment;
        }
        return R.id.layout_container_main;
    }

    private static void setArguments(Fragment fragment, Bundle args) {
        // Null args keep whatever arguments the fragment already has.
        if (args != null) {
            fragment.setArguments(args);
        }
    }

    private static void commit(FragmentManager fragmentManager, FragmentTransaction transaction) {
        // Unlike commit, this doesn't throw after onSaveInstanceState, but the change is then lost
        // if the activity is restored.
        transaction.commitAllowingStateLoss();
        try {
            // The transaction runs now, so a lookup straight after this call (findFragmentById or
            // ByTag, getContainerId) already sees the new fragment.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Inside another transaction the commit runs when that one ends.
        }
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args) {
        setArguments(fragment, args);
        // The class name serves as both tag and back stack name, so two fragments of one class
        // share it and findFragmentByTag returns only one of them.
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(getContainerId(fragmentManager), fragment, tag);
        // Back pops this entry, which brings back the replaced fragment.
        transaction.addToBackStack(tag);
        commit(fragmentManager, transaction);
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        showFragment(fragmentManager, fragment, null);
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment, Bundle args) {
        showFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    public static void showFragmentFromActivity(FragmentActivity activity, Fragment fragment, Bundle args) {
        showFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    public static void openFragment(FragmentActivity activity, Fragment fragment, Bundle args) {
        showFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    public static void navigateToWithAnimations(FragmentManager fragmentManager, Fragment fragment, Bundle args) {
        setArguments(fragment, args);
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first pair plays when this fragment comes in, the second pair when Back takes it
        // out.
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(getContainerId(fragmentManager), fragment, tag);
        transaction.addToBackStack(tag);
        commit(fragmentManager, transaction);
    }

    /**
     * Puts the fragment in the container in place of the current one, without a back stack
     * entry.
     */
    public static void replaceFragment(int containerId, FragmentManager fragmentManager, Fragment fragment, Bundle args) {
        setArguments(fragment, args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // With no back stack entry, the replaced fragment is removed for good and Back doesn't
        // return to it.
        transaction.replace(containerId, fragment, fragment.getClass().getName());
        commit(fragmentManager, transaction);
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args) {
        replaceFragment(getContainerId(fragmentManager), fragmentManager, fragment, args);
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment) {
        replaceFragment(fragmentManager, fragment, null);
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, Bundle args) {
        replaceFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    /**
     * Adds the fragment over the current one, which stays below it, with a back stack entry.
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args) {
        setArguments(fragment, args);
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add leaves the current fragment and its view in the container beneath the new one; Back
        // removes the new fragment and shows the old one again.
        transaction.add(getContainerId(fragmentManager), fragment, tag);
        transaction.addToBackStack(tag);
        commit(fragmentManager, transaction);
    }

    public static void addFragment(FragmentActivity activity, Fragment fragment, Bundle args) {
        addFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    public static void addFragmentToActivity(FragmentActivity activity, Fragment fragment, Bundle args) {
        addFragment(activity.getSupportFragmentManager(), fragment, args);
    }

    /**
     * Adds the fragment over the whole window content, with a back stack entry.
     */
    public static void addOverlayFragment(FragmentActivity activity, Fragment fragment, Bundle args) {
        setArguments(fragment, args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // android.R.id.content is the window's content frame, so the fragment covers the
        // activity's whole layout rather than a single container.
        transaction.add(android.R.id.content, fragment, tag);
        transaction.addToBackStack(tag);
        commit(fragmentManager, transaction);
    }
}
