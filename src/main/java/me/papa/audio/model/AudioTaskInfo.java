package me.papa.audio.model;

import me.papa.audio.AudioPartFileInfo;

/**
 * One step of reading an audio file from a position: a byte range and whether it is read from
 * the local cache file or still has to come from the server.
 */
public class AudioTaskInfo {

    public enum TaskType {
        LOADING_FILE,
        DOWN_FROM_SERVER
    }

    private AudioPartFileInfo partFileInfo;

    private TaskType type;

    public AudioPartFileInfo getPartFileInfo() {
        return partFileInfo;
    }

    public TaskType getType() {
        return type;
    }

    public void setPartFileInfo(AudioPartFileInfo partFileInfo) {
        this.partFileInfo = partFileInfo;
    }

    public void setType(TaskType type) {
        this.type = type;
    }
}
