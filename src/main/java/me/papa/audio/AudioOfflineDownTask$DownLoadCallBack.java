package me.papa.audio;

import me.papa.model.AudioOfflineInfo;

/**
 * startDownloads gives each new task the callback set at that moment; all tasks share the same
 * instance.
 */
public interface AudioOfflineDownTask$DownLoadCallBack{

        /**
         * download finished
         * @param offlineInfo
         */
        void onDownloadFinished(AudioOfflineInfo offlineInfo);

        /**
         * downloading progress
         * @param offlineInfo
         * @param completedSize
         * @param totalSize
         */
        void onDownloadProgress(AudioOfflineInfo offlineInfo, int completedSize, int totalSize);

        void onDownloadFailed(AudioOfflineInfo offlineInfo);
    }
