package me.papa.login.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Utils;

/**
 * Job 4: a new user registers from the login screen: number, SMS code and password, then the
 * nickname on the profile step; the account is made on the server and the user is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FillInPhoneNumberFragmentRegisterTest {

    @BeforeClass
    public static void startServer() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stopServer() {
        JobRig.stopServer();
    }

    /** Builds the activity the given one started last, checking which fragment it hosts. */
    private static Activity follow(Activity from, Class<?> fragment) throws Exception {
        JobRig.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(next.toString(), fragment.getName(), next.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME));
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newNumberRegistersAndSignsIn() throws Exception {
        String mobile = "13800000201";
        Activity login = JobRig.openLogin(JobRig.launch());
        login.findViewById(R.id.register_button).performClick();

        Activity step = follow(login, FillInPhoneNumberFragment.class);
        ((EditText) step.findViewById(R.id.phone_number)).setText(mobile);
        step.findViewById(R.id.do_next).performClick();
        JobRig.idleUntil(() -> step.findViewById(R.id.verify_code) != null);
        assertNotNull(JobRig.server.lastCode(mobile));
        ((EditText) step.findViewById(R.id.password)).setText("secret1");
        ((EditText) step.findViewById(R.id.verify_code)).setText(JobRig.server.lastCode(mobile));
        step.findViewById(R.id.do_next).performClick();

        Activity profile = follow(step, RegisterMobileFragment.class);
        ((EditText) profile.findViewById(R.id.nickname)).setText("Carol");
        profile.findViewById(R.id.confirm).performClick();

        JobRig.idleUntil(profile::isFinishing);
        assertTrue(profile.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AuthHelper.getInstance().isLogined());
        assertEquals("Carol", AuthHelper.getInstance().getCurrentUser().getName());
        String token = JobRig.api(null, "oauth/token", "grant_type", "mobile", "mobile", mobile, "password", Utils.stringToMD5("secret1"));
        assertEquals(AuthHelper.getInstance().getCurrentUser().getId(), JobRig.field(token, "id"));
    }
}
