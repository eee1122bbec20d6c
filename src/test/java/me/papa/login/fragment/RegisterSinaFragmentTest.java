package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.login.utils.SinaAccount;
import me.papa.service.AuthHelper;

/**
 * Job 6, second half: a Weibo account with no papa account yet gets the profile step filled with
 * its Weibo name; confirming registers it bound to Weibo and signs the user in. Weibo's web sign-in
 * page and its user API have no stand-in, so what they give the sign-in screen (the account and
 * its name) is handed on as the screen hands it to the profile step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RegisterSinaFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void weiboNameRegistersAndSignsIn() throws Exception {
        FragmentActivity login = openLogin(launch());
        SinaAccount.store("weibo-token-1", null, 3600);
        SinaAccount.store("5001");
        Bundle args = new Bundle();
        args.putInt("bind_source", 3);
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME", "Wendy");
        FragmentActivity profile = open(login, new RegisterSinaFragment(), args);

        assertEquals("Wendy", ((EditText) profile.findViewById(R.id.nickname)).getText().toString());
        profile.findViewById(R.id.confirm).performClick();
        idleUntil(profile::isFinishing);
        assertTrue(profile.isFinishing());
        assertEquals(HomeActivity.class, next(profile).getClass());
        assertEquals("Wendy", AuthHelper.getInstance().getCurrentUser().getName());
    }
}
