package me.papa.login.fragment;

import static me.papa.login.fragment.FillInPhoneNumberFragmentRegisterTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
import me.papa.api.request.VerifyMobileRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.utils.Utils;

/**
 * Job 5: a user who forgot the password asks for an SMS code from the login screen, sets a new
 * password with it and is signed in with that password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FillInPasswordFragmentResetTest {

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
    public void codeFromSmsSetsNewPasswordAndSignsIn() throws Exception {
        String mobile = "13800000301";
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        new VerifyMobileRequest(login, login.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
        }).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        final String[] userId = new String[1];
        new RegisterMobileRequest(login, login.getSupportLoaderManager(), new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String data) {
                userId[0] = data;
            }
        }).perform(null, mobile, server.lastCode(mobile), Utils.stringToMD5("forgotten"), "Erin", "", null);
        idleUntil(() -> userId[0] != null);

        login.findViewById(R.id.reset_password).performClick();
        idleUntil(() -> login.findViewById(R.id.do_next) != null);
        ((EditText) login.findViewById(R.id.phone_number)).setText(mobile);
        login.findViewById(R.id.do_next).performClick();
        idleUntil(() -> login.findViewById(R.id.verify_code) != null && server.lastCode(mobile) != null);
        assertNotNull(login.findViewById(R.id.verify_code));
        ((EditText) login.findViewById(R.id.password)).setText("renewed1");
        ((EditText) login.findViewById(R.id.verify_code)).setText(server.lastCode(mobile));
        login.findViewById(R.id.do_next).performClick();

        idleUntil(() -> AuthHelper.getInstance().getCurrentUser() != null);
        assertTrue(AuthHelper.getInstance().isLogined());
        assertEquals(userId[0], AuthHelper.getInstance().getCurrentUser().getId());
    }
}
