/*
 * Serializable index of which byte ranges of one audio file are already cached: the total file
 * length plus a concurrent map of cached segments, which AudioUtils reads back to decide whether a
 * cache file is complete.
 */
package me.papa.audio;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：记录文件已缓存的部分文件的索引
 */

public class AudioFileCacheInfo implements Serializable
{

    /**
     * 文件总长度
     */
    private long fileLength;

    /**
     * 已缓存的文件片段
     */
    private ConcurrentHashMap<String, AudioPartFileInfo> map;

    public long getFileLength()
    {
        return fileLength;
    }

    public ConcurrentHashMap<String, AudioPartFileInfo> getMap()
    {
        return map;
    }

    public void setFileLength(long fileLength)
    {
        this.fileLength = fileLength;
    }

    public void setMap(ConcurrentHashMap<String, AudioPartFileInfo> map)
    {
        this.map = map;
    }

}
