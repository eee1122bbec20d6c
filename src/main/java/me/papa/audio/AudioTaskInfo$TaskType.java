package me.papa.audio;

/**
 * Task kind kept in AudioTaskInfo; its toString prints the constant name.
 */
public enum AudioTaskInfo$TaskType
{
    LOADING_FILE, DOWN_FROM_SERVICE
}
