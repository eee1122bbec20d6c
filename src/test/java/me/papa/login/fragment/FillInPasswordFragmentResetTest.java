/*
 * Drives the forgotten-password flow against the local server: the reset form takes the number,
 * the server records the SMS code it would send, and the test reads that code back and types it
 * with a new password. Sign-in is asynchronous, so the test waits for AuthHelper's current user
 * and checks it is the registered user. Finally it asks the server for a token with the new
 * password, which confirms that the change was stored on the server and not only in the app.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.service.AuthHelper;
import me.papa.utils.Utils;

/**
 * A user who forgot the password asks for an SMS code from the login screen, sets a new
 * password with it and is signed in; the server then takes the new password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FillInPasswordFragmentResetTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void codeFromSmsSetsNewPasswordAndSignsIn() throws Exception {
        String mobile = "13800000301";
        // Index 1 of the user() result is the user id, compared below with the signed-in user.
        String id = user(mobile, "Erin")[1];
        FragmentActivity login = openLogin(launch());

        login.findViewById(R.id.reset_password).performClick();
        // The reset form is shown only after the tap has been handled, so its button is waited for
        // first.
        idleUntil(() -> login.findViewById(R.id.do_next) != null);
        ((EditText) login.findViewById(R.id.phone_number)).setText(mobile);
        login.findViewById(R.id.do_next).performClick();
        // Both are needed: the code field appears once the request has gone out, and the server
        // must have recorded a code before it can be read back.
        idleUntil(() -> login.findViewById(R.id.verify_code) != null && server.lastCode(mobile) != null);
        ((EditText) login.findViewById(R.id.password)).setText("renewed1");
        ((EditText) login.findViewById(R.id.verify_code)).setText(server.lastCode(mobile));
        login.findViewById(R.id.do_next).performClick();

        // The confirm request runs asynchronously; until it returns there is no current user.
        idleUntil(() -> AuthHelper.getInstance().getCurrentUser() != null);
        assertEquals(id, AuthHelper.getInstance().getCurrentUser().getId());
        // The token request sends the MD5 of the new password; a reply carrying this user's id
        // shows the server accepts it.
        String answer = api(null, "oauth/token", "grant_type", "mobile", "mobile", mobile, "password", Utils.stringToMD5("renewed1"));
        assertEquals(id, field(answer, "id"));
    }
}
