package me.papa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.setting.fragment.SettingFragment;
import me.papa.utils.FragmentUtils;

/**
 * Job: find and invite friends. Settings open the invite page, which matches the phone book with
 * the users the server knows by mobile number and offers the rest an invitation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class InviteHolderFragmentTest {

    private static ApiServer server;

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
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void invitePageFindsTheContactWhoJoinedAndOffersTheOtherAnInvite() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000491", "Bob");
        AppSession.signUp(server, activity, "13800000492", "Alice");
        AppSession.logIn(activity, "13800000492");

        FragmentUtils.navigateToInNewActivity(activity, new SettingFragment(), null);
        FragmentActivity settings = AppSession.openNext(activity);
        settings.findViewById(R.id.invite_layout).performClick();
        FragmentActivity invite = AppSession.openNext(settings);
        assertTrue(AppSession.content(invite) instanceof InviteHolderFragment);
        TextView unread = (TextView) invite.findViewById(R.id.unread_count);
        AppSession.idleUntil(() -> "+1".contentEquals(unread.getText()));
        assertEquals("+1", unread.getText().toString());
        assertTrue(AppSession.waitForText(invite, "Bob"));
        assertTrue(AppSession.waitForText(invite, "Carol"));
    }
}
