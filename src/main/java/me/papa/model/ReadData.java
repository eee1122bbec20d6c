package me.papa.model;

import me.papa.speex.JSpeexWriter;

public class ReadData{
    public int count;
    /** The number of samples read, under the name the thread writers use. */
    public int size;
    /**
     * Sized to exactly one Speex frame: JSpeexWriter.SPEEX_FRAME_SIZE samples.
     */
    public short[] samples = new short[JSpeexWriter.SPEEX_FRAME_SIZE];
    public float level;
}
