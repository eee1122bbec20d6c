/*
 * Extends the watermark pager with an extra leading page. Page 0 is a place search view, and pages
 * 1..n are the template web views, so page p shows web view p-1. initAdapter drops any old search
 * view so that instantiateItem can build a new one the next time page 0 is needed. Picking a place
 * stores it on the fragment, sends it to every web view through a script call and moves the pager
 * to the first template page. isInit reports whether initAdapter has ever been called.
 */
package me.papa.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.model.WebTemplateInfo;
import me.papa.publisher.fragment.PublishRecordFragment;
import me.papa.publish.widget.PoiSearchView;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.widget.UntouchableWebView;

public class WeatherPagerAdapter extends WaterMarkPagerAdapter {
    private PoiSearchView poiSearchView;
    private boolean initialized;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public int getCount() {
        // Example: 3 web views give 4 pages. With no web views the count is 0, so the search page
        // is hidden too.
        return CollectionUtils.isEmpty(getWebViews()) ? 0 : getWebViews().size() + 1;
    }

    @Override
    public List<WebTemplateInfo> getData() {
        return templates;
    }

    @Override
    public List<WebView> getWebViews() {
        return webViews;
    }

    private WebView createWebView(WebTemplateInfo webTemplate) {
        UntouchableWebView webView = new UntouchableWebView(publishFragment.getActivity());
        return publishFragment.loadWebView(webView, webTemplate, false);
    }

    @Override
    public void initAdapter(PublishRecordFragment publishFragment) {
        // Set before any early return, so isInit is true even if the activity was null.
        initialized = true;
        this.publishFragment = publishFragment;
        if (this.publishFragment.getActivity() == null) return;
        // Cleared here so that page 0 builds a new search view with the current fragment.
        poiSearchView = null;
        if (CollectionUtils.isEmpty(templates)) {
            return;
        }

        if (getWebViews() != null) {
            getWebViews().clear();
        }
        setWebViews(new ArrayList<WebView>());
        for (WebTemplateInfo webTemplate : templates) {
            getWebViews().add(createWebView(webTemplate));
        }

        this.publishFragment.getPagerIndicator().setSpecialStyle(0, R.drawable.indicator_place_selected, R.drawable.indicator_place_normal);
        // The dot count includes the search page, e.g. 3 templates give 4 dots, and the special
        // style is applied to dot 0, the search page.
        this.publishFragment.getPagerIndicator().initPoints(templates.size() + 1, 1, R.drawable.white_point_selected, R.drawable.white_point_icon);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == 0) {
            // Built once and reused on later calls until initAdapter clears it; place info is
            // requested with the fragment's coordinates at the time of building.
            if (poiSearchView == null && publishFragment != null) {
                poiSearchView = new PoiSearchView(publishFragment.weatherCity, publishFragment.getActivity());
                poiSearchView.requestPoiInfo(publishFragment.latitude, publishFragment.longitude);
                poiSearchView.setOnPoiSelectedListener(new PoiSearchView.OnPoiSelectedListener() {

                    @Override
                    public void onPoiSelected(String poiString) {
                        publishFragment.poiString = poiString;
                        for (WebView webView : WeatherPagerAdapter.this.getWebViews()) {
                            try {
                                // The place string is escaped for JavaScript because it is placed
                                // inside single quotes; each web view's failure is caught on its
                                // own, so the remaining views are still updated.
                                webView.loadUrl(String.format("javascript:fire('POIString', '%s')", StringUtils.escapeForJs(publishFragment.poiString)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Page 1 holds the first template web view.
                        publishFragment.pager.setCurrentItem(1, true);
                    }

                });
            }
            // The search view itself is the page object, which the identity check in
            // isViewFromObject relies on.
            container.addView(poiSearchView);
            return poiSearchView;
        } else {
            // Shifted by one for the search page: position 2 shows web view 1.
            container.addView(getWebViews().get(position - 1));
            return getWebViews().get(position - 1);
        }
    }

    public boolean isInit() {
        return initialized;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }

    @Override
    public void setWebViews(List<WebView> webViews) {
        this.webViews = webViews;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

}
