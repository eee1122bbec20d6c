package me.papa.task;

import android.text.TextUtils;

import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;

/**
 * Runs before a post with a Xiami song is played: the post's audio is marked as a Xiami track and
 * given the song id, so the player streams it as one.
 */
public class XiamiSongTask extends BaseAsyncTask<PostInfo, Void, Void> {

    @Override
    protected Void doInBackground(PostInfo... params) {
        if (params == null) {
            return null;
        }
        for (PostInfo post : params) {
            if (post == null || TextUtils.isEmpty(post.getXiamiSongId())) {
                continue;
            }
            AudioInfo audio = post.getAudio();
            if (audio != null) {
                audio.setXiami(true);
                if (TextUtils.isEmpty(audio.getId())) {
                    audio.setId(post.getXiamiSongId());
                }
            }
        }
        return null;
    }
}
