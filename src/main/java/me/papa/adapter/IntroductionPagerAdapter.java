/*
 * Pages through three introduction screens that are inflated once in the constructor and kept for
 * the adapter's lifetime. instantiateItem adds the stored view to the pager and returns that same
 * view as the page key. isViewFromObject matches by identity, and destroyItem removes the stored
 * view again, so a page that is attached later is the same view instance.
 */
package me.papa.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;

public class IntroductionPagerAdapter extends PagerAdapter {
    private List<View> pages;

    public IntroductionPagerAdapter(Context context) {
        pages = new ArrayList<View>(3);
        
        // Inflated with no parent, so each view stays detached until the pager adds it.
        View screen1 = LayoutInflater.from(context).inflate(R.layout.layout_screen_1, null);

        View screen2 = LayoutInflater.from(context).inflate(R.layout.layout_screen_2, null);

        View screen3 = LayoutInflater.from(context).inflate(R.layout.layout_screen_3, null);

        this.pages.add(screen1);
        this.pages.add(screen2);
        this.pages.add(screen3);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        // Always 3 after construction; the null guard returns 0 otherwise.
        return (pages != null) ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The view itself is the key that isViewFromObject compares against.
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is saved, and restoreState likewise does nothing.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

}
