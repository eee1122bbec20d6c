/*
 * Saves whether the timeline recommendation should show: when the API call succeeds, a needed
 * result saves 0 to preferences and any other result saves -1.
 */
package me.papa.login.callbacks;

import me.papa.Preferences;
import me.papa.api.AbstractApiCallbacks;
import me.papa.model.TimelineNeedInfo;

public class TimelineNeededCallbacks extends AbstractApiCallbacks<TimelineNeedInfo> {

    @Override
    protected void onSuccess(TimelineNeedInfo timelineNeedInfo) {
        Preferences.getInstance().saveShowTimelineRecommend(timelineNeedInfo.isNeeded() ? 0 : -1);
    }

}
