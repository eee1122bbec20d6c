package me.papa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.papa.Preferences;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.login.request.MobileLoginRequest;
import me.papa.login.request.RegisterMobileRequest;
import me.papa.login.utils.AfterLoginUtil;
import me.papa.model.OAuthToken;
import me.papa.pendingpost.PendingPost;
import me.papa.server.ApiServer;
import me.papa.service.AuthHelper;
import me.papa.service.PendingPostService;
import me.papa.utils.FragmentUtils;

/**
 * Shared steps of the job tests: the server stand-in and data made on it over HTTP, the app started
 * from its launcher and signed in through its own screens, taps, and the activities the app starts.
 */
public final class JobRig {

    public static ApiServer server;
    public static String token;

    private JobRig() {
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
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // the clock of the main looper goes on as real time does, so frames and delayed posts run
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

    /** Signs a user up by mobile number through the app's requests and returns his id. */
    public static String signUp(FragmentActivity a, String mobile, String name) throws Exception {
        new VerifyMobileRequest(a, a.getSupportLoaderManager(), null).perform(mobile);
        idleUntil(() -> server.lastCode(mobile) != null);
        return JobRig.<String>call(cb -> new RegisterMobileRequest(a, a.getSupportLoaderManager(), cb)
                .perform(null, mobile, server.lastCode(mobile), "secret", name, "", null));
    }

    /** Logs in the way the login screen stores the token and then the user (AfterLoginUtil). */
    public static void logIn(FragmentActivity a, String mobile) throws Exception {
        OAuthToken t = JobRig.<OAuthToken>call(cb -> new MobileLoginRequest(a, a.getSupportLoaderManager(), cb)
                .perform(mobile, "secret"));
        Preferences.getInstance().saveOAuthToken(t.getOAuthTokenSerialized());
        AuthHelper.getInstance().saveTokenCookie(t);
        token = t.getAccess_token();
        Object before = AuthHelper.getInstance().getSelf();
        new AfterLoginUtil(a, a.getSupportLoaderManager(), null).init();
        idleUntil(() -> AuthHelper.getInstance().getSelf() != before);
    }

    /** One API call as the user of the token (or none): form params in pairs, or one "file" part (a 1 s WAV). */
    public static String api(String as, String path, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.hostAndPort() + "/api/v2/" + path).openConnection();
        if (as != null) {
            c.setRequestProperty("Cookie", "p=\"" + as + "\"");
        }
        c.setDoOutput(true);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        if (params.length == 1) {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + params[0] + "\"; filename=\"a.wav\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
            byte[] wav = new byte[44 + 32000];
            System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
            wav[28] = (byte) 0x80;
            wav[29] = 0x3e;
            body.write(wav);
            body.write("\r\n--XyZ--\r\n".getBytes());
        } else {
            for (int i = 0; i < params.length; i += 2) {
                body.write(((i == 0 ? "" : "&") + params[i] + "=" + java.net.URLEncoder.encode(params[i + 1], "UTF-8")).getBytes("UTF-8"));
            }
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        try (java.io.OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The first value of the field in the JSON. */
    public static String field(String json, String name) {
        String value = json.substring(json.indexOf("\"" + name + "\":") + name.length() + 3);
        return value.startsWith("\"") ? value.substring(1, value.indexOf('"', 1)) : value.split("[,}]")[0];
    }

    /** A user made by mobile sign-up on the server, with the password the app sends for "secret"; answers his token and id. */
    public static String[] user(String mobile, String name) throws Exception {
        String password = me.papa.utils.Utils.stringToMD5("secret");
        api(null, "mobile/verify", "mobile", mobile);
        api(null, "register/mobile", "mobile", mobile, "mobileVerifyCode", server.lastCode(mobile), "password", password, "name", name);
        String answer = api(null, "oauth/token", "grant_type", "mobile", "mobile", mobile, "password", password);
        return new String[]{field(answer, "access_token"), field(answer, "id")};
    }

    /** A post with a 1 s voice by the user of the token, in the given channel; answers its id. */
    public static String post(String as, String title, String tag) throws Exception {
        String audio = field(api(as, "upload/audio", "audio"), "response");
        return field(api(as, "post", "audio", audio, "title", title, "caption", title, "tag", tag), "id");
    }

    /** The app as a user starts it: SplashActivity from the launcher intent, followed to the screen it opens. */
    public static FragmentActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), me.papa.activity.SplashActivity.class.getName());
        android.app.Activity splash = Robolectric.buildActivity(me.papa.activity.SplashActivity.class, launcher).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash);
    }

    /**
     * Signs in from the Me tab of the home screen with the number and "secret", as a user types them,
     * and answers the screen the app opens after the login ("Friends on Papa" when it has friends to
     * offer), or null when the login screen just closes.
     */
    public static FragmentActivity signIn(FragmentActivity home, String mobile) throws Exception {
        FragmentActivity login = openLogin(home);
        typeLogin(login, mobile, "secret");
        idleUntil(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        token = me.papa.service.AuthHelper.getInstance().getAccessToken();
        assertNotNull("not signed in: " + screenNote(), token);
        return shadowOf(login).peekNextStartedActivity() == null ? null : next(login);
    }

    public static File write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A small real JPEG photo. */
    public static File jpeg(File file) throws Exception {
        return jpeg(file, 0xff3366cc);
    }

    /** A small real JPEG photo all of the colour (ARGB). */
    public static File jpeg(File file, int colour) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The microphone (Robolectric's AudioRecord) gives a 440 Hz tone of the given length at its own
     * pace, each read taking the time its samples last, then nothing more. Returns the samples given.
     */
    public static java.util.concurrent.atomic.AtomicInteger speak(double seconds) {
        final int total = (int) (seconds * 16000);
        final java.util.concurrent.atomic.AtomicInteger delivered = new java.util.concurrent.atomic.AtomicInteger();
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (delivered.get() >= total) {
                    java.util.concurrent.locks.LockSupport.parkNanos(2_000_000);
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (delivered.get() + i) / 16000.0));
                }
                delivered.addAndGet(size);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(size / 16));
                return size;
            }
        });
        return delivered;
    }

    /** A finger on the view (far from any cancel area). */
    public static void touch(View view, int action) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, 5000, 5000, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up on the middle of the view, dispatched from its window as the screen gets it. */
    public static void press(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A take of the seconds on the record button: one tap starts it, one pauses it once the microphone gave them. */
    public static void take(View button, double seconds) throws Exception {
        java.util.concurrent.atomic.AtomicInteger delivered = speak(seconds);
        touch(button, android.view.MotionEvent.ACTION_DOWN);
        touch(button, android.view.MotionEvent.ACTION_UP);
        idleUntil(() -> delivered.get() >= seconds * 16000);
        touch(button, android.view.MotionEvent.ACTION_DOWN);
        touch(button, android.view.MotionEvent.ACTION_UP);
    }

    /**
     * The opener asks for a photo, "Pick" in its dialog goes to the gallery, which (the device's part) hands
     * back a photo; the app's cropper opens on it and its OK hands back the crop.
     */
    public static void pickPhoto(FragmentActivity screen, View opener) throws Exception {
        pickPhoto(screen, opener, 0xff3366cc);
    }

    /** As pickPhoto, the gallery handing back a photo all of the colour (ARGB). */
    public static void pickPhoto(FragmentActivity screen, View opener, int colour) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File photo = jpeg(new File(screen.getCacheDir(), "pick.jpg"), colour);
        opener.performClick();
        tap(dialog(), me.papa.AppContext.getString(me.papa.R.string.pick));
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        android.app.Activity cropper = Robolectric.buildActivity(me.papa.activity.CropperActivity.class, crop).setup().get();
        idleUntil(() -> !dialogShows(me.papa.AppContext.getString(me.papa.R.string.fetch_crop_image)));
        press(cropper.findViewById(me.papa.R.id.ok));
        idleUntil(cropper::isFinishing);
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** One second of silent 16 kHz PCM in a WAV header. */
    public static File wav(File file) throws Exception {
        byte[] wav = new byte[44 + 16000 * 2];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        wav[28] = (byte) 0x80;
        wav[29] = 0x3e;
        return write(file, wav);
    }

    /**
     * Hands the intents the app starts for the service, in turn and as they come, to one instance
     * of it (as the system does), until the condition holds.
     */
    public static void runService(Class<? extends android.app.Service> type, Callable<Boolean> until) throws Exception {
        android.app.Service service = Robolectric.buildService(type).create().get();
        int[] startId = {0};
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    service.onStartCommand(next, 0, ++startId[0]);
                }
            }
            return until.call();
        });
    }

    /** Runs PendingPostService for the pending post the app handed it last, until the post has its id on the server. */
    public static String runPendingPost() throws Exception {
        java.util.List<Intent> started = new java.util.ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(next);
        }
        String key = null;
        for (Intent intent : started) {
            if (PendingPostService.class.getName().equals(intent.getComponent().getClassName())) {
                key = intent.getStringExtra(PendingPostService.INTENT_EXTRA_PENDING_POST_KEY);
            }
        }
        PendingPost post = PendingPostService.getPendingPost(key);
        assertNotNull("no pending post was handed to PendingPostService", post);
        for (Intent intent : started) {
            if (PendingPostService.class.getName().equals(intent.getComponent().getClassName())) {
                RuntimeEnvironment.getApplication().startService(intent);
            }
        }
        runService(PendingPostService.class, () -> post.getPostId() != null);
        assertNotNull(screenNote(), post.getPostId());
        return post.getPostId();
    }

    /** Publishes a post with a photo and a voice by the logged-in user, as the publish screens hand it on. */
    public static String publishPost(FragmentActivity a, String caption) throws Exception {
        File audio = wav(new File(a.getCacheDir(), "voice.wav"));
        File image = jpeg(new File(a.getCacheDir(), "photo.jpg"));
        PendingPost post = PendingPost.create("k" + System.nanoTime(), image.getPath(), audio.getPath(), audio.getPath());
        post.setCaption(caption);
        PendingPostService.putPendingPost(post);
        PendingPostService.configure(post);
        return runPendingPost();
    }

    /** Opens a fragment the way the app does (FragmentUtils.navigateToInNewActivity) and builds its activity. */
    public static FragmentActivity open(FragmentActivity from, Fragment fragment, Bundle args) throws Exception {
        FragmentUtils.navigateToInNewActivity(from, fragment, args);
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        FragmentActivity opened = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /** Builds the activity that the given one started last (for a result or not). */
    public static FragmentActivity next(android.app.Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends FragmentActivity> controller =
                Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static final java.util.Map<android.app.Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS =
            new java.util.WeakHashMap<android.app.Activity, org.robolectric.android.controller.ActivityController<?>>();

    /** The commit screen of a recorded post with a photo, opened as the photo screen opens it. */
    public static FragmentActivity openCommit(FragmentActivity from) throws Exception {
        File voice = wav(new File(from.getCacheDir(), "commit.wav"));
        File photo = jpeg(new File(from.getCacheDir(), "commit.jpg"));
        PendingPost post = PendingPost.create("c" + System.nanoTime(), photo.getPath(), voice.getPath(), voice.getPath());
        PendingPostService.putPendingPost(post);
        Intent intent = new Intent().putExtra("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", post)
                .putExtra(me.papa.activity.PublishActivity.INTENT_EXTRA_PUBLISH_TYPE, me.papa.enumeration.PublishType.Commit.getValue());
        me.papa.activity.PublishActivity.show(from, intent, 0);
        return next(from);
    }

    /**
     * Runs the activity started for a result from the screen (built with next), which is paused
     * meanwhile, hands its result back and resumes the screen, as the system does.
     */
    public static void answer(FragmentActivity screen, java.util.function.Consumer<FragmentActivity> use) throws Exception {
        org.robolectric.android.controller.ActivityController<?> controller = CONTROLLERS.get(screen);
        int requestCode = shadowOf(screen).peekNextStartedActivityForResult().requestCode;
        controller.pause().stop();
        FragmentActivity other = next(screen);
        use.accept(other);
        idleUntil(other::isFinishing);
        CONTROLLERS.get(other).pause().stop().destroy();
        controller.restart();
        // By request code: receiveResult looks the request up by its intent, which an equal intent started later overwrites.
        shadowOf(screen).internalCallDispatchActivityResult(null, requestCode, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail screen of a post, once it shows the post's caption. */
    public static FragmentActivity openDetail(FragmentActivity from, String postId, String caption) throws Exception {
        Bundle args = new Bundle();
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
        FragmentActivity detail = open(from, new FeedDetailFragment(), args);
        idleUntil(() -> find(detail.getWindow().getDecorView(), caption) != null);
        return detail;
    }

    /** The view of the activity's fragment of the type (the window also holds the sidebar's views). */
    public static View fragmentView(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + a);
    }

    /** The first view under root with the id that is of the type (ids repeat across action bar and content). */
    public static <T extends View> T view(View root, int id, Class<T> type) {
        if (root.getId() == id && type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view that shows the text (no-break spaces read as spaces), or null. */
    public static TextView find(View view, String text) {
        boolean visible = view.isAttachedToWindow() ? view.isShown() : view.getVisibility() == View.VISIBLE;
        if (view instanceof TextView && visible
                && text.equals(((TextView) view).getText().toString().replace('\u00a0', ' '))) {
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

    /** Taps the text shown under root: its view or nearest clickable parent, else the list item that holds it. */
    public static void tap(View root, String text) {
        for (int i = 0; i < 5 && find(root, text) == null; i++) {
            // lists and dialogs lay out their rows on the next frames
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        TextView view = find(root, text);
        assertNotNull("no view shows " + text, view);
        View child = view;
        for (Object p = view; p instanceof View; child = (View) p, p = ((View) p).getParent()) {
            if (p instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            } else if (((View) p).isClickable()) {
                ((View) p).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window of the dialog shown last that is still showing. */
    public static View dialog() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog is showing");
    }

    /** Whether a dialog that is showing shows the text (dialogs come up a frame or a request later). */
    public static boolean dialogShows(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the view with the id in the dialog shown last that is still showing and holds such a view. */
    public static void clickInDialog(int id) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).getWindow().getDecorView().findViewById(id) : null;
            if (v != null) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no showing dialog holds " + id);
    }

    /** For failure messages: the last toast and the texts of the dialog shown last. */
    public static String screenNote() {
        StringBuilder note = new StringBuilder("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            note.append("; dialog:");
            texts(d.getWindow().getDecorView(), note);
        }
        return note.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(" '").append(((TextView) view).getText()).append("'");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Whether the JSON holds an object with the id. */
    public static boolean hasId(String json, String id) {
        return json.contains("\"id\":\"" + id + "\"");
    }

    /** What the server answers to a GET of an API path, as the logged-in user (the raw JSON). */
    public static String get(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.hostAndPort() + "/api/v2/" + pathAndQuery)
                .openConnection();
        if (token != null) {
            c.setRequestProperty("Cookie", "p=\"" + token + "\"");
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    // Sign-in, push, messages, bindings and update; settings

    /** The sign-in screen as the Me tab's sign-in button opens it. */
    public static FragmentActivity openLogin(FragmentActivity home) throws Exception {
        home.findViewById(me.papa.R.id.home_self).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view(home.getWindow().getDecorView(), me.papa.R.id.login_button, View.class).performClick();
        return next(home);
    }

    /** Types the number and password on the sign-in screen and taps sign-in. */
    public static void typeLogin(FragmentActivity login, String mobile, String password) {
        ((android.widget.EditText) login.findViewById(me.papa.R.id.phone_number)).setText(mobile);
        ((android.widget.EditText) login.findViewById(me.papa.R.id.password)).setText(password);
        login.findViewById(me.papa.R.id.mobile_login_button).performClick();
    }

    /** The app started from its launcher and signed in; answers the home screen the user is on then. */
    public static FragmentActivity signedIn(String mobile) throws Exception {
        FragmentActivity home = launch();
        FragmentActivity friends = signIn(home, mobile);
        if (friends == null) {
            CONTROLLERS.get(home).pause().resume();
            return home;
        }
        tap(friends.getWindow().getDecorView(), friends.getString(me.papa.R.string.done));
        return next(friends);
    }

    /** The settings screen, opened from the action bar of the Me tab. */
    public static FragmentActivity openSettings(FragmentActivity home) throws Exception {
        home.findViewById(me.papa.R.id.home_self).performClick();
        idleUntil(() -> home.findViewById(me.papa.R.id.actionbar_custom_right_container) != null);
        home.findViewById(me.papa.R.id.actionbar_custom_right_container).findViewById(me.papa.R.id.actionbar_compose).performClick();
        return next(home);
    }

    // Publishing: a take recorded from Home's publish tab up to the commit screen.

    /** From Home's publish tab: records a take of the seconds (one tap starts, one pauses) and answers the photo screen. */
    public static FragmentActivity record(FragmentActivity home, double seconds) throws Exception {
        home.findViewById(me.papa.R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(me.papa.R.id.record_button).performClick();
        FragmentActivity record = next(bridge);
        take(record.findViewById(me.papa.R.id.record_button_layout), seconds);
        idleUntil(() -> record.findViewById(me.papa.R.id.record_finish_btn).isEnabled());
        record.findViewById(me.papa.R.id.record_finish_btn).performClick();
        idleUntil(() -> shadowOf(record).peekNextStartedActivity() != null);
        return next(record);
    }

    /** A take recorded as record does, with a photo from the gallery through the cropper; answers the commit screen. */
    public static FragmentActivity recordPost(FragmentActivity home, double seconds) throws Exception {
        FragmentActivity image = record(home, seconds);
        pickPhoto(image, image.findViewById(me.papa.R.id.capture_photo));
        image.findViewById(me.papa.R.id.do_next).performClick();
        return next(image);
    }

    /**
     * Taps publish on the commit screen (again if the tag guide came up first). The app brings Home
     * to the top with CLEAR_TOP, so the system destroys the screens above it and hands Home the intent.
     */
    public static void publish(FragmentActivity home, FragmentActivity commit) throws Exception {
        commit.findViewById(me.papa.R.id.actionbar_compose).performClick();
        if (!commit.isFinishing()) {
            commit.findViewById(me.papa.R.id.actionbar_compose).performClick();
        }
        assertNotNull(screenNote(), commit.isFinishing() ? commit : null);
        destroy(a -> a != home);
        CONTROLLERS.get(home).newIntent(shadowOf(commit).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system destroys the screens that match (those the app finished, say); their recorders close their files. */
    public static void destroy(java.util.function.Predicate<android.app.Activity> which) throws Exception {
        for (java.util.Map.Entry<android.app.Activity, org.robolectric.android.controller.ActivityController<?>> e
                : new java.util.ArrayList<>(CONTROLLERS.entrySet())) {
            android.app.Activity a = e.getKey();
            if (!a.isDestroyed() && a.getApplication() == RuntimeEnvironment.getApplication() && which.test(a)) {
                e.getValue().pause().stop().destroy();
            }
        }
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals(me.papa.runnable.RecordFileWriter.class.getName())));
    }

    // Social and detail jobs: a list scrolled as a finger does, and Back to the screen below.

    /**
     * Scrolls the shown lists under root, half a list at a time from the top, until one shows the
     * text (waiting for lists still loading).
     */
    public static void scrollTo(View root, String text) throws Exception {
        idleUntil(() -> {
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>(java.util.List.of(root));
            while (!views.isEmpty() && find(root, text) == null) {
                View view = views.poll();
                if (view instanceof android.widget.AbsListView && view.isShown()) {
                    android.widget.AbsListView list = (android.widget.AbsListView) view;
                    while (find(root, text) == null && list.canScrollList(-1)) {
                        list.scrollListBy(-list.getHeight() / 2);
                    }
                    while (find(root, text) == null && list.canScrollList(1)) {
                        list.scrollListBy(list.getHeight() / 2);
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    }
                } else if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        views.add(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
            return find(root, text) != null;
        });
        assertNotNull("no list shows " + text, find(root, text));
    }

    /** The list row (scrolled to) that shows the text under root, to tap a button of it. */
    public static View row(View root, String text) throws Exception {
        scrollTo(root, text);
        View row = find(root, text);
        while (!(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Back on the screen, a second after the last tap as a hand goes: it closes, and the screen
     * under it (from launch or next) comes to the front again.
     */
    public static void back(FragmentActivity screen, FragmentActivity under) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (CONTROLLERS.containsKey(screen)) {
            CONTROLLERS.get(screen).pause().stop().destroy();
        }
        CONTROLLERS.get(under).pause().stop();
        CONTROLLERS.get(under).restart();
        CONTROLLERS.get(under).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user leaves the screen while its player plays (the player pauses), plugs a headset in
     * meanwhile and comes back: the player stays paused, and a headset plugged in on the screen
     * resumes it.
     */
    public static void returnWithHeadsetIn(android.app.Activity screen, String what, java.util.function.BooleanSupplier paused) {
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        assertTrue(paused.getAsBoolean());
        // the system keeps the headset's state for receivers registered later
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        screen.sendStickyBroadcast(plug);
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the " + what + " plays again by itself", paused.getAsBoolean());
        screen.sendStickyBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paused.getAsBoolean());
    }

    /** The device's speaker: each write to an audio track takes the time its samples last. */
    public static void speaker() {
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> java.util.concurrent.locks.LockSupport
                .parkNanos(data.length * 1_000_000_000L / (2L * format.getChannelCount() * format.getSampleRate())));
    }

    // Listening: the device's player, the system's part in the app's services, the shade.

    private static final java.util.Map<String, android.app.Service> STARTED_SERVICES = new java.util.HashMap<String, android.app.Service>();
    private static int startIds;

    /**
     * The device's part in playback, before launch(): a fresh process (the play queue and player are static),
     * a media player that takes 2000 ms for each voice (that of post()), the playback service the app binds,
     * created by the system, whose binder reaches the app's connection, and frames only as the clock moves on
     * (spinners and the player's photo turn forever).
     */
    public static void devicePlayer() throws Exception {
        org.robolectric.util.ReflectionHelpers.setStaticField(me.papa.controller.PlayListController.class, "currentPlayListController", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(me.papa.service.AudioService.class, "mediaPlayer", null);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        STARTED_SERVICES.clear();
        android.app.Service service = Robolectric.buildService(me.papa.service.AudioPlayService.class).create().get();
        STARTED_SERVICES.put(service.getClass().getName(), service);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.content.ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            c.onServiceConnected(new android.content.ComponentName(service, service.getClass()), service.onBind(null));
        }
        listen(() -> true);
    }

    /**
     * Idles until the condition holds (or ms pass, when given), handing each intent the app starts for a
     * service its manifest declares to one instance of that service, as the system does.
     */
    public static void listen(Callable<Boolean> until, long... ms) throws Exception {
        long end = System.currentTimeMillis() + (ms.length > 0 ? ms[0] : 20000);
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(next, 0) != null) {
                    android.app.Service service = STARTED_SERVICES.get(next.getComponent().getClassName());
                    if (service == null) {
                        service = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                                .asSubclass(android.app.Service.class)).create().get();
                        STARTED_SERVICES.put(next.getComponent().getClassName(), service);
                    }
                    service.onStartCommand(next, 0, ++startIds);
                }
            }
            return until.call() || System.currentTimeMillis() > end;
        });
    }

    /**
     * With two posts of a new user ("first tune", then "second tune") on the server and the device's player
     * (devicePlayer()), the app from its launcher, signed in, on Discover → Posts once both rows show.
     */
    public static FragmentActivity postsTab(String mobile) throws Exception {
        String[] ann = user(mobile, "Ann");
        post(ann[0], "first tune", "Music");
        post(ann[0], "second tune", "Music");
        devicePlayer();
        FragmentActivity home = launch();
        signIn(home, mobile);
        home.findViewById(me.papa.R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        listen(() -> find(home.getWindow().getDecorView(), "first tune") != null);
        return home;
    }

    /** Taps the play button of the list row that shows the title. */
    public static void playRow(android.app.Activity a, String title) {
        View row = find(a.getWindow().getDecorView(), title);
        while (!(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        view(row, me.papa.R.id.post_audio_play_button, View.class).performClick();
    }

    /** Where the app plays the post, in ms. */
    public static int playingPosition() {
        return me.papa.controller.MediaController.getInstance().getPlayingProgress();
    }

    /** What the shade shows of the playing notification: its title and its button's icon (pause or play); or null. */
    public static String playingNotification() {
        View shade = shade();
        if (shade == null) {
            return null;
        }
        android.widget.ImageView button = view(shade, me.papa.R.id.play_notification_play_pause, android.widget.ImageView.class);
        return ((TextView) shade.findViewById(me.papa.R.id.title)).getText() + ", " + shade.getResources()
                .getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()).replace("notification_icon_", "");
    }

    /** Taps a button of the playing notification, which fires its intent as the system does. */
    public static void tapPlayingNotification(int id) {
        shade().findViewById(id).performClick();
    }

    private static View shade() {
        android.app.Notification n = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(me.papa.notification.NotificationHelper.PLAY_NOTIFICATON_ID_NORMAL);
        return n == null ? null : n.contentView.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** The phone turns: the system saves the screen's (built with next()) state, destroys it and builds it anew from that state. */
    public static FragmentActivity turn(FragmentActivity screen) {
        android.os.Bundle state = new android.os.Bundle();
        CONTROLLERS.get(screen).pause().stop().saveInstanceState(state).destroy();
        org.robolectric.android.controller.ActivityController<? extends FragmentActivity> controller =
                Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The system's part once the screen (built with next()) finishes: it is paused, stopped and destroyed. */
    public static void finished(android.app.Activity screen) {
        CONTROLLERS.get(screen).pause().stop().destroy();
    }

    // Timeline, albums, comments, coins, music and recommended users

    /** The view of the fragment of the type that a fragment of the activity holds (a page of its pager). */
    public static View page(FragmentActivity a, Class<? extends Fragment> type) {
        for (Fragment holder : a.getSupportFragmentManager().getFragments()) {
            if (holder != null && holder.getChildFragmentManager().getFragments() != null) {
                for (Fragment page : holder.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return page.getView();
                    }
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName() + " in " + a);
    }

    /** The list of the pull-to-refresh view (R.id.list) under the view. */
    public static android.widget.ListView list(View root) {
        return view(root, me.papa.R.id.list, me.papa.widget.pulltorefresh.PullToRefreshListView.class).getRefreshableView();
    }

    /** Scrolls the list, as a finger does, to its first row that shows the text, and answers that row laid out (or null). */
    public static View row(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Builds the screen that the given one (built with next) started last, with the given one stopped meanwhile. */
    public static FragmentActivity forward(FragmentActivity screen) throws Exception {
        CONTROLLERS.get(screen).pause().stop();
        return next(screen);
    }

    /** Once the screen (built with forward) is finishing, destroys it and brings back the one under it, as the system does. */
    public static void closed(FragmentActivity screen, FragmentActivity under) throws Exception {
        idleUntil(screen::isFinishing);
        CONTROLLERS.get(screen).pause().stop().destroy();
        CONTROLLERS.get(under).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // People you may know by phone: the device's address book, as the OS's contacts provider holds it.

    /** Puts the contacts (number, name, in pairs) in the device's address book, which answers each query with them all. */
    public static void phoneBook(String... numbersAndNames) {
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY,
                new android.content.ContentProvider() {
                    @Override
                    public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
                        android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
                        for (int i = 0; i < numbersAndNames.length; i += 2) {
                            Object[] row = new Object[projection.length];
                            for (int j = 0; j < row.length; j++) {
                                String column = projection[j];
                                row[j] = column.equals(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER) ? numbersAndNames[i]
                                        : column.equals(android.provider.ContactsContract.Contacts.DISPLAY_NAME) || column.startsWith("sort_key")
                                        ? numbersAndNames[i + 1] : column.endsWith("_id") ? (Object) (i / 2 + 1L) : null;
                            }
                            cursor.addRow(row);
                        }
                        return cursor;
                    }

                    @Override
                    public boolean onCreate() {
                        return true;
                    }

                    @Override
                    public String getType(android.net.Uri uri) {
                        return null;
                    }

                    @Override
                    public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                        return null;
                    }

                    @Override
                    public int delete(android.net.Uri uri, String selection, String[] args) {
                        return 0;
                    }

                    @Override
                    public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                        return 0;
                    }
                });
    }

    // Seen as a user's eye sees it: a text on screen has a width.

    /** The texts shown under root whose views have no width on screen, quoted ("" when every one has room). */
    public static String unreadable(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView && root.isShown() && ((TextView) root).length() > 0 && root.getWidth() == 0) {
            out.append(" '").append(((TextView) root).getText()).append("'");
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.append(unreadable(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    // Sign-in services: the redirect of their web sign-in page, and what their stand-in answers.

    /** The web sign-in page (built with next) goes to the URL: the app's WebView client hears of it as a page start. */
    public static void redirect(FragmentActivity page, String url) {
        android.webkit.WebView web = page.findViewById(me.papa.R.id.webview);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /**
     * Settings → Linked accounts → Weibo's Bind, its web sign-in answered with the code; the Linked accounts screen,
     * once it shows Unbind and the Weibo account's name.
     */
    public static FragmentActivity bindWeibo(FragmentActivity settings, String code) throws Exception {
        settings.findViewById(me.papa.R.id.self_bind).performClick();
        FragmentActivity bind = next(settings);
        View weibo = bind.findViewById(me.papa.R.id.setting_bind_weibo_btn);
        tap(weibo, "Bind");
        idleUntil(() -> shadowOf(bind).peekNextStartedActivity() != null);
        answer(bind, page -> redirect(page, me.papa.login.utils.SinaAccount.SINA_RedirectURI + "?code=" + code));
        String name = me.papa.server.SignInServer.weiboName(field(api(null, "extra/sina/code", "code", code), "uid"));
        TextView shown = bind.findViewById(me.papa.R.id.setting_bind_weibo);
        idleUntil(() -> find(weibo, "Unbind") != null && shown.getText().toString().contains(name));
        return bind;
    }

    /** What the sign-in services' stand-in answers to a GET of the service's host and path with the token. */
    public static String service(String hostAndPath, String token) throws Exception {
        try (InputStream in = new URL("http://" + System.getProperty("papa.thirdparty.host") + "/" + hostAndPath
                + "?access_token=" + token).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
