/*
 * Builds a horizontal strip with three rows of selectable tiles: image filters, one default
 * weather template, and ad watermark templates that updateWaterMark supplies later. The
 * constructor reads the small flag from XML before init runs, because init uses that flag to pick
 * the layout, the icon array and the tile size. Each tile's click listener keeps the selection
 * state of the rows in step and reports to the filter, weather or watermark listener the host
 * registered. select, selectWaterMark and selectWeatherPlace make the same state changes from
 * code. The scroll helpers poll on a Handler until layout has produced sizes, and only then
 * scroll.
 */
package me.papa.publish.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.filter.PaPaImageFilter;
import me.papa.listener.OnFilterChangedListener;
import me.papa.model.WaterMarkAdInfo;
import me.papa.utils.ImageFilterViewHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;

/**
 * 图像滤镜布局
 */
public class ImageFilterListLayout extends HorizontalScrollView {

    /** 滤镜选择事件监听器 */
    private OnFilterChangedListener filterChangedListener;
    /** 天气模板事件监听器 */
    private OnWeatherTemplateListener weatherTemplateListener;
    /** 水印模板事件监听器 */
    private OnWaterMarkClickListener waterMarkClickListener;

    /** 当前被选中滤镜名称 */
    private String filterName;
    /** 切换滤镜时是否发送滤镜变换事件 */
    private boolean notifyListener = true;

    /** 水印模板被选择 */
    private boolean waterMarkSelected;
    /**
     * 是否使用小型布局
     */
    private boolean small;
    /**
     * 记录当前被选中的view
     */
    private View selectedView;

    /**
     * 里面的所有滤镜View
     */
    private List<View> filterViews = new ArrayList<View>();

    /**
     * 当前滤镜列表
     */
    private ViewGroup filterLayout;
    /**
     * 模版(默认)列表
     */
    private ViewGroup templateDefaultLayout;
    /**
     * 模板(广告)列表
     */
    private ViewGroup templateAdLayout;
    /**
     * 滤镜项列表(无gpu2时隐藏)
     */
    private ViewGroup imageFilterLayout;
    /**
     * 暂不支持滤镜列表(无gpu2时显示)
     */
    private ViewGroup gpuNoSupportLayout;
    
    public ImageFilterListLayout(Context context) {
        this(context, null);
    }

