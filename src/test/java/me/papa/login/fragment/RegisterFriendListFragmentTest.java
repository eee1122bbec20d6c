package me.papa.login.fragment;

import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.follow;
import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.idleUntil;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.util.EntityUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.server.ApiServer;
import me.papa.utils.Utils;

/**
 * Job 9: after a mobile login the app suggests people it knows by their mobile number; the
 * onboarding list shows them and the user follows them on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RegisterFriendListFragmentTest {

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

    /** Registers through the API as the sign-up screens do; returns the new user's id. */
    private static String register(LoginRegisterActivity activity, String mobile, String name) throws Exception {
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
        }).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        final String[] userId = new String[1];
        new RegisterMobileRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String data) {
                userId[0] = data;
            }
        }).perform(null, mobile, server.lastCode(mobile), Utils.stringToMD5("secret"), name, "", null);
        idleUntil(() -> userId[0] != null);
        assertNotNull(userId[0]);
        return userId[0];
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginSuggestsKnownUserAndFollowsHim() throws Exception {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        String dora = register(login, "13800000901", "Dora");
        register(login, "13800000902", "Evan");

        ((EditText) login.findViewById(R.id.phone_number)).setText("13800000902");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.mobile_login_button).performClick();

        Activity friends = follow(login, RegisterFriendListFragment.class);
        View root = friends.getWindow().getDecorView();
        idleUntil(() -> shows(root, "Dora"));
        assertTrue(shows(root, "Dora"));
        String following = EntityUtils.toString(ApiHttpClient.getInstance()
                .get(ApiUrlHelper.expandPath("relation/following")).getEntity());
        assertTrue(following, following.contains("\"id\":\"" + dora + "\""));
    }
}
