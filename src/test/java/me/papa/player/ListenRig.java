package me.papa.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.papa.Preferences;
import me.papa.api.AbstractApiCallbacks;
import me.papa.login.request.MobileLoginRequest;
import me.papa.model.OAuthToken;
import me.papa.server.ApiServer;
import me.papa.service.AudioPlayService;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;

/** Shared steps of the listening and browsing job tests: server data made over HTTP, the app's own login. */
public final class ListenRig {

    public static ApiServer server;

    private ListenRig() {
    }

    public static void startServer() {
        String host = System.getProperty("papa.api.host");
        server = host == null ? ApiServer.start() : ApiServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        System.setProperty("papa.api.host", server.hostAndPort());
    }

    public static void stopServer() {
        server.stop();
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            drain();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper's due tasks, at most 500: each frame of a running animation moves the clock on. */
    public static void drain() {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** One API call as the user of the token (or none): form params in pairs, or one "file" part. */
    public static String api(String token, String path, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.hostAndPort() + "/api/v2/" + path).openConnection();
        if (token != null) {
            c.setRequestProperty("Cookie", "p=\"" + token + "\"");
        }
        c.setDoOutput(true);
        byte[] body;
        if (params.length == 1) {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + params[0] + "\"; filename=\"a.wav\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
            byte[] wav = new byte[44 + 32000];
            System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
            wav[28] = (byte) 0x80;
            wav[29] = 0x3e;
            out.write(wav);
            out.write("\r\n--XyZ--\r\n".getBytes());
            body = out.toByteArray();
        } else {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            body = form.toString().getBytes("UTF-8");
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String field(String json, String name) {
        String value = json.substring(json.indexOf("\"" + name + "\":") + name.length() + 3);
        return value.startsWith("\"") ? value.substring(1, value.indexOf('"', 1)) : value.split("[,}]")[0];
    }

    /** A user made by mobile sign-up (password "secret"); answers his token and id. */
    public static String[] user(String mobile, String name) throws Exception {
        api(null, "mobile/verify", "mobile", mobile);
        api(null, "register/mobile", "mobile", mobile, "mobileVerifyCode", server.lastCode(mobile), "password", "secret", "name", name);
        String token = api(null, "oauth/token", "grant_type", "mobile", "mobile", mobile, "password", "secret");
        return new String[]{field(token, "access_token"), field(token, "id")};
    }

    /** A post with a 2 s voice (silent 16 kB/s WAV) by the user of the token, in the given channel; answers its id. */
    public static String post(String token, String title, String tag) throws Exception {
        String audio = field(api(token, "upload/audio", "audio"), "response");
        return field(api(token, "post", "audio", audio, "title", title, "caption", title, "tag", tag), "id");
    }

    /** Logs the app in through its own login request, stored the way the login screen stores it. */
    public static void logIn(FragmentActivity a, String mobile) throws Exception {
        // a fresh process for each test: the play queue and the player are the app's static singletons
        for (String[] f : new String[][]{{"me.papa.controller.PlayListController", "currentPlayListController"},
                {"me.papa.service.AudioService", "mediaPlayer"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        final OAuthToken[] box = new OAuthToken[1];
        new MobileLoginRequest(a, a.getSupportLoaderManager(), new AbstractApiCallbacks<OAuthToken>() {
            @Override
            protected void onSuccess(OAuthToken data) {
                box[0] = data;
            }
        }).perform(mobile, "secret");
        idleUntil(() -> box[0] != null);
        Preferences.getInstance().saveOAuthToken(box[0].getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(box[0]);
    }

    /** Hands the app's bound connection the playback service's binder, as the system does once it runs. */
    public static AudioPlayService connectPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        android.os.IBinder binder = service.onBind(new Intent());
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), AudioPlayService.class), binder);
        }
        return service;
    }

    /** Opens a fragment the way the app does (FragmentUtils.navigateToInNewActivity) and builds its activity. */
    public static FragmentActivity open(FragmentActivity from, Fragment fragment, Bundle args) throws Exception {
        FragmentUtils.navigateToInNewActivity(from, fragment, args);
        return started(from);
    }

    /** Builds the activity that the given one started last. */
    public static FragmentActivity started(android.app.Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        // frames only when the clock is moved on: a running animation schedules its next frame, and the
        // launch below idles until nothing is due
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        FragmentActivity opened = Robolectric.buildActivity(type, intent).setup().get();
        drain();
        return opened;
    }

    /** The view of the home pager's page of the given type, once its tab (titled tab; null: no tap) is tapped. */
    public static View page(FragmentActivity home, String tab, Class<?> type) throws Exception {
        if (tab != null) {
            tap(home, tab);
        }
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return page.getView();
                    }
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The first shown text view under the view that shows the text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the activity shows the text and answers that view. */
    public static TextView await(android.app.Activity a, String text) throws Exception {
        return await(a.getWindow().getDecorView(), text);
    }

    /** Waits until a view under root shows the text and answers that view. */
    public static TextView await(View root, String text) throws Exception {
        idleUntil(() -> find(root, text) != null);
        TextView view = find(root, text);
        assertNotNull("no view shows " + text, view);
        return view;
    }

    /** The nearest view with the id around the view (its own subtree, then its parents'). */
    public static View near(View view, int id) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    /** Taps the view showing the text: the view or a parent with a click listener, else the item of its list. */
    public static void tap(android.app.Activity a, String text) throws Exception {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Taps the view under root showing the text, as above. */
    public static void tap(View root, String text) throws Exception {
        View view = await(root, text);
        for (View v = view; v.getParent() instanceof View && !(v instanceof android.widget.AdapterView); v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                drain();
                return;
            }
        }
        View child = view;
        for (android.view.ViewParent p = view.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
            if (p instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                drain();
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + text);
    }
}
