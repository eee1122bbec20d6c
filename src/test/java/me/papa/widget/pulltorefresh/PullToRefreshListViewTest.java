/*
 * Drives a PullToRefreshListView inflated from the app's list layout with raw touch events and
 * checks the pull-to-refresh state machine. Listeners record every state change and count refresh
 * calls; the drag goes down, moves three times and is released, after which the view must be
 * refreshing and have called the refresh listener once. onRefreshComplete then resets it, and once
 * the main looper has run for a second the view must be scrolled back to 0.
 */
package me.papa.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.papa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    @Test
    public void pullPastTheHeaderAndReleaseRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_normal_list, null);
        activity.setContentView(root);
        PullToRefreshListView list = (PullToRefreshListView) root.findViewById(R.id.list);
        // Runs pending layout so the header has its measured height before getHeaderHeight is
        // read.
        ShadowLooper.idleMainLooper();

        final List<PullToRefreshBase.State> events = new ArrayList<>();
        // A one-element array serves as a counter the anonymous listener can change, since
        // captured locals must be effectively final.
        final int[] refreshes = new int[1];
        list.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state) {
                events.add(state);
            }
        });
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshes[0]++;
            }
        });

        int header = list.getHeaderHeight();
        touch(list, MotionEvent.ACTION_DOWN, 10);
        // The drag grows in three steps; the expected event list shows each state reported once,
        // however many moves fall within it.
        touch(list, MotionEvent.ACTION_MOVE, 10 + header / 2 + 40);
        touch(list, MotionEvent.ACTION_MOVE, 10 + header);
        touch(list, MotionEvent.ACTION_MOVE, 10 + 3 * header + 40);
        touch(list, MotionEvent.ACTION_UP, 10 + 3 * header + 40);

        assertEquals(1, refreshes[0]);
        assertEquals(PullToRefreshBase.State.REFRESHING, list.getState());
        // Ends the refresh; the listener then receives RESET, the fourth and last recorded state.
        list.onRefreshComplete();
        assertEquals(Arrays.asList(PullToRefreshBase.State.PULL_TO_REFRESH, PullToRefreshBase.State.RELEASE_TO_REFRESH,
                PullToRefreshBase.State.REFRESHING, PullToRefreshBase.State.RESET), events);
        // Lets the scroll-back run for one second of looper time, after which the header is hidden
        // again at scroll 0.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, list.getScrollY());
    }

    /**
     * Sends one touch at a fixed x of 20 with down and event time equal, and recycles it to the
     * MotionEvent pool once dispatched.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
