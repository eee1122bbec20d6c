/*
 * Robolectric test that inflates each layout whose name starts with fragment_ and, for a few of
 * them, checks that given ids resolve to views of given class names. Failures are collected rather
 * than thrown, so one run reports every broken layout. The final count check stops the test from
 * passing if the reflection over R.layout finds too few layouts.
 */
package me.papa;

import static org.junit.Assert.assertEquals;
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
 * Inflates every fragment_* layout and checks a few views that the fragments cast to their own
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentLayoutsTest {

    /**
     * Each array holds pairs of an id followed by the fully qualified class name expected at that
     * id. Layouts without an entry are only inflated.
     */
    private static Map<String, Object[]> spotChecks() {
        Map<String, Object[]> checks = new HashMap<>();
        checks.put("fragment_normal_list", new Object[] {R.id.list, "me.papa.widget.pulltorefresh.PullToRefreshListView",
                R.id.no_result, "android.widget.TextView"});
        checks.put("fragment_discovery_holder_pager", new Object[] {R.id.pager, "android.support.v4.view.ViewPager",
                R.id.indicator, "me.papa.widget.PagerSlidingTabStrip"});
        checks.put("fragment_detail", new Object[] {R.id.comment_publish_record, "me.papa.widget.AudioRecordButton",
                R.id.guide_change_post, "android.view.ViewStub"});
        checks.put("fragment_publisher_record", new Object[] {R.id.publisher_photo,
                "jp.co.cyberagent.android.gpuimage.GPUImageView", R.id.gallery_image_filter_list,
                "me.papa.widget.ImageFilterListLayout"});
        checks.put("fragment_bind", new Object[] {R.id.setting_bind_qq_btn, "me.papa.widget.ActionButton"});
        checks.put("fragment_offline", new Object[] {R.id.listview, "me.papa.widget.pulltorefresh.PullToRefreshListView"});
        return checks;
    }

    @Test
    public void everyFragmentLayoutInflatesWithTheViewsItsCodeCasts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        Map<String, Object[]> checks = spotChecks();
        List<String> failures = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!field.getName().startsWith("fragment_")) {
                continue;
            }
            count++;
            View root;
            try {
                // Passing a parent with attachToRoot false lets the root's layout_ attributes
                // resolve without adding the root to that throwaway FrameLayout.
                root = inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                // Inflation errors may wrap the real cause; the innermost throwable is reported
                // because it is the one that names what failed.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + cause);
                continue;
            }
            Object[] check = checks.get(field.getName());
            for (int i = 0; check != null && i < check.length; i += 2) {
                View view = root.findViewById((Integer) check[i]);
                String found = view == null ? "nothing" : view.getClass().getName();
                if (!check[i + 1].equals(found)) {
                    // The reported id is the pair's index, so a mismatch in the second pair of
                    // fragment_normal_list reads as id 1. A missing view is reported as "nothing".
                    failures.add(field.getName() + ": id " + i / 2 + " is " + found + ", not " + check[i + 1]);
                }
            }
        }
        // Fewer than 100 fragment layouts fails the test, so a scan that finds nothing cannot pass
        // with an empty failure list.
        assertTrue(count >= 100);
        assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
