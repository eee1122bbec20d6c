/*
 * Serializable byte range of one cached segment of an audio file, given by start and end position;
 * AudioUtils counts a single range from 0 to length-1 as a complete cache.
 */
package me.papa.audio;

import java.io.Serializable;

public class AudioPartFileInfo implements Serializable {

    /**
     * 开始位置
     */
    private long startFileIndex;

    /**
     * 结束位置
     */
    private long endIndex;

    public long getEndIndex() {
        return endIndex;
    }

    public long getStartFileIndex() {
        return startFileIndex;
    }

    public void setEndIndex(long endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartFileIndex(long startFileIndex) {
        this.startFileIndex = startFileIndex;
    }

}
