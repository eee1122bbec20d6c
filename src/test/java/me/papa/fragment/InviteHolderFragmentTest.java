package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * Job: find and invite friends. Settings → Invite friends matches the phone book with the users the
 * server knows by mobile number: the contact who joined is counted and offered a follow, which
 * reaches the server, and the other contact an invitation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class InviteHolderFragmentTest {

    /** The phone book: one user of the app and one stranger. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(row(projection, "+86 138 0000 0491", "Bobby", 1L));
            cursor.addRow(row(projection, "139 0000 0000", "Carol", 2L));
            return cursor;
        }

        private static Object[] row(String[] projection, String number, String name, long id) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                String column = projection[i];
                row[i] = column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? number
                        : column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? name
                        : column.startsWith("sort_key") ? name : column.endsWith("_id") ? id : null;
            }
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void theContactWhoJoinedIsOfferedAFollowAndTheOtherAnInvite() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        String[] alice = user("13800000492", "Alice");
        FragmentActivity home = launch();
        signIn(home, "13800000492");
        user("13800000491", "Bob");
        view(view(home.getWindow().getDecorView(), R.id.actionbar_custom_right_container, View.class),
                R.id.actionbar_compose, View.class).performClick();
        FragmentActivity settings = next(home);
        tap(settings.getWindow().getDecorView(), "Invite friends");
        FragmentActivity invite = next(settings);
        View page = invite.getWindow().getDecorView();
        TextView matched = view(page, R.id.unread_count, TextView.class);
        idleUntil(() -> "+1".contentEquals(matched.getText()) && find(page, "Bob") != null && find(page, "Carol") != null);
        assertEquals("+1", matched.getText().toString());
        // the stranger is offered an invite, the app user a follow
        assertNotNull(find(page, AppContext.getString(R.string.friends_invite)));
        assertNotNull(find(page, AppContext.getString(R.string.friends_unfollow)));
        view(row(page, "Bob"), R.id.follow_button, View.class).performClick();
        idleUntil(() -> get("relation/following?user=" + alice[1]).contains("\"Bob\""));
        assertTrue(get("relation/following?user=" + alice[1]).contains("\"Bob\""));
    }
}
