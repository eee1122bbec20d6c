package me.papa.copublisher.fragment;

import android.view.View;

import me.papa.model.CoPublisherTemplateInfo;

/**
 * Row actions from the template list, implemented by the hosting fragment.
 */
public interface CoPublisherTemplateListener {
    void onClickTemplateItem(View v, CoPublisherTemplateInfo info);

    void onClickAudioItem(View v, CoPublisherTemplateInfo info);

    void onClickShare(View v, CoPublisherTemplateInfo info);

    void onLongClick(CoPublisherTemplateInfo info);
}
