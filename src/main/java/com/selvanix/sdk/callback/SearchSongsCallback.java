package com.selvanix.sdk.callback;

import android.util.Pair;

import com.selvanix.sdk.entities.OnlineSong;
import com.selvanix.sdk.entities.QueryInfo;

import java.util.List;

/**
 * Answer of XiamiSDK.searchSong: the query's totals and the songs of the requested page. Called on
 * the SDK's own thread, not the UI thread.
 */
public interface SearchSongsCallback {

	void onResponse(int resultCode, Pair<QueryInfo, List<OnlineSong>> result);
}
