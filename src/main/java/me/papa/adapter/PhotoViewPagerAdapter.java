package me.papa.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.utils.CollectionUtils;
import me.papa.widget.image.PaImageView;

/**
 * Pages of a post's pictures on its detail screen. Each page loads the large picture and shows a
 * smaller one already cached meanwhile. A double tap on a page goes to the double click listener.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

    /**
     * Gives the pager's vertical offset on screen.
     */
    public interface ScrollYListener {
        int getScrollY();
    }

    public interface OnDetailImageDoubleClickListener {
        void onDoubleClick();
    }

    private Context context;

    private List<View> views = new ArrayList<View>();

    private List<String> largeImages;

    private List<String> midImages;

    private List<String> smallImages;

    private List<String> miniImages;

    /**
     * True when the pages are the posts a user liked rather than the pictures of one post.
     */
    private boolean likes;

    private ScrollYListener scrollYListener;

    private OnDetailImageDoubleClickListener onDetailImageDoubleClickListener;

    public PhotoViewPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * views holds one page view per large picture; the other lists give the smaller sizes of the
     * same pictures, in the same order.
     */
    public void setImages(List views, List largeImages, List midImages, List smallImages, List miniImages,
            boolean likes) {
        this.views = views == null ? new ArrayList<View>() : views;
        this.largeImages = largeImages;
        this.midImages = midImages;
        this.smallImages = smallImages;
        this.miniImages = miniImages;
        this.likes = likes;
    }

    public void setScrollYListener(ScrollYListener scrollYListener) {
        this.scrollYListener = scrollYListener;
    }

    public void setOnDetailImageDoubleClickListener(OnDetailImageDoubleClickListener listener) {
        this.onDetailImageDoubleClickListener = listener;
    }

    private static String get(List<String> list, int position) {
        return !CollectionUtils.isEmpty(list) && position < list.size() ? list.get(position) : null;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        if (view.getParent() == null) {
            container.addView(view);
        }
        if (view instanceof PaImageView) {
            ((PaImageView) view).setUrl(get(largeImages, position), new String[] { get(midImages, position),
                    get(smallImages, position), get(miniImages, position) });
        }
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onDetailImageDoubleClickListener != null) {
                    onDetailImageDoubleClickListener.onDoubleClick();
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
