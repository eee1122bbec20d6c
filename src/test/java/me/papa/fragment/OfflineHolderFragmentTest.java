package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.database.MySqlLiteDataBase;
import me.papa.JobRig;
import me.papa.enumeration.OfflineState;
import me.papa.home.activity.HomeActivity;
import me.papa.model.AudioOfflineInfo;

/**
 * Job 17: "download" in a post's more dialog fetches its voice for offline listening; the
 * downloads screen (SelfFragment download_layout) lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class OfflineHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void downloadedPostIsListedOffline() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000621", "Ola");
        logIn(home, "13800000621");
        String postId = publishPost(home, "night train");

        View detail = openDetail(home, postId, "night train").getWindow().getDecorView();
        detail.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.download);
        // not on Wi-Fi: the app asks before downloading over the mobile network
        clickInDialog(R.id.button1);
        idleUntil(() -> {
            AudioOfflineInfo info = MySqlLiteDataBase.getInstance().queryByPostId(postId);
            return info != null && info.getState() == OfflineState.DONE.getValue();
        });
        assertEquals(OfflineState.DONE.getValue(), MySqlLiteDataBase.getInstance().queryByPostId(postId).getState());

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity selfTab = Robolectric.buildActivity(HomeActivity.class, self).setup().get();
        selfTab.findViewById(R.id.download_layout).performClick();
        View offline = next(selfTab).getWindow().getDecorView();
        idleUntil(() -> find(offline, "night train") != null);
        assertNotNull(find(offline, "night train"));
    }
}
