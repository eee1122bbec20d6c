package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.service.UpdateDataService;

/**
 * Job: find and invite friends. The app uploads the phone book; Settings → Invite friends matches it with the
 * users the server found in it: the contact who joined is counted and offered a follow, which
 * reaches the server, and the other contact an invitation by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class InviteHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** Whether the word of a row button draws over the button's image, which fills the button behind it. */
    private static boolean onImage(TextView word) {
        ViewGroup button = (ViewGroup) word.getParent();
        for (int i = 0; i < button.getChildCount(); i++) {
            View image = button.getChildAt(i);
            if (image instanceof ImageView && image.isShown()) {
                return image.getWidth() == button.getWidth() && word.getZ() > image.getZ();
            }
        }
        return false;
    }

    @Test
    public void theContactWhoJoinedIsOfferedAFollowAndTheOtherAnInvite() throws Exception {
        // the phone book: one user of the app to be, and one stranger
        phoneBook("+86 138 0000 0491", "Bobby", "139 0000 0000", "Carol");
        String[] alice = user("13800000492", "Alice");
        FragmentActivity home = launch();
        signIn(home, "13800000492");
        // the home screen uploads the phone book 5 s after its start
        runService(UpdateDataService.class, () -> Preferences.getInstance().getUpdateDataLastTime() > 0);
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
        // the bar shows the contacts page's title (not the Settings title under it), the invite button its word
        TextView title = invite.findViewById(R.id.actionbar_transparent_title);
        String pageTitle = AppContext.getString(R.string.bind_contact_phone_title);
        idleUntil(() -> pageTitle.contentEquals(title.getText()) && title.getWidth() > 0);
        assertTrue("the title reads " + title.getText(), pageTitle.contentEquals(title.getText()) && title.getWidth() > 0);
        TextView inviteCount = find(page, AppContext.getString(R.string.invite) + "(0)");
        assertTrue("the invite button reads Invite(0)", inviteCount != null && inviteCount.getWidth() > 0);
        // the stranger is offered an invite, the app user a follow
        assertNotNull(find(page, AppContext.getString(R.string.friends_invite)));
        assertNotNull(find(page, AppContext.getString(R.string.friends_unfollow)));
        // the word on each button says what a tap does there
        TextView follow = find(row(page, "Bob"), AppContext.getString(R.string.follow));
        assertTrue("Bob's button reads Follow on its image", follow != null && follow.getWidth() > 0 && onImage(follow));
        TextView inviteWord = find(row(page, "Carol"), AppContext.getString(R.string.invite));
        assertTrue("Carol's button reads Invite on its image", inviteWord != null && inviteWord.getWidth() > 0 && onImage(inviteWord));
        view(row(page, "Bob"), R.id.follow_button, View.class).performClick();
        idleUntil(() -> get("relation/following?user=" + alice[1]).contains("\"Bob\"")
                && find(page, AppContext.getString(R.string.followed)) != null);
        assertTrue(get("relation/following?user=" + alice[1]).contains("\"Bob\""));
        assertNotNull("Bob's button now reads Following", find(page, AppContext.getString(R.string.followed)));

        // Carol chosen and invited: the phone's SMS app gets a plain sentence with the link in it
        shadowOf(invite.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        view(row(page, "Carol"), R.id.follow_button, View.class).performClick();
        invite.findViewById(R.id.invite_button).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(screenNote(), Intent.ACTION_SENDTO, sms == null ? null : sms.getAction());
        assertEquals("Come and listen to me on Papa: http://" + server.hostAndPort() + "/static/papa.apk",
                sms.getStringExtra("sms_body"));
    }
}
