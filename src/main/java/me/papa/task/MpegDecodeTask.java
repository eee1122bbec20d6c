package me.papa.task;

import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;

import me.papa.jni.NativeBridge;
import me.papa.publisher.fragment.PublishMusicHolderFragment;
import me.papa.utils.FileUtils;

/**
 * Decodes the MP3 at params[0] into the WAV file params[1]. The result is the WAV path, or null
 * when decoding failed or the task was cancelled (the native decoder is then stopped).
 */
public class MpegDecodeTask extends BaseAsyncTask<String, Void, Object> {
    /**
     * The native MP3 decoder; cancelling it stops a running decode.
     */
    public final NativeBridge decoder = new NativeBridge();
    protected boolean cancelable;
    protected PublishMusicHolderFragment.NavigateType navigateType;

    public MpegDecodeTask() {
        this(true, PublishMusicHolderFragment.NavigateType.Record);
    }

    public MpegDecodeTask(boolean cancelable, PublishMusicHolderFragment.NavigateType navigateType) {
        this.cancelable = cancelable;
        this.navigateType = navigateType;
    }

    @Override
    protected String doInBackground(String... params) {
        return decode(params[0], params[1]) ? params[1] : null;
    }

    /**
     * The WAV header is written first and given its sizes once the decoder has written the
     * samples after it.
     */
    static boolean decode(String mp3Path, String wavPath) {
        if (TextUtils.isEmpty(mp3Path) || TextUtils.isEmpty(wavPath) || !new File(mp3Path).isFile()) {
            return false;
        }
        RandomAccessFile wavFile = null;
        try {
            File wav = new File(wavPath);
            if (wav.exists()) {
                wav.delete();
            }
            File parent = wav.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            wavFile = new RandomAccessFile(wav, "rw");
            FileUtils.writeWavHeader(wavFile);
            int result = NativeBridge.mp3ToPcmByMad(mp3Path, mp3Path.length(), wavPath, wavPath.length(), 0);
            if (result < 1 || wavFile.length() <= 44) {
                FileUtils.closeSilently(wavFile);
                return false;
            }
            FileUtils.updateWavHeader(wavFile, (int) (wavFile.length() - 44));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            FileUtils.closeSilently(wavFile);
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        try {
            NativeBridge.cancelMP3ToPcmByMad();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String wavPath) {
    }
}
