/*
 * Makes sure a cached WAV copy of a bundled audio filter exists, converting its MP3 when the WAV
 * is missing or no longer than 44 bytes. One shared instance keeps the last computed WAV path, the
 * conversion task, one audio library object and the listener. The asynchronous check starts a
 * background conversion behind a loading dialog and reports the end through the listener. The
 * synchronous check copies the MP3 out of the assets and decodes it on the calling thread. Read
 * the WAV path only after a check has run for the wanted filter.
 */
package me.papa.taskdecorator;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.utils.AudioUtil;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.jni.NativeBridge;
import me.papa.libaudio.AudioLibC;
import me.papa.task.Mp3ToWavTask;

public class MusicFilterInitializer {

    private static MusicFilterInitializer instance;

    /**
     * Creates the shared instance on first use; the lock stops two first callers from each
     * building their own.
     */
    public static synchronized MusicFilterInitializer getInstance() {
        if(instance==null) {
            instance = new MusicFilterInitializer();
        }
        return instance;
    }

    /**
     * Holds whatever the latest isInitialized or isInitializedSync call set, so it is null before
     * either runs and follows the filter checked last.
     */
    public String getWavMusicFilePath() {
        return wavPath;
    }

    /**
     * Returns true only when the WAV is already usable; otherwise it returns false at once and the
     * caller waits for the listener. For example, a first call for an unconverted filter starts a
     * conversion and returns false, and a second call while it runs starts nothing and also
     * returns false.
     */
    public boolean isInitialized(final FragmentActivity activity, String filterID) {
        boolean result = true;
        //文件不存在或是wave文件长度小于等于44
        String cachePath = AppContext.getContext().getCacheDir().getPath();
        wavPath = cachePath + File.separator + filterID + ".wav";
        String mp3Path = cachePath + File.separator + filterID + ".mp3";
        final File wavFile = new File(wavPath);
        File mp3File = new File(mp3Path);
        if (!wavFile.exists() || wavFile.length() <= 44) {
            if(audioLib==null) {
                audioLib = new AudioLibC();
            }
            // While a conversion is running, a new request shows no extra dialog and starts no
            // second task, even for a different filter.
            if(converterTask==null||converterTask.getStatus()!= AsyncTask.Status.RUNNING) {
                LoadingDialogFragment loading = LoadingDialogFragment.newInstance(R.string.waiting);
                loading.showLoading(activity.getSupportFragmentManager(), "MusicFilterInitializer");
                converterTask = new Mp3ToWavTask(audioLib) {
                    // Notifies the listener set at completion time, not at start, then closes the
                    // dialog opened above under the same tag.
                    protected void onConvertFinished(Void result) {
                        if(listener!=null) {
                            listener.onInitialized();
                        }
                        LoadingDialogFragment.dismissLoading(activity.getSupportFragmentManager(), "MusicFilterInitializer");
                    }

                    // AsyncTask runs this on the main thread, so the listener and the dialog are
                    // touched there.
                    @Override
                    protected void onPostExecute(Void result) {
                        onConvertFinished(result);
                    }
                };
                converterTask.originalExecute(filterID, mp3File.getPath(), wavPath);
            }
            // False even though conversion has just begun; the WAV is not ready until the listener
            // fires.
            result = false;
        }
        return result;
    }

    /**
     * Converts on the calling thread and blocks until done, yet still returns false afterwards, so
     * true only ever means the WAV was already present.
     */
    public boolean isInitializedSync(String filterID) {
        boolean result = true;
        String cachePath = AppContext.getContext().getCacheDir().getPath();
        wavPath = cachePath + File.separator + filterID + ".wav";
        String mp3Path = cachePath + File.separator + filterID + ".mp3";
        final File wavFile = new File(wavPath);
        File mp3File = new File(mp3Path);
        if(!wavFile.exists() || wavFile.length() <= 44) {
            if(audioLib==null) {
                audioLib = new AudioLibC();
            }
            BufferedInputStream in = null;
            RandomAccessFile random = null;
            RandomAccessFile wavfile = null;
            try {
                if(audioLib!=null&&(!TextUtils.isEmpty(filterID))&&(!TextUtils.isEmpty(mp3File.getPath()))&&(!TextUtils.isEmpty(wavPath))) {
                    in = new BufferedInputStream(AppContext.getContext().getAssets().open("filters/audio_filters/"+filterID+".mp3"));
                    File mp3 = new File(mp3File.getPath());
                    File wav = new File(wavPath);
                    // Old files are deleted first because the "rw" mode opens an existing file
                    // without shortening it, which could leave stale bytes after the new data.
                    if(mp3.exists()) {
                        mp3.delete();
                    }
                    if(wav.exists()) {
                        wav.delete();
                    }
                    random = new RandomAccessFile(mp3, "rw");
                    byte[] buffer = new byte[8192];
                    int size = 0;
                    while((size=in.read(buffer))>0) {
                        random.write(buffer, 0, size);
                    }
                    wavfile = new RandomAccessFile(wav, "rw");
                    // The header goes in before decoding and is patched afterwards with the value
                    // the native decoder returns.
                    AudioUtil.writeWaveHeader(wavfile);
                    final int result_wav = NativeBridge.mp3ToPcmByMad(mp3.getPath(), mp3.getPath().length(), wav.getPath(), wav.getPath().length(), 0);
                    AudioUtil.writeBackToHeader(wavfile, result_wav, true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (random != null) {
                    try {
                        random.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (wavfile != null) {
                    try {
                        wavfile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            result = false;
        }

        return result;
    }

    public void setListener(InitializerListener listener) {
        this.listener = listener;
    }

    private String wavPath;
    private Mp3ToWavTask converterTask;
    private AudioLibC audioLib;
    private InitializerListener listener;

    public interface InitializerListener {
        public void onInitialized();
    }
}
