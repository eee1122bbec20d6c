package me.papa.detail.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.model.OAuthToken;
import me.papa.pendingpost.PendingPost;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.service.PendingPostService;
import me.papa.utils.FragmentUtils;

/**
 * Job: open a post's detail screen by its id, as BaseFragment.openFeedDetail does, and see the
 * post the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FeedDetailFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        String host = System.getProperty("papa.api.host");
        server = host == null ? ApiServer.start() : ApiServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        System.setProperty("papa.api.host", server.hostAndPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static <T> T await(final Object[] box) throws Exception {
        idleUntil(() -> box[0] != null);
        @SuppressWarnings("unchecked")
        T value = (T) box[0];
        return value;
    }

    private static <T> AbstractApiCallbacks<T> into(final Object[] box) {
        return new AbstractApiCallbacks<T>() {
            @Override
            protected void onSuccess(T data) {
                box[0] = data;
            }
        };
    }

    /** Signs up and in by mobile and publishes one post with a photo and a voice. */
    private static String publishPost(FragmentActivity activity, String caption) throws Exception {
        String mobile = "13800000202";
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), into(new Object[1])).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        Object[] userId = new Object[1];
        new RegisterMobileRequest(activity, activity.getSupportLoaderManager(), into(userId))
                .perform(null, mobile, server.lastCode(mobile), "secret", "Carol", "", null);
        await(userId);
        Object[] login = new Object[1];
        new MobileLoginRequest(activity, activity.getSupportLoaderManager(), into(login)).perform(mobile, "secret");
        OAuthToken token = await(login);
        Preferences.getInstance().saveOAuthToken(token.getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(token);

        byte[] wav = new byte[44 + 16000 * 2];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        wav[28] = (byte) 0x80;
        wav[29] = 0x3e;
        File audio = write(new File(activity.getCacheDir(), "voice.wav"), wav);
        File image = write(new File(activity.getCacheDir(), "photo.jpg"), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        PendingPost post = PendingPost.create("detail", image.getPath(), audio.getPath(), audio.getPath());
        post.setCaption(caption);
        PendingPostService.putPendingPost(post);
        PendingPostService.configure(post);
        // The app starts its player and preload services too; the publish goes to PendingPostService.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !PendingPostService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(PendingPostService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> post.getPostId() != null);
        assertNotNull(post.getPostId());
        return post.getPostId();
    }

    private static File write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void detailShowsThePostFetchedByItsId() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String postId = publishPost(activity, "a walk by the sea");

        Bundle args = new Bundle();
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
        FragmentUtils.navigateToInNewActivity(activity, new FeedDetailFragment(), args);
        Intent open = shadowOf(activity).getNextStartedActivity();
        FragmentActivity detail = Robolectric.buildActivity(activityClass(open), open).setup().get();
        idleUntil(() -> {
            TextView caption = (TextView) detail.findViewById(R.id.feed_caption_content);
            return caption != null && "a walk by the sea".equals(shown(caption));
        });
        TextView caption = (TextView) detail.findViewById(R.id.feed_caption_content);
        assertNotNull(caption);
        assertEquals("a walk by the sea", shown(caption));
    }

    /** The caption keeps its spaces as no-break spaces (CaptionUtil.escapeHtml). */
    private static String shown(TextView text) {
        return text.getText().toString().replace('\u00a0', ' ');
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends FragmentActivity> activityClass(Intent intent) throws Exception {
        return (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
    }
}
