package me.papa.copublisher.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * Job: co-publish photo templates. Me, Settings, Co-publish opens my templates, which list the
 * two I made under their invite codes. From Featured's banner, Co-publish uploads a template of a
 * photo in a frame's free slot with a voice, in the first frame and in the second (picked in the
 * frame strip), each listed under its code; Enter code voices another user's template with a photo
 * in its free slot as a duet post. A page push opens the hot list of co-publish, the second time
 * from its cache. Each picture on the server shows the colour of each photo in it,
 * and each step's buttons show whole on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CoPublisherTemplateFragmentTest {

    private static final int RED = 0xffd01818;
    private static final int GREEN = 0xff18a018;
    private static final int BLUE = 0xff1830d0;
    private static final int AMBER = 0xffd0a018;

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void myTemplatesAreListedWithTheirCodes() throws Exception {
        String me = user("13800000531", "Vic")[0];
        String[] codes = new String[2];
        for (int i = 0; i < codes.length; i++) {
            String image = field(api(me, "upload/image", "image"), "response");
            codes[i] = field(api(me, "photo/template", "image", image, "publish", "true"), "inviteCode");
        }
        FragmentActivity home = launch();
        signIn(home, "13800000531");
        view(home.findViewById(R.id.actionbar_custom_right_container), R.id.actionbar_compose, View.class).performClick();
        FragmentActivity settings = next(home);
        tap(settings.getWindow().getDecorView(), "Co-publish");
        View mine = next(settings).getWindow().getDecorView();
        for (String code : codes) {
            String title = AppContext.getString(R.string.co_invite_code_format, code);
            idleUntil(() -> find(mine, title) != null);
            assertNotNull(title, find(mine, title));
        }
    }

    // real decoding and pixels (the legacy graphics shadows make a picture of any path and draw no photo),
    // on the phone screen of the start command, 822x1920 px
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h960dp-xhdpi")
    public void templatesInBothFramesAndDuetsOnThemShowEachPhoto() throws Exception {
        user("13900600001", "Vic");
        user("13900600002", "Wes");
        user("13900600003", "Zoe");
        FragmentActivity home = signedIn("13900600001");
        String[] codes = new String[2];
        int[] photos = {RED, GREEN};
        for (int frame = 0; frame < 2; frame++) {
            FragmentActivity co = banner(home, "Co-publish");
            if (frame == 1) {
                ViewGroup strip = (ViewGroup) ((ViewGroup) co.findViewById(R.id.photo_layout)).getChildAt(0);
                idleUntil(() -> strip.getChildCount() == 2);
                press(strip.getChildAt(1));
            }
            voicePhoto(co, photos[frame], 3);
            listen(co::isFinishing);
            String mine = get("photo/template/user");
            codes[frame] = field(mine.substring(mine.indexOf("\"templates\"")), "code");
            String template = get("photo/template?code=" + codes[frame]);
            assertTrue(template, template.contains("\"photoFrame\":{\"id\":\"f" + (frame + 1) + "\"")
                    && template.contains("\"audio\":{\"id\""));
            shows(template, photos[frame]);
            FragmentActivity list = next(co);
            String title = AppContext.getString(R.string.co_invite_code_format, codes[frame]);
            idleUntil(() -> find(list.getWindow().getDecorView(), title) != null);
            assertNotNull(title, find(list.getWindow().getDecorView(), title));
            back(list, home);
        }
        signOut(home);
        duet("13900600002", "Wes", codes[0], BLUE, RED);
        duet("13900600003", "Zoe", codes[1], AMBER, GREEN);
    }

    /**
     * A page push opens the hot list of co-publish (discovery) twice: the second time it starts
     * from what the first left in its cache, and shows its list.
     */
    @Test
    public void discoveryOpensAgainFromItsCache() throws Exception {
        String una = user("13900600011", "Una")[0];
        String image = field(api(una, "upload/image", "image"), "response");
        api(una, "photo/template", "image", image, "publish", "true");
        FragmentActivity home = signedIn("13900600011");
        Context app = RuntimeEnvironment.getApplication();
        File cache = new File(app.getCacheDir(), "co_publish_discovery.json");
        String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("PUSH_APPID");
        for (int i = 0; i < 2; i++) {
            String push = "{\"type\":\"GotoPage\",\"id\":\"d" + i + "\",\"aps\":{\"alert\":\"Hot duets\"},\"param\":{\"apptitle\":\"43\"}}";
            app.sendBroadcast(new Intent("com.igexin.sdk.action." + appId).putExtra("action", 10001)
                    .putExtra("payload", push.getBytes("UTF-8")));
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications();
            shown.get(shown.size() - 1).contentIntent.send();
            FragmentActivity page = next(home);
            // the push's screen opens the list, then, as it closes, home again
            shadowOf(page).getNextStartedActivity();
            FragmentActivity hot = next(page);
            ListView list = list(hot.getWindow().getDecorView());
            idleUntil(() -> cache.exists() && list.getAdapter().getCount() > 0);
            assertTrue("the hot list shows nothing", list.getAdapter().getCount() > 0);
            back(hot, home);
        }
    }

    /**
     * From the launcher, signed in: Featured, Enter code, a photo of the colour and a take of 2 s
     * published as a duet; its picture shows both photos and its voice holds both takes (the
     * inviter's 3 s, fetched as MP3, and this one after it). Signs out after.
     */
    private static void duet(String mobile, String name, String code, int photo, int inviters) throws Exception {
        FragmentActivity home = signedIn(mobile);
        FragmentActivity enter = banner(home, "Enter code");
        ((android.widget.EditText) enter.findViewById(R.id.co_publish_code)).setText(code);
        tap(enter.getWindow().getDecorView(), AppContext.getString(R.string.do_next));
        idleUntil(enter::isFinishing);
        FragmentActivity co = next(enter);
        voicePhoto(co, photo, 2);
        listen(co::isFinishing);
        FragmentActivity commit = next(co);
        view(commit.getWindow().getDecorView(), R.id.title, android.widget.EditText.class).setText("duet " + code);
        publish(home, commit);
        String post = get("post?id=" + runPendingPost());
        assertTrue(post, post.contains("\"title\":\"duet " + code + "\""));
        int length = Integer.parseInt(field(post.substring(post.indexOf("\"audio\"")), "length"));
        assertTrue(post, length >= 5 && length <= 6);
        shows(post, inviters, photo);
        home.findViewById(R.id.home_self).performClick();
        tap(home.getWindow().getDecorView(), name);
        scrollTo(forward(home).getWindow().getDecorView(), "duet " + code);
        signOut(home);
    }

    /** Home, Featured: taps the banner's button and answers the screen it opens. */
    private static FragmentActivity banner(FragmentActivity home, String button) throws Exception {
        home.findViewById(R.id.home_discovery).performClick();
        idleUntil(() -> find(home.getWindow().getDecorView(), button) != null);
        tap(home.getWindow().getDecorView(), button);
        return forward(home);
    }

    /**
     * On the co-publish screen: a gallery photo of the colour into the free slot (marked by the camera), Next, a take
     * of the seconds, Done; the buttons of each step show whole.
     */
    private static void voicePhoto(FragmentActivity co, int colour, double seconds) throws Exception {
        View root = co.getWindow().getDecorView();
        ViewGroup slots = (ViewGroup) root.findViewById(R.id.photo_container);
        idleUntil(() -> slots.getChildAt(slots.getChildCount() - 1) instanceof me.papa.widget.RotationLayout);
        View slot = slots.getChildAt(slots.getChildCount() - 1);
        assertTrue("no free slot", slot instanceof me.papa.widget.RotationLayout);
        View mark = slot.findViewById(R.id.photo);
        assertTrue("the free slot shows no camera mark", mark.isShown() && mark.getWidth() > 0);
        pickPhoto(co, slot, colour);
        whole(root, R.id.co_publish_capture_photo, R.id.co_publish_do_next);
        tap(root, AppContext.getString(R.string.do_next));
        whole(root, R.id.co_publish_record);
        take(root.findViewById(R.id.co_publish_record), seconds);
        idleUntil(() -> find(root, AppContext.getString(R.string.done)) != null);
        whole(root, R.id.co_publish_record, R.id.co_publish_do_next);
        tap(root, AppContext.getString(R.string.done));
    }

    /** The buttons to tap show, and each button shown lies whole within the screen, with a width. */
    private static void whole(View root, int... toTap) {
        for (int id : toTap) {
            assertTrue(root.getResources().getResourceEntryName(id) + " not shown", root.findViewById(id).isShown());
        }
        android.util.DisplayMetrics screen = root.getResources().getDisplayMetrics();
        for (int id : new int[]{R.id.co_publish_do_previous, R.id.co_publish_capture_photo, R.id.co_publish_record,
                R.id.co_publish_do_next, R.id.do_next_text}) {
            View button = root.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            String where = root.getResources().getResourceEntryName(id) + " at x " + at[0] + "-" + (at[0] + button.getWidth())
                    + ", y " + at[1] + "-" + (at[1] + button.getHeight()) + " on " + screen.widthPixels + "x" + screen.heightPixels;
            assertTrue(where, !button.isShown() || button.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + button.getWidth() <= screen.widthPixels && at[1] + button.getHeight() <= screen.heightPixels);
        }
    }

    /**
     * The picture of the JSON's "image", fetched and decoded as the app reads it (the app uploads WebP), shows
     * each colour on 5% of it at least (near it: the encoding is lossy).
     */
    private static void shows(String json, int... colours) throws Exception {
        String url = field(json.substring(json.indexOf("\"image\":{")), "url");
        byte[] bytes = new URL(url).openStream().readAllBytes();
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(url + " does not decode", picture);
        // the frame's canvas, on which the stickers' 640 px coordinates place the slots
        assertTrue(url + " is " + picture.getWidth() + "x" + picture.getHeight(),
                picture.getWidth() == 640 && picture.getHeight() == 640);
        for (int colour : colours) {
            int near = 0;
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int far = 0;
                    for (int shift = 0; shift < 24; shift += 8) {
                        far = Math.max(far, Math.abs((picture.getPixel(x, y) >> shift & 0xff) - (colour >> shift & 0xff)));
                    }
                    near += far <= 40 ? 1 : 0;
                }
            }
            double share = near / (double) (picture.getWidth() * picture.getHeight());
            assertTrue(String.format("%s (%dx%d, #%06x at its centre) is near #%06x on %.3f of it", url, picture.getWidth(),
                    picture.getHeight(), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2) & 0xffffff,
                    colour & 0xffffff, share), share >= 0.05);
        }
    }

    /** Me, Settings, Sign out. */
    private static void signOut(FragmentActivity home) throws Exception {
        FragmentActivity settings = openSettings(home);
        tap(settings.getWindow().getDecorView(), "Sign out");
        idleUntil(settings::isFinishing);
    }
}
