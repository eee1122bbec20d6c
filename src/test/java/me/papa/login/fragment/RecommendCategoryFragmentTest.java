/*
 * Seeds a user, signs that user in from home and opens the recommended-categories fragment with no
 * arguments. The test passes once text reading "Music" appears anywhere in that screen's view
 * tree, which comes from the server's recommended categories.
 */
package me.papa.login.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;

/**
 * Signed in, the user opens the choice of categories to follow: the server's recommended
 * categories show on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class RecommendCategoryFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void recommendedCategoriesShow() throws Exception {
        user("13800005001", "Ivy");
        FragmentActivity home = launch();
        signIn(home, "13800005001");
        // Null arguments: the fragment is opened standalone, without any sign-up source.
        FragmentActivity categories = open(home, new RecommendCategoryFragment(), null);
        // The categories arrive from the server after the screen opens, so the test waits for the
        // label before asserting on it.
        idleUntil(() -> find(categories.getWindow().getDecorView(), "Music") != null);
        assertNotNull(screenNote(), find(categories.getWindow().getDecorView(), "Music"));
    }
}
