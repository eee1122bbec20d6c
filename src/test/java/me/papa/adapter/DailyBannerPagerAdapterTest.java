/*
 * Gives a ViewPager an id and an adapter built over an empty list, then measures it and lays it
 * out so the pager populates, and expects no child views.
 */
package me.papa.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;

/**
 * A pager of daily banners that the server sent none of shows no page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class DailyBannerPagerAdapterTest {

    @Test
    public void noBannersShowNoPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(android.R.id.list);
        activity.setContentView(pager);
        pager.setAdapter(new DailyBannerPagerAdapter(activity.getSupportFragmentManager(), new ArrayList()));
        // The layout pass at 480 by 200 is what makes the pager add page views, so a nonzero page
        // count would show up as children.
        pager.measure(0, 0);
        pager.layout(0, 0, 480, 200);
        assertEquals(0, pager.getChildCount());
    }
}
