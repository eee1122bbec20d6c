/*
 * Pairs a cached segment range with a task type that marks whether the segment is loaded from a
 * local file or downloaded from the server; toString prints both.
 */
package me.papa.audio;

public class AudioTaskInfo
{

    private AudioPartFileInfo partFileInfo;

    /**
     * Task类型
     */
    private TaskType type;

    public TaskType getType()
    {
        return type;
    }

    public AudioPartFileInfo getmPartFileInfo()
    {
        return partFileInfo;
    }

    public void setType(TaskType type)
    {
        this.type = type;
    }

    public void setmPartFileInfo(AudioPartFileInfo partFileInfo)
    {
        this.partFileInfo = partFileInfo;
    }

    @Override
    public String toString()
    {
        return "TaskInfo [mPartFileInfo=" + partFileInfo + ", Type=" + type + "]";
    }

    public enum TaskType
    {
        LOADING_FILE, DOWN_FROM_SERVICE
    }
}
