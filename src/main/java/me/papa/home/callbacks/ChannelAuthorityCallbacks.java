package me.papa.home.callbacks;

import java.util.List;

import me.papa.Variables;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.model.ChannelAuthorityInfo;

/**
 * Keeps the channels the user may edit, as the server lists them, for the "more" dialogs.
 */
public class ChannelAuthorityCallbacks extends AbstractStreamingApiCallbacks<List<ChannelAuthorityInfo>> {

    @Override
    protected void onSuccess(List<ChannelAuthorityInfo> authorities) {
        Variables.setChannelAuthorities(authorities);
    }
}
