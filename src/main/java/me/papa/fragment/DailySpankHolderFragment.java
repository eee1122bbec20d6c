/*
 * Shows a tag's square cover image with a publish button above a two-page pager: page 0 is the new
 * feed and page 1 the hot feed, each a DailySpankFragment. onCreate reads the tag and image URL
 * and derives the scroll offsets from the screen width. onCreateView sizes the cover, wires the
 * tab indicator to the pager and installs the adapter. currentPage follows the selected page, so a
 * re-created view reopens the same page. pageAdapter is kept across view re-creation.
 */
package me.papa.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.utils.ViewUtils;
import me.papa.widget.HolderViewPager;
import me.papa.widget.image.PaImageView;
import me.papa.widget.ViewPagerIndicator;

public class DailySpankHolderFragment extends BaseFragment {

    private FrameLayout coverLayout;
    private FrameLayout contentLayout;
    private int screenWidth;
    private int scrollOffset;
    private int topOffset;
    private HolderViewPager viewPager;
    private DailySpankPageAdapter pageAdapter;
    private ViewPagerIndicator indicator;
    private String bigImageUrl;
    String tag;
    TextView firstTabText;
    TextView secondTabText;
    int currentPage;

    public class DailySpankPageAdapter extends HolderPagerAdapter {

        public DailySpankPageAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // Position 0 maps to view type 0 (new) and every other position to 1 (hot), both for
            // this fragment's tag.
            if(position == 0) {
                return DailySpankFragment.newInstance(0, tag);
            }
            else {
                return DailySpankFragment.newInstance(1, tag);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {
            @Override
            public boolean isHomeEnabled() {
                return false;
            }

            @Override
            public String getTitle() {
                return tag;
            }
        };
    }

    @Override
    protected final boolean needPublisher() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("tag")) {
                tag = args.getString("tag");
            }
            if (args.containsKey("big_image_url")) {
                bigImageUrl = args.getString("big_image_url");
            }
        }
        screenWidth = PapaApplication.getScreenWidth();
        // scrollOffset is a fifth of the width and topOffset sits 25 dp above its negative, so on
        // a 1080 px screen at density 3 they are 216 and -216 - 75 = -291.
        scrollOffset = (int) (screenWidth * 0.2);
        topOffset = (int) (-scrollOffset - ViewUtils.dpToPx(AppContext.getContext(), 25));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_daily_spank_holder, null);
        coverLayout = (FrameLayout) rootView.findViewById(R.id.daily_spank_cover);
        PaImageView spankImage = (PaImageView) rootView.findViewById(R.id.daily_spank_image);
        LinearLayout publishLayout = (LinearLayout) rootView.findViewById(R.id.daily_spank_publisher);
        ViewGroup.LayoutParams layoutParams = coverLayout.getLayoutParams();
        // The cover is square, one screen width on each side.
        layoutParams.height = screenWidth;
        layoutParams.width = screenWidth;
        coverLayout.setLayoutParams(layoutParams);
        if (!TextUtils.isEmpty(bigImageUrl)) {
            spankImage.setUrl(bigImageUrl);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The publish button is centred horizontally at 0.4 of the width from the cover's top, for
        // example 432 px on a 1080 px screen.
        params.topMargin = (int) (0.4f * screenWidth);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        publishLayout.setLayoutParams(params);
        publishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this fragment's tag as the only tag to the publisher helper, then opens
                // its menu.
                ArrayList<String> tags = new ArrayList<>();
                tags.add(tag);
                getPublisherHelper().setTags(new HashSet<String>(tags));
                getPublisherHelper().showMenu(DailySpankHolderFragment.this);
            }
        });
        // Scroll the square cover so that its top part is hidden
        coverLayout.scrollTo(0, scrollOffset);

        contentLayout = (FrameLayout) rootView.findViewById(R.id.content);
        // The top padding is half the screen width (540 px on a 1080 px screen), so the pager
        // content starts that far down inside the content frame.
        contentLayout.setPadding(0, (int) (0.5f * screenWidth), 0, 0);

        viewPager = (HolderViewPager) rootView.findViewById(R.id.view_pager);
        indicator = (ViewPagerIndicator) rootView.findViewById(R.id.indicator);
        View cell1 = inflater.inflate(R.layout.cell_tab_new, null);
        View cell2 = inflater.inflate(R.layout.cell_tab_hot, null);
        firstTabText = (TextView) cell1.findViewById(R.id.tab_new_text);
        secondTabText = (TextView) cell2.findViewById(R.id.tab_hot_text);
        // Black marks the selected tab and gray the other; onPageSelected swaps the two colours
        // whenever the page changes.
        firstTabText.setTextColor(Color.BLACK);
        secondTabText.setTextColor(Color.GRAY);
        indicator.setTabs(new View[] {cell1, cell2}, currentPage);
        indicator.setViewPager(viewPager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0) {
                    firstTabText.setTextColor(Color.BLACK);
                    secondTabText.setTextColor(Color.GRAY);
                }
                else {
                    firstTabText.setTextColor(Color.GRAY);
                    secondTabText.setTextColor(Color.BLACK);
                }
                // Remembering the page lets setTabs and setCurrentItem restore it when the view is
                // built again.
                currentPage = position;
            }
        });
        // The adapter is created once per fragment instance and reused on later views; it uses the
        // child fragment manager, so the two pages belong to this fragment.
        if (pageAdapter == null) {
            pageAdapter = new DailySpankPageAdapter(getChildFragmentManager());
        }
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage);
        return rootView;
    }
}
