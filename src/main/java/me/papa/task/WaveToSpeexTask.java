package me.papa.task;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import me.papa.jni.NativeBridge;
import me.papa.libaudio.AudioLibC;
import me.papa.speex.JSpeexWriter;

/**
 * Encodes a 16-bit mono WAV recording (params[0]) to Speex, frame by frame as the recorder does.
 * The Speex file goes next to it (params[1] if given, else the same name with ".spx"). The result
 * is the Speex path, or null when nothing could be encoded.
 */
public class WaveToSpeexTask extends BaseAsyncTask<String, Void, Object> {
    private static final int WAV_HEADER_SIZE = 44;

    @Override
    protected String doInBackground(String... params) {
        String wavPath = params[0];
        if (TextUtils.isEmpty(wavPath) || !new File(wavPath).isFile()) {
            return null;
        }
        String speexPath = params.length > 1 && !TextUtils.isEmpty(params[1]) ? params[1] : toSpeexPath(wavPath);
        JSpeexWriter speexWriter = new JSpeexWriter();
        InputStream in = null;
        int frames = 0;
        try {
            new AudioLibC().init();
            JSpeexWriter.SPEEX_FRAME_SIZE = NativeBridge.getFrameSizeOfSpeex();
            int frameSize = JSpeexWriter.SPEEX_FRAME_SIZE;
            short[] samples = new short[frameSize];
            byte[] pcm = new byte[frameSize * 2];
            byte[] encoded = new byte[frameSize];
            speexWriter.start(speexPath);
            in = new BufferedInputStream(new FileInputStream(wavPath));
            in.skip(WAV_HEADER_SIZE);
            int read;
            while ((read = readFully(in, pcm)) > 0) {
                int count = read / 2;
                for (int i = 0; i < count; i++) {
                    samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                }
                for (int i = count; i < frameSize; i++) {
                    samples[i] = 0;
                }
                int size = NativeBridge.encodeBySpeex(samples, 0, encoded, frameSize);
                speexWriter.writeTag(encoded, size);
                frames++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            frames = 0;
        } finally {
            speexWriter.stop();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                NativeBridge.closeSpeex();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return frames > 0 ? speexPath : null;
    }

    private static int readFully(InputStream in, byte[] buffer) throws java.io.IOException {
        int total = 0;
        int n;
        while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
            total += n;
        }
        return total;
    }

    private static String toSpeexPath(String wavPath) {
        int dot = wavPath.lastIndexOf('.');
        return (dot > wavPath.lastIndexOf(File.separatorChar) ? wavPath.substring(0, dot) : wavPath) + ".spx";
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String speexPath) {
        onSpeexConverted(speexPath);
    }

    protected void onSpeexConverted(String speexPath) {
    }
}
