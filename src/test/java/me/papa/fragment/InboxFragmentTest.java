/*
 * Drives a chat from Alice's message box. Bob's message is posted through the API; Alice opens the
 * compose button of her Me tab, the Private messages tab and Bob's row; the test then checks the
 * chat layout, the empty-send toast and two replies. The send helper types into the publish field
 * and fires the keyboard's send action, the path a user takes, and a run of SendMessageService
 * carries the replies to the server, where the test reads them as Bob.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import me.papa.service.SendMessageService;

/**
 * Alice opens Bob's message from her message box: the chat shows it above the input bar;
 * an empty send only asks for text; her two replies show and reach Bob on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class InboxFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    private static void send(EditText edit, String text) {
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void chatWithBobFromTheMessageBox() throws Exception {
        String[] bob = user("13800000531", "Bob");
        String alice = user("13800000532", "Alice")[1];
        api(bob[0], "inbox/session/message", "user", alice, "msg", "hi alice");
        FragmentActivity home = signedIn("13800000532");
        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.actionbar_custom_left_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity box = next(home);
        View root = box.getWindow().getDecorView();
        tap(root, "Private messages");
        idleUntil(() -> find(root, "hi alice") != null);
        tap(root, "Bob");
        // This second wait targets InboxFragment's own view, since the message box list already
        // showed the same text.
        idleUntil(() -> find(fragmentView(box, InboxFragment.class), "hi alice") != null);

        View chat = fragmentView(box, InboxFragment.class);
        View list = chat.findViewById(R.id.list);
        assertNotNull(find(list, "hi alice"));
        assertEquals("Bob", ((android.widget.TextView) root.findViewById(R.id.actionbar_transparent_title)).getText().toString());
        // A positive list height means the list is not collapsed, and the input bar's top at or
        // below its bottom means the bar sits under the messages, not over them.
        assertTrue(list.getHeight() > 0 && chat.findViewById(R.id.inbox_input_bar).getTop() >= list.getBottom());

        EditText edit = (EditText) chat.findViewById(R.id.publish_edit);
        send(edit, "");
        // The empty send is judged only by the latest toast, which must ask for text.
        assertEquals(box.getString(R.string.inbox_empty_text), ShadowToast.getTextOfLatestToast());
        send(edit, "hello bob");
        send(edit, "see you");
        // The service runs until Bob's view of the session holds the second reply; the check after
        // it then requires both replies.
        runService(SendMessageService.class, () -> api(bob[0], "inbox/session/messages", "user", alice).contains("see you"));
        String held = api(bob[0], "inbox/session/messages", "user", alice);
        assertTrue(held, held.contains("hello bob") && held.contains("see you"));
        assertNotNull(find(list, "hello bob"));
        assertNotNull(find(list, "see you"));
    }
}
