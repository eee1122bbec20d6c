package me.papa.service;

/**
 * togglePlayMode flips between exactly these two values. switchActiveAudio resets to MODE_DEFAULT.
 */
public enum AudioPlayControler$PlayMode {
    MODE_SIGLE_CYCLE, // 单曲循环
    MODE_DEFAULT;
}
