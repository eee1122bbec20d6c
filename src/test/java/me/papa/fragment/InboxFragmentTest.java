package me.papa.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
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
import me.papa.model.UserInfo;
import me.papa.profile.AppSession;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.server.ApiServer;

/**
 * Job: private messages. A text sent from a profile's message button is kept by the server: the
 * chat opened again loads it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class InboxFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aTextSentFromHisProfileIsLoadedBackFromTheServer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String bobId = AppSession.signUp(server, activity, "13800000531", "Bob");
        AppSession.signUp(server, activity, "13800000532", "Alice");
        AppSession.logIn(activity, "13800000532");

        UserInfo bob = new UserInfo();
        bob.setId(bobId);
        ProfileFragment.show(activity, bob);
        FragmentActivity profile = AppSession.openNext(activity);
        assertTrue(AppSession.waitForText(profile, "Bob"));
        profile.findViewById(R.id.inbox_layout).performClick();
        FragmentActivity chat = AppSession.openNext(profile);
        assertTrue(AppSession.content(chat) instanceof InboxFragment);
        EditText edit = (EditText) chat.findViewById(R.id.publish_edit);
        edit.setText("hello bob");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(AppSession.waitForText(chat, "hello bob"));

        profile.findViewById(R.id.inbox_layout).performClick();
        FragmentActivity reopened = AppSession.openNext(profile);
        assertTrue(AppSession.waitForText(reopened, "hello bob"));
    }
}
