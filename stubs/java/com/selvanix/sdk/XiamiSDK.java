/*
 * Stand-in for the Xiami music SDK's com.selvanix.sdk.XiamiSDK (the SDK's client of the Xiami music
 * search service) together with that service: Server holds the songs the service knows, empty
 * unless a test adds some, so a search finds nothing by default. A search runs on its own thread,
 * as a network call would, and answers through the callback.
 */
package com.selvanix.sdk;

import android.content.Context;
import android.util.Pair;

import com.selvanix.sdk.callback.SearchSongsCallback;
import com.selvanix.sdk.entities.OnlineSong;
import com.selvanix.sdk.entities.QueryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class XiamiSDK {

    public static final int RESULT_OK = 0;

    /** The music search service's song list. */
    public static class Server {

        private static final List<OnlineSong> SONGS = new ArrayList<OnlineSong>();

        public static synchronized void add(OnlineSong song) {
            SONGS.add(song);
        }

        public static synchronized void clear() {
            SONGS.clear();
        }

        /** Songs whose name, artist or album holds the keyword (any case), in the order added. */
        static synchronized List<OnlineSong> find(String keyword) {
            String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
            List<OnlineSong> found = new ArrayList<OnlineSong>();
            for (OnlineSong song : SONGS) {
                if (contains(song.getSongName(), key) || contains(song.getArtistName(), key)
                        || contains(song.getAlbumName(), key)) {
                    found.add(song);
                }
            }
            return found;
        }

        private static boolean contains(String text, String key) {
            return text != null && text.toLowerCase(Locale.ROOT).contains(key);
        }
    }

    private final String appKey;

    private final String appSecret;

    public XiamiSDK(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** Page pageIndex (from 0) of pageSize songs matching keyword. */
    public void searchSong(final String keyword, final int pageSize, final int pageIndex,
            final SearchSongsCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                List<OnlineSong> found = Server.find(keyword);
                int from = Math.min(found.size(), Math.max(0, pageIndex) * pageSize);
                int to = Math.min(found.size(), from + pageSize);
                List<OnlineSong> page = new ArrayList<OnlineSong>(found.subList(from, to));
                callback.onResponse(RESULT_OK, new Pair<QueryInfo, List<OnlineSong>>(
                        new QueryInfo(found.size()), page));
            }
        }, "XiamiSDK-search").start();
    }
}
