package me.papa.utils;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.ConfigInfo;
import me.papa.service.SplashService;

/**
 * The user's settings loaded after a login: they are saved, then the listener hears of it.
 */
final class ConfigInfoCallback extends AbstractApiCallbacks<ConfigInfo> {
    private final AfterLoginUtil util;

    ConfigInfoCallback(AfterLoginUtil util, byte unused) {
        this.util = util;
    }

    @Override
    protected void onSuccess(ConfigInfo config) {
        if (config != null) {
            SplashService.saveConfig(config);
        }
        if (util.listener != null) {
            util.listener.onConfigLoaded();
        }
    }
}
