/*
 * Serializable holder pairing an audio file's total length with a ConcurrentHashMap of
 * AudioPartFileInfo entries keyed by Long; the map stays null until setMap is called.
 */
package me.papa.audio.model;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.audio.AudioPartFileInfo;

public class AudioFileCacheInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private long fileLength;    
    
    private ConcurrentHashMap<Long, AudioPartFileInfo> map;

    public long getFileLength() {
        return fileLength;
    }

    public ConcurrentHashMap<Long, AudioPartFileInfo> getMap() {
        return map;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setMap(ConcurrentHashMap<Long, AudioPartFileInfo> map) {
        this.map = map;
    }

}
