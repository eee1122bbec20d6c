package me.papa.album.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;

/**
 * Job 26: the album icon of a post's detail screen opens the sidebar, which creates an album
 * holding the post; my albums (SelfFragment album_layout) list it and its detail shows the post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class AlbumDetailFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void albumCreatedWithAPostShowsIt() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String userId = signUp(home, "13800000631", "Pia");
        logIn(home, "13800000631");
        String postId = publishPost(home, "sea wind");

        View detail = openDetail(home, postId, "sea wind").getWindow().getDecorView();
        view(detail, R.id.album_icon, View.class).performClick();
        idleUntil(() -> view(detail, R.id.create_album_layout, View.class) != null
                && view(detail, R.id.create_album_layout, View.class).isShown());
        view(detail, R.id.create_album_layout, View.class).performClick();
        ((EditText) dialog().findViewById(R.id.content)).setText("Blue songs");
        clickInDialog(R.id.done);
        idleUntil(() -> get("timeline/profile/album?user=" + userId).contains("Blue songs"));
        assertTrue(screenNote(), get("timeline/profile/album?user=" + userId).contains("Blue songs"));

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity selfTab = Robolectric.buildActivity(HomeActivity.class, self).setup().get();
        selfTab.findViewById(R.id.album_layout).performClick();
        FragmentActivity mine = next(selfTab);
        // the window also holds the sidebar, which lists my albums too
        View albums = fragmentView(mine, me.papa.fragment.SelfAlbumHolderFragment.class);
        idleUntil(() -> find(albums, "Blue songs") != null);
        tap(albums, "Blue songs");
        View album = fragmentView(next(mine), AlbumDetailFragment.class);
        idleUntil(() -> find(album, "sea wind") != null);
        assertNotNull(find(album, "sea wind"));
    }
}
