/*
 * Declares a click callback taking a position, audio and post models, and a show-state flag.
 */
package me.papa.listener;

import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;

public interface XiamiPlayClickListener {
    void onClick(int position, AudioInfo audioInfo, PostInfo postInfo, boolean currentShowState);
}
