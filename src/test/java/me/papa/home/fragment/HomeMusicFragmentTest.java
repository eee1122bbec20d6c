package me.papa.home.fragment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.model.DiscoveryInfo;
import me.papa.model.RowInfo;
import me.papa.widget.pulltorefresh.PullToRefreshListView;
import me.papa.player.ListenRig;

/** Job 19: the discovery tab of the home screen lists the channels' posts the server holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HomeMusicFragmentTest {

    @BeforeClass
    public static void start() {
        ListenRig.startServer();
    }

    @AfterClass
    public static void stop() {
        ListenRig.stopServer();
    }

    /** A signed-in user on the home screen, with a post by another in the channel Music. */
    public static HomeActivity home(String mobile) throws Exception {
        String[] bob = ListenRig.user(mobile + "1", "Bob");
        ListenRig.post(bob[0], "Rain tune", "Music");
        ListenRig.user(mobile, "Ann");
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListenRig.logIn(a, mobile);
        Intent intent = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_discovery);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** The page of the channel tab, once tapped. */
    public static View channelPage(HomeActivity home) throws Exception {
        return ListenRig.page(home, home.getString(R.string.channel), HomeChannelFragment.class);
    }

    /** The titles of the discovery items in the rows of the list. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof RowInfo) {
                for (Object item : ((RowInfo<?>) list.getAdapter().getItem(i)).getList()) {
                    if (item instanceof DiscoveryInfo) {
                        titles.add(((DiscoveryInfo) item).getTitle());
                    }
                }
            }
        }
        return titles;
    }

    @Test
    public void discoveryTabShowsChannelPosts() throws Exception {
        HomeActivity home = home("13800000301");
        ListView list = ((PullToRefreshListView) ListenRig.page(home, home.getString(R.string.slim), HomeDiscoveryFragment.class)
                .findViewById(R.id.list)).getRefreshableView();
        ListenRig.idleUntil(() -> titles(list).contains("Rain tune"));
        assertTrue(titles(list).contains("Rain tune"));
    }
}
