/*
 * Signs in a user who has a phone, opens Settings and then the bindings screen, and waits for the
 * phone row to leave its unbound text. It taps Unbind and checks both the row and the server's
 * bind answer. It then taps Bind, checks that the started activity would host the phone-entry
 * fragment, and backs out of it.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.utils.FragmentUtils;
import me.papa.widget.ActionButton;

/**
 * Settings, bindings: Alice's phone shows as bound with an "Unbind" button she can tap; it
 * unbinds on the server. "Bind" then opens the phone entry, which she leaves again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class BindFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void unbindThePhoneAndOpenBindingAgain() throws Exception {
        user("13800000541", "Alice");
        FragmentActivity home = signedIn("13800000541");
        FragmentActivity settings = openSettings(home);
        settings.findViewById(R.id.self_bind).performClick();
        FragmentActivity bind = next(settings);
        View root = bind.getWindow().getDecorView();
        TextView phone = (TextView) root.findViewById(R.id.setting_bind_contact);
        String unbound = bind.getString(R.string.setting_bind_mobile);
        // The row shows its unbound text until the binding loads, so the wait needs both the
        // changed text and the Unbind label.
        idleUntil(() -> !unbound.contentEquals(phone.getText()) && find(root, "Unbind") != null);
        // The expected number keeps the first three and last four digits and masks the four in
        // between.
        assertEquals(bind.getString(R.string.setting_bind_mobile_number, "138****0541"), phone.getText().toString());
        ActionButton button = view(root, R.id.setting_bind_contact_btn, ActionButton.class);
        assertTrue(button.isEnabled() && find(button, "Unbind") != null);

        tap(button, "Unbind");
        idleUntil(() -> unbound.contentEquals(phone.getText()) && find(button, "Bind") != null);
        assertEquals(unbound, phone.getText().toString());
        // token comes from the static JobRig import; the server's bind answer must no longer
        // contain the phone.
        assertFalse(api(token, "bind").contains("13800000541"));

        tap(button, "Bind");
        // The fragment to host travels as a string extra under
        // FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME, so the queued intent is peeked, not
        // launched.
        assertEquals(FillInPhoneNumberFragment.class.getName(), shadowOf(bind).peekNextStartedActivityForResult()
                .intent.getStringExtra(FragmentUtils.ARGUMENT_EXTRA_FRAGMENT_NAME));
        // Leaving the entry without a number must leave the row unbound.
        answer(bind, entry -> entry.onBackPressed());
        assertEquals(unbound, phone.getText().toString());
    }
}
