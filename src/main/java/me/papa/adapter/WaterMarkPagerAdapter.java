/*
 * Pager adapter that shows one web view per watermark template. Templates arrive through setData,
 * and initAdapter must then be called with the publish fragment to build the web views through the
 * fragment's loadWebView and to reset the page indicator. The page count follows the web view
 * list, so the pager stays empty until initAdapter succeeds. instantiateItem adds the prebuilt
 * view for a position and returns that same view, which is why isViewFromObject compares by
 * identity.
 */
package me.papa.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.model.WebTemplateInfo;
import me.papa.publisher.fragment.PublishRecordFragment;
import me.papa.utils.CollectionUtils;
import me.papa.widget.UntouchableWebView;

public class WaterMarkPagerAdapter extends PagerAdapter {
    protected List<WebView> webViews;
    protected List<WebTemplateInfo> templates;
    protected PublishRecordFragment publishFragment;

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The count comes from the built web views, not from the templates, so setData alone adds
        // no pages.
        return CollectionUtils.isEmpty(getWebViews()) ? 0 : getWebViews().size();
    }

    public List<WebTemplateInfo> getData() {
        return templates;
    }

    public WebTemplateInfo getItem(int position) {
        // Returns null instead of throwing for an out-of-range position, e.g. -1 or
        // templates.size().
        return !CollectionUtils.isEmpty(templates) && position >= 0 && position < templates.size() ? templates.get(position) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged,
        // which picks up views rebuilt by initAdapter.
        return POSITION_NONE;
    }

    public List<WebView> getWebViews() {
        return webViews;
    }

    private WebView createWebView(WebTemplateInfo webTemplate) {
        UntouchableWebView webview = new UntouchableWebView(publishFragment.getActivity());
        return publishFragment.loadWebView(webview, webTemplate, false);
    }

    public void initAdapter(PublishRecordFragment publishFragment) {
        this.publishFragment = publishFragment;
        // On an early return the fragment is still stored, but any earlier web views stay in
        // place.
        if (this.publishFragment.getActivity() == null || CollectionUtils.isEmpty(templates)) {
            return;
        }
        if (getWebViews() != null) {
            // The old list object is emptied as well as replaced, so anyone still holding it sees
            // no views.
            getWebViews().clear();
        }
        setWebViews(new ArrayList<WebView>());
        for (WebTemplateInfo webTemplate : templates) {
            getWebViews().add(createWebView(webTemplate));
        }
        this.publishFragment.getPagerIndicator().cancelSpecialStyle();
        // One indicator dot per template; the special style is cancelled in case a previous setup
        // set one.
        this.publishFragment.getPagerIndicator().initPoints(templates.size(), 0, R.drawable.white_point_selected, R.drawable.white_point_icon);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(getWebViews().get(position));
        return getWebViews().get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    public void setData(List<WebTemplateInfo> templates) {
        this.templates = templates;
    }


    public void setWebViews(List<WebView> webViews) {
        this.webViews = webViews;
    }
}
