/*
 * Exposes two maps from string to long that are static, so every instance reads and replaces the
 * same pair. playInfo is an AudioProgressLinkedHashMap and drops its eldest entry past 20, while
 * offlinePlayInfo is a plain LinkedHashMap with no cap.
 */
package me.papa.model;

import java.util.LinkedHashMap;

public class AudioProgressInfo {

    private static LinkedHashMap<String, Long> offlinePlayInfo = new LinkedHashMap<String, Long>();
    
    private static AudioProgressLinkedHashMap playInfo = new AudioProgressLinkedHashMap();

    public LinkedHashMap<String, Long> getOfflinePlayInfo() {
    
        return offlinePlayInfo;
    }

    public AudioProgressLinkedHashMap getPlayInfo() {
    
        return playInfo;
    }

    public void setOfflinePlayInfo(LinkedHashMap<String, Long> offlinePlayInfo) {
    
        AudioProgressInfo.offlinePlayInfo = offlinePlayInfo;
    }

    public void setPlayInfo(AudioProgressLinkedHashMap playInfo) {
    
        AudioProgressInfo.playInfo = playInfo;
    }
}
