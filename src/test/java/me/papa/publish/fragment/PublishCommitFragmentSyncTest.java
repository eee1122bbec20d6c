package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;

/**
 * Job: sync a new post to Weibo. The account has no Weibo bound, so the commit screen offers to
 * bind; Weibo sign-on (stand-in: no Weibo app, nobody signs in) is cancelled, and the next try goes
 * to Weibo's web authorization.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishCommitFragmentSyncTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void unboundWeiboAsksToBindAndFallsBackToWebAuthorization() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000501", "Sam");
        logIn(home, "13800000501");
        FragmentActivity commit = openCommit(home);

        commit.findViewById(R.id.sync_sina_icon).performClick();
        assertNotNull(find(dialog(), AppContext.getString(R.string.bind_dialog_sina_title)));
        clickInDialog(R.id.button1);
        idleUntil(() -> false == org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(commit).peekNextStartedActivity());

        commit.findViewById(R.id.sync_sina_icon).performClick();
        clickInDialog(R.id.button1);
        idleUntil(() -> shadowOf(commit).peekNextStartedActivity() != null);
        Intent web = shadowOf(commit).getNextStartedActivity();
        assertNotNull(web);
        assertEquals(SinaAuthorizeWebViewFragment.class.getName(),
                web.getStringExtra("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME"));
    }
}
