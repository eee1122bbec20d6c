package me.papa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import me.papa.activity.GotoPageFragmentActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.model.GiftInfo;
import me.papa.model.Meta;
import me.papa.model.OAuthToken;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.utils.SendGiftUtil;

/**
 * Job: gift rankings. A smart jump to the total send ranking (page 35, weekly) opens the gift rank
 * holder on its send page, which lists who sent gifts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GiftRankHolderFragmentTest {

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

    private static <T> T call(FragmentActivity activity, java.util.function.Consumer<AbstractApiCallbacks<T>> request)
            throws Exception {
        final Object[] box = new Object[1];
        request.accept(new AbstractApiCallbacks<T>() {
            @Override
            protected void onSuccess(T data) {
                box[0] = data;
            }
        });
        idleUntil(() -> box[0] != null);
        @SuppressWarnings("unchecked")
        T value = (T) box[0];
        return value;
    }

    /** Signs a user up by mobile number and returns his id. */
    private static String signUp(FragmentActivity activity, String mobile, String name) throws Exception {
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), null).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        return GiftRankHolderFragmentTest.<String>call(activity, cb -> new RegisterMobileRequest(activity,
                activity.getSupportLoaderManager(), cb).perform(null, mobile, server.lastCode(mobile), "secret", name, "", null));
    }

    private static void logIn(FragmentActivity activity, String mobile) throws Exception {
        OAuthToken token = call(activity, cb -> new MobileLoginRequest(activity, activity.getSupportLoaderManager(), cb)
                .perform(mobile, "secret"));
        Preferences.getInstance().saveOAuthToken(token.getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(token);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void smartJumpToTheSendRankingListsTheGiftSenders() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String bobId = signUp(activity, "13800000301", "Bob");
        signUp(activity, "13800000302", "Alice");
        logIn(activity, "13800000302");
        final boolean[] sent = new boolean[1];
        GiftInfo flower = new GiftInfo();
        flower.setId("1");
        new SendGiftUtil(new SendGiftUtil.SendGiftCallBack() {
            @Override
            public void onSuccess() {
                sent[0] = true;
            }

            @Override
            public void onFailure(Meta meta) {
            }
        }).sendGift(false, bobId, flower, 2);
        idleUntil(() -> sent[0]);
        assertTrue(sent[0]);

        PushParam param = new PushParam();
        param.setApptitle("35");
        param.setAppmsg("weekly");
        PushInfo push = new PushInfo();
        push.setParam(param);
        Intent jump = new Intent(RuntimeEnvironment.getApplication(), GotoPageFragmentActivity.class)
                .setAction("action_smart_jump").putExtra("push_info", push);
        GotoPageFragmentActivity page = Robolectric.buildActivity(GotoPageFragmentActivity.class, jump).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        assertNotNull(pager);
        assertEquals(1, pager.getCurrentItem());
        Fragment sendRank = pager.getAdapter() == null ? null
                : (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(sendRank instanceof GiftRankFragment);
        idleUntil(() -> sendRank.getView() != null && showsText(sendRank.getView(), "Alice"));
        assertTrue(showsText(sendRank.getView(), "Alice"));
        assertFalse(showsText(sendRank.getView(), "Bob"));
    }
}
