package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;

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
import me.papa.server.SignInServer;

/**
 * Sync a new post to Weibo or WeChat. Neither is bound, so each sync icon on the commit
 * screen offers to bind: Weibo's sign-on (stand-in: no Weibo app) goes to its web authorization;
 * WeChat's goes to the bindings screen. With Weibo bound in Settings through its web sign-in, the
 * server holds the Weibo uid, Linked accounts opened again shows the account's name, the Weibo
 * icon is on and the post goes to the Weibo account's timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishCommitFragmentSyncTest {

    private static SignInServer services;

    @BeforeClass
    public static void start() {
        JobRig.startServer();
        services = SignInServer.start();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
        services.stop();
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

    @Test
    public void weiboBoundInSettingsGetsThePost() throws Exception {
        String[] sue = user("13900500041", "Sue");
        FragmentActivity home = signedIn("13900500041");
        FragmentActivity settings = openSettings(home);
        FragmentActivity bind = bindWeibo(settings, "sue-at-weibo");
        String account = api(null, "extra/sina/code", "code", "sue-at-weibo");
        String name = field(service("api.weibo.com/2/users/show.json", field(account, "access_token")), "name");
        android.widget.TextView shown = bind.findViewById(R.id.setting_bind_weibo);
        assertEquals(bind.getString(R.string.setting_bind_weibo_name, name), shown.getText().toString());
        assertEquals(sue[1], field(api(null, "oauth/token", "grant_type", "weibo", "uid", field(account, "uid")), "id"));
        back(bind, settings);
        settings.findViewById(R.id.self_bind).performClick();
        FragmentActivity again = next(settings);
        android.widget.TextView later = again.findViewById(R.id.setting_bind_weibo);
        idleUntil(() -> later.getWidth() > 0 && later.getText().toString().contains(name));
        assertEquals(again.getString(R.string.setting_bind_weibo_name, name), later.getText().toString());
        back(again, settings);
        back(settings, home);

        FragmentActivity commit = recordPost(home, 2);
        android.widget.ImageView sina = commit.findViewById(R.id.sync_sina_icon);
        assertEquals(R.drawable.publish_sync_sina_select, shadowOf(sina.getDrawable()).getCreatedFromResId());
        int on = ((GradientDrawable) sina.getDrawable()).getColor().getDefaultColor();
        sina.performClick();
        // off reads apart from on, by lightness too
        assertTrue(ColorUtils.calculateContrast(on, ((GradientDrawable) sina.getDrawable()).getColor().getDefaultColor()) >= 3);
        sina.performClick();
        view(commit.getWindow().getDecorView(), R.id.title, android.widget.EditText.class).setText("sunny day");
        view(commit.getWindow().getDecorView(), R.id.publish_submit_edit_text, android.widget.EditText.class).setText("by the sea");
        publish(home, commit);
        String post = runPendingPost();
        assertEquals(java.util.List.of("by the sea http://app.example/post/" + post), services.timeline(field(account, "uid")));
        destroy(a -> true);
    }
}
