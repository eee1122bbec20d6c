package me.papa.task;

import me.papa.libaudio.AudioLibC;

/**
 * Turns a downloaded music filter (params: filter id, MP3 path, WAV path) into the WAV the
 * filters mix with. The audio library is set up before decoding.
 */
public class Mp3ToWavTask extends BaseAsyncTask<String, Void, Void> {
    private final AudioLibC audioLib;

    public Mp3ToWavTask(AudioLibC audioLib) {
        this.audioLib = audioLib;
    }

    @Override
    protected Void doInBackground(String... params) {
        if (audioLib != null) {
            audioLib.init();
        }
        MpegDecodeTask.decode(params[1], params[2]);
        return null;
    }
}