    public ImageFilterListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageFilterListLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ImageFilterListLayout);
        // Index 0 is the first attribute declared in the ImageFilterListLayout styleable. It must
        // be read before init, which calls isSmall to choose its resources.
        setSmall(array.getBoolean(0,
                false));
        array.recycle();

        init(context);
    }

    /**
     * 根据是否small来选择滤镜列表的Layout <br />
     * 
     * @param small
     *            是否small
     * @return 布局资源id
     */
    private int getLayoutId(boolean small) {
        return small ? R.layout.layout_image_filter_list_small
                : R.layout.layout_image_filter_list;
    }

    /**
     * 创建滤镜预览图layout_params
     * 
     * @param small
     *            是否small
     * @return 按small选择尺寸的布局参数
     */
    private LinearLayout.LayoutParams createFilterParams(Context context,
            boolean small) {
        // Both dimensions follow the small flag. The width dimen is held in the variable named
        // margin and becomes the tile width, replacing the FILL_PARENT values passed to the
        // constructor.
        int heightId = small ? R.dimen.publish_small_filter_height
                : R.dimen.publish_large_filter_height;
        int marginId = small ? R.dimen.publish_small_filter_width
                : R.dimen.publish_large_filter_width;

        int height = ViewUtils.getDimenPx(heightId);
        int margin = ViewUtils.getDimenPx(marginId);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.height = height;
        params.width = margin;
       
        return params;
    }

    /**
     * 滚动到当前选中的滤镜
     */
    private void scrollToSelected() {
        // selectedView is only assigned by select, so until select has been called this does
        // nothing.
        if (selectedView != null) {
            scrollToView(selectedView);
        }
    }

    /**
     * 滤镜View点击事件，刷新滤镜列表，并发送监听事件
     */
    private void selectFilter(int position, String filterName) {
        // Choosing the current name again, compared without regard to case, is skipped: no
        // listener call and no change to the selected flags.
        if (!StringUtils.equalsIgnoreCase(filterName, this.filterName)) {

            if (filterChangedListener != null && notifyListener) {
                // 各个滤镜变换的监听事件
                filterChangedListener.onImageFilterChanged(filterName);
            }
            // Walks every filter tile so that only the tile at position ends up selected;
            // filterName changes only when position matches an existing child.
            int count = imageFilterLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = imageFilterLayout.getChildAt(i);

                if (i == position) {
                    // 设置选中滤镜名称
                    this.filterName = filterName;
                    childView.setSelected(true);
                } else {
                    childView.setSelected(false);
                }
            }
        }
    }

    /**
     * The Handler created here binds to the calling thread's looper, so this must run on a thread
     * with a looper, normally the UI thread. Every 50 ms it checks whether the view has a positive
     * left edge, which only holds after layout, and then scrolls so that edge sits at the strip's
     * left.
     */
    private void scrollToView(final View view) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    int left = view.getLeft();

                    if (left <= 0) {
                        sendEmptyMessageDelayed(0, 50);
                    } else {
                        removeMessages(0);
                        smoothScrollTo(left, 0);
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 50);
    }

    /**
     * Uses the same 50 ms polling as scrollToView, but waits for the given view to have a positive
     * width and then scrolls back to x 0.
     */
    private void scrollToStart(final View view) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    int width = view.getWidth();

                    if (width <= 0) {
                        sendEmptyMessageDelayed(0, 50);
                    } else {
                        removeMessages(0);
                        smoothScrollTo(0, 0);
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 50);
    }
    
    /**
     * Waits like scrollToStart, then scrolls to the filter row's width. HorizontalScrollView
     * clamps that to the farthest reachable position, so the end of the strip is shown.
     */
    private void scrollToEnd(final View view) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    int width = view.getWidth();
                    if (width <= 0) {
                        sendEmptyMessageDelayed(0, 50);
                    } else {
                        removeMessages(0);
                        smoothScrollTo(filterLayout.getWidth(), 0);
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 50);
    }

    /**
     * 滤镜名称
     */
    public String bundleFilterName() {
        // Returns the name that selectFilter last applied. It stays null until a selection is
        // made, even though init draws the first tile as selected.
        return filterName;
    }


    /**
     * GPU不支持时,隐藏滤镜切换
     * 
     */
    public void hideGPUImageFilters() {
        // Unlike setFilterlistGone, this also shows the not-supported notice in place of the
        // filter tiles.
        imageFilterLayout.setVisibility(View.GONE);
        gpuNoSupportLayout.setVisibility(View.VISIBLE);

    }

    /**
     * 初始化方法 <br />
     * 初始化滤镜效果，同时设置滤镜对应的OnClickListener用于切换滤镜<br />
     * 初始化默认天气模板 
     * 
     * @param context
     */
    public void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        boolean small = isSmall();
        // 滤镜列表
        View rootView = inflater.inflate(getLayoutId(small), this);

        // 当前滤镜列表
        filterLayout = (ViewGroup) rootView
                .findViewById(R.id.publish_filter_layout);
        // 模版(默认)
        templateDefaultLayout = (ViewGroup) rootView
                .findViewById(R.id.publish_template_default_layout);
        // 模板(广告)
        templateAdLayout = (ViewGroup) rootView
                .findViewById(R.id.publish_template_ad_layout);
        // 暂不支持滤镜列表(无gpu2时显示)
        gpuNoSupportLayout = (ViewGroup) rootView
                .findViewById(R.id.filter_gpu2_nosupport_text_layout);
       
        // 滤镜项列表(无gpu2时隐藏)
        imageFilterLayout = (ViewGroup) rootView
                .findViewById(R.id.publish_image_filter_layout);
        //名称
        String[] filterNames = AppContext.getStringArray(R.array.publish_filter_names);
        // 图标
        TypedArray array;
        // The icon array must list icons in the same order as publish_filter_names and have at
        // least as many entries, because both are read by the same index.
        if (small) {
            array = getResources().obtainTypedArray(
                    R.array.publish_filter_small_icons);
        } else {
            array = getResources().obtainTypedArray(
                    R.array.publish_filter_icons);
        }
        LinearLayout.LayoutParams params = createFilterParams(context, small);
        // 初始化所有不同滤镜项的View
        for (int i = 0; i < filterNames.length; i++) {
            // Each tile shows the display name from resources, while its click listener receives
            // the PaPaImageFilter value at the same index, so the two lists must stay in the same
            // order. For example, the tile at index 2 shows filterNames[2] and reports
            // getFilterNames()[2].getValue().
            View view = ImageFilterViewHelper.createFilterView(context, small,
                    filterNames[i], array.getDrawable(i));
            if (i == 0) {// 默认选中第一项
                view.setSelected(true);
            }

            // 创建滤镜的OnClickListener，序号和滤镜名称保存在监听器中
            OnClickListener listener = new FilterClickListener(i, PaPaImageFilter.getFilterNames()[i].getValue());
            // 注册点击事件
            view.setOnClickListener(listener);

            // All filter tiles share one params object. filterViews keeps the tiles in child
            // order, which select relies on when it looks a tile up by position.
            imageFilterLayout.addView(view, params);
            filterViews.add(view);
        }

        //释放图形 drawable 资源
        array.recycle();
        
        // 添加默认天气模板
        // 滤镜大小配置
        LinearLayout.LayoutParams paramsTemplate = createFilterParams(context, small);
        // init adds exactly one tile to the default template row, so other methods address the
        // weather template as child 0.
        View view = ImageFilterViewHelper.createTemplateView(context, small, AppContext
                .getContext().getString(R.string.publish_weather_template_name), getResources()
                .getDrawable(R.drawable.template_weather));
        //点击事件
        view.setOnClickListener(new WeatherClickListener());
        templateDefaultLayout.addView(view, paramsTemplate);
    }

    /**
     * 是否使用小型布局
     */
    public boolean isSmall() {
        return small;
    }

    /**
     * 让滤镜列表从头开始显示
     */
    public void moveToBegin() {
        scrollToStart(filterLayout);
    }

    /**
     * 让滤镜列表从尾开始显示
     */
    public void moveToEnd() {
        scrollToEnd(filterLayout);
    }

    /**
     * 选中指定滤镜（不发送滤镜变换事件），并滚动到该滤镜
     */
    public void select(int position, String filterName) {
        // Turning notifications off makes this a silent selection: selectFilter updates filterName
        // and the tile states without calling onImageFilterChanged. The flag is restored at the
        // end.
        notifyListener = false;

        // position must be a valid index into filterViews, or List.get throws. The view is
        // remembered so that updateWaterMark can scroll back to it later.
        selectedView = filterViews.get(position);

        // 切换滤镜
        selectFilter(position, filterName);
        // 滚动到当前显示选中的滤镜
        if (selectedView != null) {
            scrollToView(selectedView);
        }
        notifyListener = true;
    }

    /**
     * 选中指定水印
     * 
     * @param position
     *            传给水印监听器的序号
     * @param index
     *            水印模板列表中要选中的序号
     */
    public void selectWaterMark(int position, int index) {
        // Nothing happens without a watermark listener. When one is set, it receives updateProfile
        // false and the tile at index is marked selected. Other watermark tiles and the weather
        // tile are left as they are, and index must exist in the watermark row.
        if (waterMarkClickListener != null) {
            waterMarkSelected = true;
            // 通知监听器，非用户点击
            waterMarkClickListener.onClick(position, false);
            // 选中水印
            templateAdLayout.getChildAt(index).setSelected(true);
        }
    }
    
    /**
     * 直接选中天气模板
     */
    public void selectWeatherPlace() {
        // Any listener is told that no watermark was selected and that the weather layout should
        // be shown. Child 0 is selected even when no listener is set.
        if(weatherTemplateListener != null){
            weatherTemplateListener.onClick(false);
            // 更新成天气的展示
            weatherTemplateListener.onWeatherPlaceClick(true);
        }
        templateDefaultLayout.getChildAt(0).setSelected(true);
    }

    /**
     * 隐藏滤镜列表
     */
    public void setFilterlistGone() {
        // Hides only the filter tiles and leaves the not-supported notice unchanged.
        imageFilterLayout.setVisibility(View.GONE);
    }

    /**
     * 设置滤镜监听器
     */
    public void setOnFilterChangedListener(
            OnFilterChangedListener filterChangedListener) {
        this.filterChangedListener = filterChangedListener;
    }

    /**
     * 设置水印监听器
     */
    public void setOnWaterMarkListener(
            OnWaterMarkClickListener waterMarkListener) {
        this.waterMarkClickListener = waterMarkListener;
    }

    /**
     * 设置天气模板监听器
     */
    public void setOnWeatherTemplateListener(
            OnWeatherTemplateListener weatherTemplateListener) {
        this.weatherTemplateListener = weatherTemplateListener;
    }

    /**
     * 设置是否使用小型布局
     */
    public void setSmall(boolean small) {
        this.small = small;
    }

    /**
     * 更新水印列表
     */
    public void updateWaterMark(List<WaterMarkAdInfo> waterMarks) {

        // The row is rebuilt from scratch, so earlier watermark selections are lost. Each tile's
        // listener gets the loop position, which equals its child index in templateAdLayout.
        // waterMarks must not be null; an empty list leaves the row empty.
        templateAdLayout.removeAllViews();
        LinearLayout.LayoutParams params = createFilterParams(getContext(), isSmall());
        int position = 0;
        for (WaterMarkAdInfo waterMark : waterMarks) {
            View view = ImageFilterViewHelper.createTemplateView(getContext(), isSmall(),
                    waterMark.getBtnText(), waterMark.getBtnImage());
            view.setOnClickListener(new WaterMarkClickListener(position));
            templateAdLayout.addView(view, params);
            position++;
        }

        // Repopulating the row can shift the layout, so the strip scrolls back to the filter last
        // chosen through select, if there is one.
        scrollToSelected();
    }

    /**
     * 滤镜监听器
     */
    public class FilterClickListener implements OnClickListener {
        /**
         * 滤镜序号
         */
        private int index;
        /**
         * 滤镜名称
         */
        private String filterName;

        /**
         * index is the tile's position in the filter row, and filterName is the filter value
         * passed to selectFilter and from there to the listener.
         */
        public FilterClickListener(int index, String filterName) {
            this.index = index;
            this.filterName = filterName;
        }

        @Override
        public void onClick(View v) {
            // 首先切换滤镜
            selectFilter(index, filterName);
        };
    }

    /**
     * 天气模板监听器
     */
    public class WeatherClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears every watermark tile first and notes whether any was selected, because
            // choosing the weather template replaces a watermark.
            int count = templateAdLayout.getChildCount();
            // 之前是否有水印模板被选中
            boolean updateProfile = false;
            for (int index = 0; index < count; index++) {
                View view = templateAdLayout.getChildAt(index);
                if (view.isSelected()) {
                    updateProfile = true;
                }
                view.setSelected(false);
            }

            // The waterMarkSelected flag also counts, so after any watermark selection
            // updateProfile is true here even if no tile is still selected.
            updateProfile = waterMarkSelected ? true : updateProfile;
            // With a listener set, a tap toggles the weather tile. If the tile was selected, it is
            // cleared and onWeatherPlaceClick(false) is sent; otherwise it is selected and
            // onWeatherPlaceClick(true) is sent. Both branches clear waterMarkSelected. Without a
            // listener, only the watermark tiles are cleared.
            if (weatherTemplateListener != null) {
                //如果天气模板已被选中，则取消选中
                if(templateDefaultLayout.getChildAt(0).isSelected()){
                    waterMarkSelected=false;
                    weatherTemplateListener.onClick(updateProfile);
                    weatherTemplateListener.onWeatherPlaceClick(false);
                    templateDefaultLayout.getChildAt(0).setSelected(false);
                }else{
                    waterMarkSelected=false;
                    weatherTemplateListener.onClick(updateProfile);
                    // 更新成天气的展示
                    weatherTemplateListener.onWeatherPlaceClick(true);
                    templateDefaultLayout.getChildAt(0).setSelected(true);
                }
            }
        };
    }

    /**
     * 广告模板监听器
     */
    public class WaterMarkClickListener implements OnClickListener {

        /**
         * 选中哪个水印
         */
        private int index;

        public WaterMarkClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // 天气模板全部取消
            int weatherWaterMark = templateDefaultLayout.getChildCount();
            if ((weatherWaterMark != 0)) {
                for (int i = 0; i < weatherWaterMark; i++) {
                    templateDefaultLayout.getChildAt(i).setSelected(false);
                }
            }

            // updateProfile reports whether the tapped tile was selected before the tap, and the
            // tile is then toggled. For example, tapping tile 1 while it is selected calls
            // onClick(1, true) and leaves it unselected. Tapping tile 2 clears tile 1, calls
            // onClick(2, false) and selects tile 2. waterMarkSelected becomes true in both cases.
            if (waterMarkClickListener != null) {
                // 当前水印是否已被选中
                boolean updateProfile = v.isSelected();
                int count = templateAdLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (index != i) {
                        templateAdLayout.getChildAt(i).setSelected(false);
                    }
                }

                // 更新选中状态
                waterMarkSelected = true;
                waterMarkClickListener.onClick(index, updateProfile);
                v.setSelected(updateProfile ? false : true);
            }

        }

    }

    /**
     * 水印点击事件监听器
     */
    public static interface OnWaterMarkClickListener {
        /**
         * 点击事件
         * 
         * @param index
         *            水印序号
         * @param updateProfile
         *            点击前该水印是否已被选中
         */
        void onClick(int index, boolean updateProfile);
    }

    /**
     * 天气模板事件监听器
     */
    public static interface OnWeatherTemplateListener {
        /**
         * 点击事件
         * 
         * @param updateProfile
         *            之前是否选中过水印模板
         */
        void onClick(boolean updateProfile);

        /**
         * 是否更新天气的展示版式
         * 
         * @param changePlace
         *            天气模板是否变为选中
         */
        void onWeatherPlaceClick(boolean changePlace);
    }
}
