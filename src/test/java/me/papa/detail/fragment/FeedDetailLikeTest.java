package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.fragment.FavorPostFragment;
import me.papa.fragment.FavorlistFragment;
import me.papa.home.activity.HomeActivity;

/**
 * Job: like a post on its detail screen; the post's liker list shows me, and my liked posts list
 * (SelfFragment favor_layout) shows my like of it.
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
    public void likedPostShowsInTheLikerListAndInMyLikes() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000411", "Evan");
        signUp(home, "13800000412", "Fay");
        logIn(home, "13800000411");
        String postId = publishPost(home, "morning birds");
        logIn(home, "13800000412");
        FragmentActivity detail = openDetail(home, postId, "morning birds");
        View root = detail.getWindow().getDecorView();

        root.findViewById(R.id.favor_layout).performClick();
        idleUntil(() -> get("favor/list?post=" + postId).contains("\"Fay\""));
        assertTrue(get("favor/list?post=" + postId).contains("\"Fay\""));

        Bundle args = new Bundle();
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postId);
        args.putInt("me.papa.fragment.ARGUMENT_EXTRA_LIKE_COUNT", 1);
        FragmentActivity likers = open(detail, new FavorlistFragment(), args);
        idleUntil(() -> find(likers.getWindow().getDecorView(), "Fay") != null);
        assertNotNull(find(likers.getWindow().getDecorView(), "Fay"));

        FragmentActivity mine = open(home, new FavorPostFragment(), null);
        // a row tells who liked how many posts
        String likedOne = AppContext.getString(R.string.like_description, 1);
        idleUntil(() -> find(mine.getWindow().getDecorView(), likedOne) != null);
        assertNotNull(find(mine.getWindow().getDecorView(), "Fay"));
    }
}
