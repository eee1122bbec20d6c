package me.papa.fragment;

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
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.home.fragment.HomeMusicFragmentTest;
import me.papa.player.ListenRig;

/**
 * Job 24: search from the channel tab's search bar; the keyword finds the user whose name holds
 * it (users tab) and the channel whose name holds it (channels tab).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SearchHolderFragmentTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    @Test
    public void keywordFindsUserAndChannel() throws Exception {
        String[] zora = ListenRig.user("13800000241", "Zorabell");
        ListenRig.post(zora[0], "Zorabell sings", "Zorabelltunes");
        HomeActivity home = HomeMusicFragmentTest.home("13800000242");
        View page = HomeMusicFragmentTest.channelPage(home);
        ListenRig.idleUntil(() -> page.findViewById(R.id.search_layout) != null);
        page.findViewById(R.id.search_layout).performClick();
        FragmentActivity search = ListenRig.started(home);

        // the screen lays out while its search bar slides in: the result pages are there before one types
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        JobRig.idleUntil(() -> pager.getChildCount() == 2);
        EditText input = (EditText) search.findViewById(R.id.search);
        input.setText("zorabel");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View root = search.getWindow().getDecorView();
        JobRig.idleUntil(() -> JobRig.find(root, "Zorabell") != null && JobRig.find(root, "Zorabelltunes") != null);
        assertNotNull("user result", JobRig.find(root, "Zorabell"));
        assertNotNull("channel result", JobRig.find(root, "Zorabelltunes"));
        assertNotNull("user count on the tab", JobRig.find(root, "1" + search.getString(R.string.user)));
    }
}
