package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.fragment.BindFragment;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;

/**
 * Job: sync a new post to Weibo or WeChat. Neither is bound, so each sync icon on the commit
 * screen offers to bind: Weibo's sign-on (stand-in: no Weibo app) goes to its web authorization;
 * WeChat's goes to the bindings screen.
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
        // pending posts live in the process, and the next test is a new one
        me.papa.service.PendingPostService.clearPendingPostMap();
    }

    @Test
    public void unboundSyncIconsOfferToBind() throws Exception {
        user("13800000501", "Sam");
        FragmentActivity home = launch();
        signIn(home, "13800000501");
        FragmentActivity commit = recordPost(home, 2);

        commit.findViewById(R.id.sync_sina_icon).performClick();
        assertNotNull(screenNote(), find(dialog(), AppContext.getString(R.string.bind_dialog_sina_title)));
        tap(dialog(), "Bind now");
        idleUntil(() -> shadowOf(commit).peekNextStartedActivity() != null);
        assertEquals(SinaAuthorizeWebViewFragment.class.getName(),
                shadowOf(commit).getNextStartedActivity().getStringExtra("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME"));

        commit.findViewById(R.id.sync_wechat_icon).performClick();
        assertNotNull(screenNote(), find(dialog(), AppContext.getString(R.string.bind_dialog_wechat_title)));
        tap(dialog(), "Bind now");
        assertEquals(BindFragment.class.getName(),
                shadowOf(commit).getNextStartedActivity().getStringExtra("me.papa.activity.ARGUMENT_EXTRA_FRAGMENT_NAME"));
        destroy(a -> true);
    }
}
