package me.papa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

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
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.home.fragment.TimelineFragment;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.model.FeedInfo;
import me.papa.model.OAuthToken;
import me.papa.model.response.FeedResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.service.AuthHelper;
import me.papa.service.PendingPostService;

/**
 * The stand-in server under the app's own classes: register with an SMS code, log in, publish a post
 * with its photo and voice through PendingPostService, and find it in the following timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ApiServerTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static class Result<T> extends AbstractStreamingApiCallbacks<T> {
        T data;
        boolean done;

        @Override
        protected void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        protected void onRequestFail(me.papa.api.ApiResponse<T> response) {
            done = true;
        }

        T await() throws Exception {
            idleUntil(() -> done);
            return data;
        }
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static File file(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void registeredUserPublishesAPostAndFindsItInTheTimeline() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String mobile = "13800000001";
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), new Result<String>()).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        Result<String> registered = new Result<String>();
        new RegisterMobileRequest(activity, activity.getSupportLoaderManager(), registered)
                .perform(null, mobile, server.lastCode(mobile), "secret", "Alice", "", null);
        String userId = registered.await();
        assertNotNull(userId);

        Result<OAuthToken> login = new Result<OAuthToken>();
        new MobileLoginRequest(activity, activity.getSupportLoaderManager(), login).perform(mobile, "secret");
        OAuthToken token = login.await();
        assertEquals(userId, token.getId());
        // as LoginRegisterFragment keeps a login
        Preferences.getInstance().saveOAuthToken(token.getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(token);

        File dir = activity.getCacheDir();
        byte[] wav = new byte[44 + 16000 * 3];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        wav[28] = (byte) 0x80;
        wav[29] = 0x3e;
        File audio = file(dir, "voice.wav", wav);
        File image = file(dir, "photo.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        PendingPost post = PendingPost.create("first", image.getPath(), audio.getPath(), audio.getPath());
        post.setCaption("my first voice");
        post.setTagJsonString("Music");
        PendingPostService.putPendingPost(post);
        PendingPostService.configure(post);
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(PendingPostService.class.getName()));
        Robolectric.buildService(PendingPostService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> post.getPostId() != null);
        assertNotNull(post.getPostId());

        TimelineFragment timeline = new TimelineFragment();
        activity.getSupportFragmentManager().beginTransaction().add(timeline, "timeline").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        Result<FeedResponse> feeds = new Result<FeedResponse>();
        new FeedRequest<FeedResponse>(timeline, 4711, feeds).perform();
        FeedInfo first = feeds.await().getLooseListResponse().getList().get(0);
        assertEquals(post.getPostId(), first.getPost().getId());
        assertEquals("my first voice", first.getPost().getCaption());
        assertEquals(3, first.getPost().getAudio().getLength());
    }
}
