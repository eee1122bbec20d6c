/*
 * Signs in from the login screen opened on a fresh launch against the local server. Each failed
 * attempt must raise that screen's own string as the latest toast and leave AuthHelper signed out;
 * only the right password closes the screen and sets the current user. A second test checks that a
 * number typed on the sign-in screen is still there after a visit to the register screen and a
 * back press.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.service.AuthHelper;

/**
 * From the Me tab, a number nobody registered and then a wrong password get the sign-in
 * screen's own messages; the right password signs Bob in and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LoginRegisterFragmentMobileTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /**
     * Polls until the latest toast matches the resource text. It then also checks that the failed
     * attempt did not sign anyone in, so a later success is known to come from the right password.
     */
    private static void expectToast(FragmentActivity login, int message) throws Exception {
        String text = login.getString(message);
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertFalse(AuthHelper.getInstance().isLogined());
    }

    @Test
    public void signInWithMobileNumberAndPassword() throws Exception {
        user("13800000101", "Bob");
        FragmentActivity login = openLogin(launch());

        // Only the number ending in 101 is registered, so this one must hit the unknown-number
        // message, not the wrong-password one.
        typeLogin(login, "13800000109", "secret");
        expectToast(login, R.string.mobile_not_exist);
        typeLogin(login, "13800000101", "wrong");
        expectToast(login, R.string.account_valid_err);

        typeLogin(login, "13800000101", "secret");
        // A successful sign-in finishes the login activity; waiting on that also gives the user
        // load time to finish.
        idleUntil(login::isFinishing);
        assertEquals("Bob", AuthHelper.getInstance().getCurrentUser().getName());
    }

    @Test
    public void typedNumberStaysAfterVisitingRegisterAndComingBack() throws Exception {
        user("13800000201", "Bob");
        FragmentActivity login = openLogin(launch());
        typeLogin(login, "13800000201", "wrong");
        expectToast(login, R.string.account_valid_err);

        // The same field object is kept across the visit, because the login activity stays alive
        // behind the register screen.
        android.widget.EditText number = login.findViewById(R.id.phone_number);
        number.setText("13800000202");
        login.findViewById(R.id.register_button).performClick();
        FragmentActivity register = forward(login);
        // Back on the register screen finishes it, and closed() returns control to the login
        // screen.
        register.onBackPressed();
        closed(register, login);

        assertEquals("the number typed before leaving the sign-in screen was replaced on coming back",
                "13800000202", number.getText().toString());
    }
}
