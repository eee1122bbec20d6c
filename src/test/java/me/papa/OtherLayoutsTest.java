/*
 * Inflates every layout in R.layout whose name does not start with fragment_, each into its own
 * attached FrameLayout, and collects every failure instead of stopping at the first. Layouts named
 * in spotChecks then have chosen views compared by exact class name, so a subclass or a plain
 * framework view in place of the expected class is reported. The test fails unless at least 200
 * layouts were seen and the failure list is empty.
 */
package me.papa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inflates every layout that is not a fragment_* one (rows, headers, action bars, dialogs,
 * widgets, activities) and checks a few views that the code casts to its own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherLayoutsTest {

    /**
     * Each array holds pairs: a view id, then the fully qualified class name expected at that id.
     * Class names are compared as strings with getName, so only the exact class passes.
     */
    private static Map<String, Object[]> spotChecks() {
        Map<String, Object[]> checks = new HashMap<>();
        checks.put("activity_base", new Object[] {R.id.player_photo, "me.papa.widget.image.PaImageView",
                R.id.actionbar_transparent_back, "android.widget.ImageButton",
                R.id.layout_container_main, "android.widget.FrameLayout"});
        checks.put("main_frame", new Object[] {R.id.scroll_layout, "me.papa.widget.sidebar.ScrollableLayout"});
        checks.put("detail_header", new Object[] {R.id.detail_pager, "android.support.v4.view.ViewPager",
                R.id.top_post_play_button, "me.papa.widget.AudioPlayerButton"});
        checks.put("row_post_item", new Object[] {R.id.post_audio_play_button, "me.papa.widget.player.AudioPlayButton",
                R.id.feed_photo, "me.papa.widget.image.ClickableImageView"});
        checks.put("layout_papa_dialog", new Object[] {R.id.list, "android.widget.ListView",
                R.id.button1, "android.widget.Button"});
        checks.put("layout_remote_view_play_notification_big", new Object[] {R.id.play_notification_play_pause,
                "android.widget.ImageButton"});
        // Id 0 means the first child of the parent, which is the inflated layout's root view
        // itself.
        checks.put("more_footer_button", new Object[] {0, "android.widget.RelativeLayout"});
        return checks;
    }

    @Test
    public void everyOtherLayoutInflatesWithTheViewsItsCodeCasts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PapaApplication.onCreate does this in the app; widgets such as FavorLayout read it.
        AppContext.setContext(activity.getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(activity);
        Map<String, Object[]> checks = spotChecks();
        List<String> failures = new ArrayList<>();
        int count = 0;
        // R.layout's public fields are static int ids, which is why getInt takes null as the
        // instance.
        for (Field field : R.layout.class.getFields()) {
            if (field.getName().startsWith("fragment_")) {
                continue;
            }
            // The count includes layouts that go on to fail, since it only guards that reflection
            // found enough of them.
            count++;
            // Attached to a parent, so <merge> roots inflate as they do in their views.
            FrameLayout parent = new FrameLayout(activity);
            try {
                inflater.inflate(field.getInt(null), parent, true);
            } catch (RuntimeException | LinkageError e) {
                // Inflation errors tend to arrive wrapped, so the loop walks to the innermost
                // cause to report the error that started it.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + cause);
                // A layout that failed to inflate skips its spot checks, which would only add
                // follow-on failures.
                continue;
            }
            Object[] check = checks.get(field.getName());
            // The step of 2 walks the pairs, and check null skips layouts with no spot checks; the
            // report's i / 2 numbers pairs from zero, e.g. i = 2 is view 1.
            for (int i = 0; check != null && i < check.length; i += 2) {
                int id = (Integer) check[i];
                View view = id == 0 ? parent.getChildAt(0) : parent.findViewById(id);
                String found = view == null ? "nothing" : view.getClass().getName();
                if (!check[i + 1].equals(found)) {
                    failures.add(field.getName() + ": view " + i / 2 + " is " + found + ", not " + check[i + 1]);
                }
            }
        }
        // Without this floor, a layout class with few fields would pass with nothing checked.
        assertTrue("only " + count + " layouts", count >= 200);
        assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
