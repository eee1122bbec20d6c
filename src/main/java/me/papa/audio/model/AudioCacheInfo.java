package me.papa.audio.model;

/**
 * The cache record AudioFileCache keeps for one audio file: the file length and the parts already
 * on disk, keyed by their start index. It is an AudioFileCacheInfo under the name the cache uses.
 */
public class AudioCacheInfo extends AudioFileCacheInfo {

    private static final long serialVersionUID = 1L;
}
