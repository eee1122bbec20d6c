package me.papa.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.model.OAuthToken;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;

/** Shared steps of the social, message and setting job tests: server, sign-up, login as the app does it. */
public final class AppSession {

    private AppSession() {
    }

    public static ApiServer startServer() {
        String host = System.getProperty("papa.api.host");
        ApiServer server = host == null ? ApiServer.start()
                : ApiServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        System.setProperty("papa.api.host", server.hostAndPort());
        return server;
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static <T> T call(Consumer<AbstractApiCallbacks<T>> request) throws Exception {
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

    /** Signs a user up by mobile number (password "secret") and returns his id. */
    public static String signUp(ApiServer server, FragmentActivity activity, String mobile, String name) throws Exception {
        new VerifyMobileRequest(activity, activity.getSupportLoaderManager(), null).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        return AppSession.<String>call(cb -> new RegisterMobileRequest(activity, activity.getSupportLoaderManager(), cb)
                .perform(null, mobile, server.lastCode(mobile), "secret", name, "", null));
    }

    /** Logs in the way LoginMobileFragment does: token, cookie, then the after-login profile and config. */
    public static void logIn(FragmentActivity activity, String mobile) throws Exception {
        OAuthToken token = call(cb -> new MobileLoginRequest(activity, activity.getSupportLoaderManager(), cb)
                .perform(mobile, "secret"));
        AuthHelper.getInstance().clearLogin();
        Preferences.getInstance().saveOAuthToken(token.getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(token);
        final boolean[] done = new boolean[1];
        new AfterLoginUtil(activity, activity.getSupportLoaderManager(), new AfterLoginUtil.AfterLoginListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail() {
                done[0] = true;
            }
        }).init();
        idleUntil(() -> done[0]);
    }

    /** Builds the activity that an intent the app started names, as the system would. */
    public static <A extends Activity> A open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Builds the activity the given one started last. */
    public static <A extends Activity> A openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing started from " + from);
        }
        return open(next);
    }

    /** The fragment the activity hosts in its main container. */
    public static Fragment content(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getId() != 0) {
                return fragment;
            }
        }
        return null;
    }

    /** Picks an item of the list dialog (PapaDialogBuilder) shown last. */
    public static void clickDialogItem(int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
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

    /** Waits until the activity's window shows the text and tells whether it does. */
    public static boolean waitForText(Activity activity, String text) throws Exception {
        idleUntil(() -> showsText(activity.getWindow().getDecorView(), text));
        boolean shown = showsText(activity.getWindow().getDecorView(), text);
        if (!shown) {
            System.err.println("\"" + text + "\" not shown by " + activity + ": " + texts(activity.getWindow().getDecorView()));
        }
        return shown;
    }

    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
