/*
 * Signs in as a second user and likes two posts by one author from their detail pages, checking
 * each like both on the server, through the favor list, and on screen. After each like it opens
 * that post's liker list, then walks back to home, so every round starts from the same list. Last,
 * it opens Me, whose likes entry carries the count 2, and checks that the likes page has one row
 * whose description counts both posts.
 */
package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.FavorPostFragment;

/**
 * Job: like two posts on their detail pages; each post's liker list shows me, and Me → My likes
 * shows my likes once, in one row with both posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FeedDetailLikeTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void likedPostsShowInTheirLikerListsAndOnceInMyLikes() throws Exception {
        String author = user("13800000301", "Wes")[0];
        // post returns the new post's id, which the favor list request below needs.
        String[] posts = {post(author, "cello at dusk", "Music"), post(author, "old radio", "Stories")};
        user("13800000302", "Fay");
        FragmentActivity home = launch();
        signIn(home, "13800000302");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.feed));
        for (int i = 0; i < 2; i++) {
            String title = i == 0 ? "cello at dusk" : "old radio";
            scrollTo(home.getWindow().getDecorView(), title);
            tap(home.getWindow().getDecorView(), title);
            FragmentActivity detail = next(home);
            View root = detail.getWindow().getDecorView();
            idleUntil(() -> find(root, "Wes") != null);
            view(root, R.id.favor_layout, View.class).performClick();
            String postId = posts[i];
            // Waits both for the server to list the liker and for the page to show the liked label
            // formatted with count 1, so the liker list opened next has something to load.
            idleUntil(() -> get("favor/list?post=" + postId).contains("\"Fay\"")
                    && find(root, AppContext.getString(R.string.self_favor, 1)) != null);
            view(root, R.id.favor_list_layout, View.class).performClick();
            FragmentActivity likers = next(detail);
            idleUntil(() -> find(likers.getWindow().getDecorView(), "Fay") != null);
            assertNotNull(find(likers.getWindow().getDecorView(), "Fay"));
            // Backs out in order, from the likers to the detail, then from the detail to home.
            back(likers, detail);
            back(detail, home);
        }

        tap(home.getWindow().getDecorView(), "Me");
        // The Me entry is found by its text, which only matches once the count reaches 2.
        String myLikes = AppContext.getString(R.string.self_favor, 2);
        idleUntil(() -> find(home.getWindow().getDecorView(), myLikes) != null);
        tap(home.getWindow().getDecorView(), myLikes);
        FragmentActivity mine = next(home);
        View list = fragmentView(mine, FavorPostFragment.class);
        String both = AppContext.getString(R.string.like_description, 2);
        idleUntil(() -> find(list, both) != null);
        assertNotNull(find(list, both));
        ListView rows = view(list, android.R.id.list, ListView.class);
        // Counts data rows only: an adapter with 3 items, one header and one footer gives 1.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }
}
