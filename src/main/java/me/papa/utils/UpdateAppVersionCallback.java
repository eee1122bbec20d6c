package me.papa.utils;

import me.papa.Preferences;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.ConfigInfoRequest;
import me.papa.model.Meta;

/**
 * The server was told of the new app version: it is stored as the known version. Either way the
 * settings are loaded next.
 */
final class UpdateAppVersionCallback extends AbstractApiCallbacks<Meta> {
    private final AfterLoginUtil util;

    UpdateAppVersionCallback(AfterLoginUtil util, byte unused) {
        this.util = util;
    }

    @Override
    protected void onSuccess(Meta meta) {
        Preferences.getInstance().saveVersionCode(Utils.getVersionName());
        loadConfig();
    }

    @Override
    protected void onError(ApiResponse<Meta> response) {
        loadConfig();
    }

    private void loadConfig() {
        new ConfigInfoRequest(util.context, util.loaderManager, new ConfigInfoCallback(util, (byte) 0)).perform();
    }
}
