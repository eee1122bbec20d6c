package me.papa.audio;

import me.papa.model.AudioOfflineInfo;

/**
 * Called through notifyStateChanged; at most two are kept at once.
 */
public interface AudioOfflineDownTask$StateChangeListener {
        void onStateChanged(AudioOfflineInfo offlineInfo);
    }
