/*
 * Declares a load-finished callback receiving the template, its WebView and a flag saying whether
 * the template needs updating.
 */
package me.papa.listener;

import android.webkit.WebView;

import me.papa.model.WebTemplateInfo;

public interface WeatherTemplateLoadListener {
    void onLoadFinished(final WebTemplateInfo template, WebView wv, boolean needUpdateTemplate);
}
