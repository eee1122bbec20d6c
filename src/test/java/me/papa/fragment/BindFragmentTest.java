package me.papa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.setting.fragment.SettingFragment;
import me.papa.utils.FragmentUtils;

/**
 * Job: account bindings. Settings show my bound phone; unbinding it clears it on the server, and
 * the phone button then leads into the bind-phone flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class BindFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static FragmentActivity openBindings(FragmentActivity activity) throws Exception {
        FragmentUtils.navigateToInNewActivity(activity, new SettingFragment(), null);
        FragmentActivity settings = AppSession.openNext(activity);
        settings.findViewById(R.id.self_bind).performClick();
        FragmentActivity bind = AppSession.openNext(settings);
        assertTrue(AppSession.content(bind) instanceof BindFragment);
        return bind;
    }

    @Test
    public void unbindingMyPhoneClearsItAndThePhoneButtonStartsBinding() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000541", "Alice");
        AppSession.logIn(activity, "13800000541");
        String unbound = activity.getString(R.string.setting_bind_mobile);

        FragmentActivity bind = openBindings(activity);
        TextView mobile = (TextView) bind.findViewById(R.id.setting_bind_contact);
        AppSession.idleUntil(() -> !unbound.contentEquals(mobile.getText()));
        assertNotEquals(unbound, mobile.getText().toString());
        bind.findViewById(R.id.setting_bind_contact_btn).performClick();
        AppSession.idleUntil(() -> unbound.contentEquals(mobile.getText()));
        assertEquals(unbound, mobile.getText().toString());

        FragmentActivity again = openBindings(activity);
        TextView mobileAgain = (TextView) again.findViewById(R.id.setting_bind_contact);
        long loaded = System.currentTimeMillis() + 1500;
        AppSession.idleUntil(() -> System.currentTimeMillis() > loaded);
        assertEquals(unbound, mobileAgain.getText().toString());
        again.findViewById(R.id.setting_bind_contact_btn).performClick();
        assertTrue(AppSession.content(AppSession.openNext(again)) instanceof FillInPhoneNumberFragment);
    }
}
