package me.papa.login.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.utils.Utils;

/**
 * Job 3: a registered user types mobile number and password on the login screen and is signed in;
 * a wrong password keeps the user signed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentMobileTest {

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

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Registers through the API as the sign-up screens do: the password travels as its MD5. */
    private static void register(LoginRegisterActivity activity, String mobile, String password) throws Exception {
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
        }).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        final String[] userId = new String[1];
        new RegisterMobileRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String data) {
                userId[0] = data;
            }
        }).perform(null, mobile, server.lastCode(mobile), Utils.stringToMD5(password), "Bob", "", null);
        idleUntil(() -> userId[0] != null);
        assertNotNull(userId[0]);
    }

    private static void login(LoginRegisterActivity activity, String mobile, String password) {
        ((EditText) activity.findViewById(R.id.phone_number)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.mobile_login_button).performClick();
    }

    @Test
    public void mobileLoginSignsInAndClosesTheScreen() throws Exception {
        LoginRegisterActivity activity = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        register(activity, "13800000101", "secret");

        login(activity, "13800000101", "wrong");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(Preferences.getInstance().getOAuthToken());

        login(activity, "13800000101", "secret");
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertNotNull(Preferences.getInstance().getOAuthToken());
        assertEquals("Bob", AuthHelper.getInstance().getCurrentUser().getName());
    }
}
