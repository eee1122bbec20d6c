package me.papa.login.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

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
import me.papa.home.fragment.TimelineFragment;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Utils;

/**
 * A new user registers from the login screen: number, SMS code and password, then the
 * nickname on the profile step; the account is made on the server and the user is signed in.
 * On Home's Posts tab he picks what he likes: the channels he picks are subscribed.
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

    /** The colour of the mark of the tile that shows the channel. */
    private static int mark(View dialog, String channel) {
        ImageView mark = ((View) JobRig.find(dialog, channel).getParent()).findViewById(R.id.select_button);
        assertTrue(channel, mark.isShown() && mark.getWidth() > 0);
        return ((GradientDrawable) mark.getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    /**
     * From the launcher, a new number signs up (number, SMS code and password, then the nickname),
     * lands on Home signed in, and picks two channels in "Pick what you like", which the server keeps.
     */
    private static FragmentActivity signUpAndPick(String mobile, String name, String first, String second, String post) throws Exception {
        Activity login = JobRig.openLogin(JobRig.launch());
        login.findViewById(R.id.register_button).performClick();

        Activity step = follow(login, FillInPhoneNumberFragment.class);
        ((EditText) step.findViewById(R.id.phone_number)).setText(mobile);
        step.findViewById(R.id.do_next).performClick();
        JobRig.idleUntil(() -> step.findViewById(R.id.verify_code) != null);
        if (JobRig.server.lastCode(mobile) == null) {
            // within a minute of the phone's last code the app sends none: wait out "Resend in N s", tap Resend
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            JobRig.tap(step.getWindow().getDecorView(), step.getString(R.string.resend_code_number));
            JobRig.idleUntil(() -> JobRig.server.lastCode(mobile) != null);
        }
        assertNotNull(JobRig.server.lastCode(mobile));
        ((EditText) step.findViewById(R.id.password)).setText("secret1");
        ((EditText) step.findViewById(R.id.verify_code)).setText(JobRig.server.lastCode(mobile));
        step.findViewById(R.id.do_next).performClick();

        Activity profile = follow(step, RegisterMobileFragment.class);
        ((EditText) profile.findViewById(R.id.nickname)).setText(name);
        profile.findViewById(R.id.confirm).performClick();

        JobRig.idleUntil(profile::isFinishing);
        assertTrue(profile.isFinishing());
        FragmentActivity home = JobRig.next(profile);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AuthHelper.getInstance().isLogined());
        assertEquals(name, AuthHelper.getInstance().getCurrentUser().getName());
        String token = JobRig.api(null, "oauth/token", "grant_type", "mobile", "mobile", mobile, "password", Utils.stringToMD5("secret1"));
        assertEquals(AuthHelper.getInstance().getCurrentUser().getId(), JobRig.field(token, "id"));

        JobRig.tap(home.getWindow().getDecorView(), home.getString(R.string.feed));
        JobRig.idleUntil(() -> JobRig.dialogShows("Pick what you like"));
        View dialog = JobRig.dialog();
        for (int id : new int[]{R.id.close, R.id.done}) {
            assertTrue(dialog.findViewById(id).isShown() && dialog.findViewById(id).getWidth() > 0);
        }
        for (String word : new String[]{"Close", "Done"}) {
            assertTrue(word, JobRig.find(dialog, word).getWidth() > 0);
        }
        int unpicked = mark(dialog, first);
        JobRig.tap(dialog, first);
        JobRig.tap(dialog, second);
        assertNotEquals(unpicked, mark(dialog, first));
        assertEquals(mark(dialog, first), mark(dialog, second));
        JobRig.press(JobRig.find(dialog, "Done"));

        String me = AuthHelper.getInstance().getAccessToken();
        JobRig.idleUntil(() -> JobRig.api(me, "tag/subscribe/new").contains("\"" + second + "\""));
        String subscribed = JobRig.api(me, "tag/subscribe/new");
        assertTrue(subscribed, subscribed.contains("\"" + first + "\"") && subscribed.contains("\"" + second + "\""));
        assertFalse(JobRig.dialogShows("Pick what you like"));
        JobRig.scrollTo(JobRig.page(home, TimelineFragment.class), post);
        return home;
    }

    @Test
    public void newNumbersRegisterSignInAndPickWhatTheyLike() throws Exception {
        FragmentActivity home = signUpAndPick("13900200001", "Carol", "Music", "Poetry", "Morning song");
        FragmentActivity settings = JobRig.openSettings(home);
        JobRig.tap(settings.getWindow().getDecorView(), "Sign out");
        JobRig.idleUntil(settings::isFinishing);
        signUpAndPick("13900200002", "Dave", "Stories", "Comedy", "The fox and the well");
    }
}
