package me.papa.task;

import java.util.List;

import me.papa.adapter.AbstractAdapter;
import me.papa.model.MusicInfo;
import me.papa.publisher.utils.PublishClipUtil;

/**
 * A page of local music after the id in params[0] (see PublishClipUtil), handed to
 * onMusicLoaded; hasMore tells whether another page may follow.
 */
public class ScanLocalMusicAsyncTask extends PublishClipUtil.ScanLocalMusicAsyncTask {
    protected final AbstractAdapter adapter;
    protected final boolean forceLoad;

    public ScanLocalMusicAsyncTask(AbstractAdapter adapter, boolean forceLoad) {
        this.adapter = adapter;
        this.forceLoad = forceLoad;
    }

    @Override
    protected void onPostExecute(List<MusicInfo> musicInfos) {
        onMusicLoaded(musicInfos);
    }

    protected void onMusicLoaded(List<MusicInfo> musicInfos) {
    }
}
