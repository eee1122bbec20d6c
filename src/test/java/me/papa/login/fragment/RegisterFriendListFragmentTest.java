package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.service.UpdateDataService;

/**
 * Evan signs in, and the app uploads his phone book; Dora and Finn, in it, join, and Gus, not in it.
 * At his next sign-in "Friends on Papa" lists Dora and Finn, followed as the screen opens.
 * Tapping Dora's row unfollows her by mistake; tapping her follow button follows her again, on
 * screen and on the server. Done leads home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RegisterFriendListFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** The follow button of the row showing the name. */
    private static View button(View root, String name) {
        return ((ViewGroup) find(root, name).getParent().getParent()).findViewById(R.id.follow_button);
    }

    /** The icon resource that the row's follow button shows. */
    private static int icon(View root, String name) {
        ImageView image = (ImageView) ((ViewGroup) button(root, name)).getChildAt(1);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The contrast of the text, which has a width on screen, against the colour behind it. */
    private static double contrast(TextView text, int behind) {
        assertTrue(text.getText() + " has no width", text.getWidth() > 0);
        return ColorUtils.calculateContrast(text.getCurrentTextColor(), behind);
    }

    private static boolean following(String id) throws Exception {
        return hasId(get("relation/following"), id);
    }

    @Test
    public void friendsOnPapaAreFollowedAndTheRowsToggleIt() throws Exception {
        phoneBook("138 0000 0901", "Dora", "+86 138 0000 0903", "Finn");
        user("13800000902", "Evan");
        FragmentActivity home = launch();
        assertNull(signIn(home, "13800000902"));
        // the home screen uploads the phone book 5 s after its start; then two of its people join
        runService(UpdateDataService.class, () -> Preferences.getInstance().getUpdateDataLastTime() > 0);
        String dora = user("13800000901", "Dora")[1];
        String finn = user("13800000903", "Finn")[1];
        user("13800000904", "Gus");
        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity settings = forward(home);
        tap(settings.getWindow().getDecorView(), "Sign out");
        closed(settings, home);

        FragmentActivity friends = signIn(home, "13800000902");
        View root = friends.getWindow().getDecorView();
        idleUntil(() -> find(root, "Finn") != null && following(finn));
        assertTrue(following(dora) && following(finn));
        assertNull(find(root, "Gus"));
        assertEquals(R.drawable.followed_icon, icon(root, "Dora"));
        // the word reads on the button's icon, drawn half faded on the white row
        ImageView followed = (ImageView) ((ViewGroup) button(root, "Dora")).getChildAt(1);
        int faded = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(((GradientDrawable) followed.getDrawable())
                .getColor().getDefaultColor(), Math.round(255 * followed.getAlpha())), Color.WHITE);
        assertTrue(contrast(find(button(root, "Dora"), "Following"), faded) >= 3);

        tap(root, "Dora");
        idleUntil(() -> !following(dora) && icon(root, "Dora") == R.drawable.follow_icon);
        assertFalse(following(dora));
        assertEquals(R.drawable.follow_icon, icon(root, "Dora"));

        press(button(root, "Dora"));
        idleUntil(() -> following(dora) && icon(root, "Dora") == R.drawable.followed_icon);
        assertTrue(following(dora) && following(finn));
        assertEquals(R.drawable.followed_icon, icon(root, "Dora"));

        int bar = ((ColorDrawable) friends.findViewById(R.id.actionbar).getBackground()).getColor();
        assertTrue(contrast(find(root, friends.getString(R.string.done)), bar) >= 3);
        tap(root, friends.getString(R.string.done));
        assertEquals(HomeActivity.class, next(friends).getClass());
    }
}
