package me.papa.audio;

import me.papa.model.AudioOfflineInfo;

/**
 * showResumeDialog answers: onRetry for the negative button, onConfirm for the positive.
 */
public  interface AudioOfflineDownTask$CallBack {
        void onRetry(AudioOfflineInfo offlineInfo);

        void onConfirm(AudioOfflineInfo offlineInfo);
    }
