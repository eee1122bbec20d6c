package me.papa.login.fragment;

import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.ArbitraryFragmentActivity;
import me.papa.activity.LoginRegisterActivity;
import me.papa.home.activity.HomeActivity;
import me.papa.login.utils.SinaAccount;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;

/**
 * Job 6, second half: a Weibo account with no papa account yet gets the profile step filled with
 * its Weibo name; confirming makes the account bound to Weibo and signs the user in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RegisterSinaFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        String host = System.getProperty("papa.api.host");
        server = host == null ? ApiServer.start() : ApiServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        System.setProperty("papa.api.host", server.hostAndPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void weiboNameRegistersAndSignsIn() throws Exception {
        // The login screen the Weibo sign-in ran on, what it left behind and the bundle it hands on.
        Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        SinaAccount.store("weibo-token-1", null, 3600);
        SinaAccount.store("5001");
        Bundle args = new Bundle();
        args.putInt("bind_source", 3);
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_USERNAME", "Wendy");
        Intent intent = new Intent(AppContext.getContext(), ArbitraryFragmentActivity.class)
                .putExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME, RegisterSinaFragment.class.getName())
                .putExtra(FragmentUtils.ARGUMENT_EXTRA_BUNDLE, args);
        ArbitraryFragmentActivity activity = Robolectric.buildActivity(ArbitraryFragmentActivity.class, intent).setup().get();
        idleUntil(() -> true);

        assertEquals("Wendy", ((EditText) activity.findViewById(R.id.nickname)).getText().toString());
        activity.findViewById(R.id.confirm).performClick();

        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Wendy", AuthHelper.getInstance().getCurrentUser().getName());
    }
}
