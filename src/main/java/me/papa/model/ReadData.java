package me.papa.model;

import me.papa.speex.JSpeexWriter;

public class ReadData{
    public int count;
    /**
     * Sized to exactly one Speex frame: JSpeexWriter.SPEEX_FRAME_SIZE samples.
     */
    public short[] samples = new short[JSpeexWriter.SPEEX_FRAME_SIZE];
    public float level;
}
