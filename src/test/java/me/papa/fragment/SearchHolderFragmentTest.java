package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;

/**
 * Search from the channel tab's search bar; the keyword finds the user whose name holds
 * it (users tab) and the channel whose name holds it (channels tab).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SearchHolderFragmentTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void keywordFindsUserAndChannel() throws Exception {
        post(user("13800000241", "Zorabell")[0], "Zorabell sings", "Zorabelltunes");
        FragmentActivity home = launch();
        tap(home.getWindow().getDecorView(), home.getString(R.string.channel));
        idleUntil(() -> home.findViewById(R.id.search_layout) != null);
        home.findViewById(R.id.search_layout).performClick();
        FragmentActivity search = next(home);

        // the screen lays out while its search bar slides in: the result pages are there before one types
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        idleUntil(() -> pager.getChildCount() == 2);
        EditText input = (EditText) search.findViewById(R.id.search);
        input.setText("zorabel");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View root = search.getWindow().getDecorView();
        idleUntil(() -> find(root, "Zorabell") != null && find(root, "Zorabelltunes") != null);
        assertNotNull("user result", find(root, "Zorabell"));
        assertNotNull("channel result", find(root, "Zorabelltunes"));
        assertNotNull("user count on the tab", find(root, "1" + search.getString(R.string.user)));
    }
}
