package me.papa.setting.fragment;

import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.follow;
import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.activity.SplashActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiUrlHelper;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.service.SplashService;
import me.papa.utils.Utils;

/**
 * Job 10: a signed-in user logs out from the settings (the server drops the token), and a token
 * the server no longer accepts sends the user back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentLogoutTest {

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

    private static int status(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrlHelper.buildUrl("user")).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }

    /** Registers through the API and signs in on the login screen. */
    private static void signIn(String mobile) throws Exception {
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        new VerifyMobileRequest(login, login.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
        }).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        new RegisterMobileRequest(login, login.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
        }).perform(null, mobile, server.lastCode(mobile), Utils.stringToMD5("secret1"), "Finn", "", null);
        idleUntil(() -> server.lastCode(mobile) == null);
        ((EditText) login.findViewById(R.id.phone_number)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.mobile_login_button).performClick();
        idleUntil(login::isFinishing);
        assertTrue(AuthHelper.getInstance().isLogined());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        signIn("13800000401");
        String token = AuthHelper.getInstance().getAccessToken();
        assertEquals(200, status(token));

        Intent selfTab = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, selfTab).setup().get();
        idleUntil(() -> home.findViewById(R.id.actionbar_custom_right_container) != null);
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        Activity settings = follow(home, SettingFragment.class);
        settings.findViewById(R.id.logout).performClick();

        idleUntil(settings::isFinishing);
        assertTrue(settings.isFinishing());
        assertFalse(AuthHelper.getInstance().isLogined());
        assertNull(Preferences.getInstance().getOAuthToken());
        assertEquals(401, status(token));
    }

    @Test
    public void tokenTheServerRefusesLeadsBackToLogin() throws Exception {
        Preferences.getInstance().saveOAuthToken("{\"access_token\":\"revoked\",\"token_type\":\"bearer\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().setClassName("me.papa", HomeActivity.class.getName())).setup().get();
        Intent fetch;
        do {
            fetch = shadowOf(splash).getNextStartedService();
        } while (!SplashService.class.getName().equals(fetch.getComponent().getClassName()));
        shadowOf(home).clearNextStartedActivities();
        Robolectric.buildService(SplashService.class, fetch).create().startCommand(0, 1);

        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthHelper.getInstance().isLogined());
    }
}
