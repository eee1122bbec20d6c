/*
 * Callbacks for taps on a template row, its audio and its share control, and for a long press on
 * it.
 */
package me.papa.copublisher.fragment;

import android.view.View;

import me.papa.model.CoPublishTemplateInfo;

public interface CoPublisherTemplateListener {
    void onClickTemplateItem(View v, CoPublishTemplateInfo info);

    void onClickAudioItem(View v, CoPublishTemplateInfo info);

    void onClickShare(View v, CoPublishTemplateInfo info);

    void onLongClick(CoPublishTemplateInfo info);
}
