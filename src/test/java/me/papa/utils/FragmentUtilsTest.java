/*
 * Checks the Intents that FragmentUtils builds to open a fragment in a host activity. It covers
 * the host class, the fragment's class name and the arguments under fixed extra keys, the new-task
 * flag for each kind of context, and the request code when a result is asked for. Each test reads
 * the started Intent back from the Robolectric shadow of the context that started it.
 */
package me.papa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.activity.ArbitraryFragmentActivity;
import me.papa.activity.TranslucentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentUtilsTest {

    /**
     * An empty fragment is enough, since only its class name travels in the Intent.
     */
    public static class SampleFragment extends Fragment {
    }

    /**
     * Most screens open through navigateToInNewActivity: the host must get the fragment's class
     * name and the arguments under the extras that ArbitraryFragmentActivity.createFragment reads.
     */
    @Test
    public void navigateToInNewActivityStartsTheHostWithNameAndArguments() {
        // The start comes from an Activity, so the new-task flag must stay clear.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        // The full extra names are spelled out, so a renamed key makes the test fail.
        args.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID", "42");
        args.putBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP", true);

        FragmentUtils.navigateToInNewActivity(activity, new SampleFragment(), args);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArbitraryFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SampleFragment.class.getName(), intent.getStringExtra("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME"));
        Bundle bundle = intent.getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
        assertEquals("42", bundle.getString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID"));
        assertEquals(true, bundle.getBoolean("me.papa.activity.ARGUMENT_EXTRA_ANIMATION_UP"));
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** From a non-activity context (adapters, controllers) the start needs a new task. */
    @Test
    public void startFromApplicationContextUsesNewTask() {
        Application app = RuntimeEnvironment.getApplication();

        // With null arguments, no bundle extra may be added.
        FragmentUtils.navigateToInNewTranslucentActivity(app, new SampleFragment(), null);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TranslucentActivity.class.getName(), intent.getComponent().getClassName());
        // An application context has no task of its own, so Android requires the new-task flag for
        // this start.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(intent.getBundleExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE"));
    }

    /** Screens opened for a result deliver it to the fragment that asked. */
    @Test
    public void forResultStartsFromTheCallingFragment() {
        Activity activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // The caller is added and its transaction executed at once, so it is attached to the
        // activity before it asks for a result.
        SampleFragment caller = new SampleFragment();
        ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(caller, "caller").commit();
        ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();

        FragmentUtils.navigateToInNewActivityForResult(caller, new SampleFragment(), null, 103);

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The start is recorded on the host activity, not on the fragment.
        assertEquals(ArbitraryFragmentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The support library routes fragment results through the activity with the fragment's
        // index in the upper bits; the low 16 bits are the code.
        assertEquals(103, started.requestCode & 0xffff);
    }
}
