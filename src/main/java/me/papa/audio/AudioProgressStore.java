/*
 * Keeps an in-memory, process-wide record of playback positions per audio id, split into an online
 * map and an offline map inside one AudioProgressInfo. add schedules a task that asks the database
 * whether the audio is stored; when the task's result is applied, the position lands in the
 * offline map for stored audio and in the online map otherwise. delete clears the id from both
 * maps and calls updateToReadedByAudioId. getProgress prefers the offline entry.
 */
package me.papa.audio;

import android.text.TextUtils;

import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioInfo;
import me.papa.model.AudioProgressInfo;
import me.papa.task.BaseAsyncTask;

public class AudioProgressStore {
    private static AudioProgressStore instance;
    private static String TAG = "AudioProgressStore";

    /**
     * Lazily creates the one shared store; the lock makes concurrent first calls share the same
     * instance.
     */
    public static synchronized AudioProgressStore getInstance() {
        if (instance == null) {
            instance = new AudioProgressStore();
        }
        return instance;
    }

    private AudioProgressInfo progressInfo;

    public synchronized boolean add(AudioInfo audio) {
        // Only audio with a positive length is recorded, and the value passed on is its current
        // position.
        if (audio != null && audio.getLength() > 0) {
            return add(audio.getId(), audio.getPosition());
        }
        return false;
    }

    public synchronized boolean add(String audioId, long progress) {
        // An empty id or a progress of 0 or less is rejected with false.
        if (!TextUtils.isEmpty(audioId) && progress > 0) {
            // With no record yet, an empty one is installed but this call stores nothing and
            // returns false; positions are saved only on calls made after that.
            if (progressInfo == null) {
                setAudioProgressInfo(new AudioProgressInfo());
            } else {
                // true means the task was started; the maps change only later, when onPostExecute
                // applies its result.
                new SaveProgressTask(audioId, progress).originalExecute(new Void[0]);
                return true;
            }
        }
        return false;
    }

    private class SaveProgressTask extends BaseAsyncTask<Void, Void, Boolean> {

        private long progress;
        private String audioId;

        public SaveProgressTask(String audioId, long progress) {
            super();
            this.progress = progress;
            this.audioId = audioId;
        }

        protected Boolean queryStored(Void... args) {
            return MySqlLiteDataBase.getInstance().hasContain(audioId);
        }

        /**
         * For stored audio, the id moves to the offline map, keeping a position already held in
         * the online map over the new one. Otherwise it goes to the online map and any offline
         * entry is dropped. For example, with 30000 online and add(45000) for stored audio, the
         * offline map gets 30000.
         */
        protected void applyResult(Boolean result) {
            if (result) {
                long cach_progress;
                if (progressInfo.getPlayInfo().containsKey(audioId)) {
                    cach_progress = progressInfo.getPlayInfo().get(audioId);
                } else {
                    cach_progress = progress;
                }
                progressInfo.getOfflinePlayInfo().put(audioId, cach_progress);
                progressInfo.getPlayInfo().remove(audioId);
            } else {
                progressInfo.getPlayInfo().put(audioId, progress);
                progressInfo.getOfflinePlayInfo().remove(audioId);
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return queryStored(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }

    }

    /**
     * Creates an empty record if none exists, so both removals run against non-null maps.
     */
    public synchronized void delete(AudioInfo audio) {
        if (audio != null && !TextUtils.isEmpty(audio.getId())) {
            if (progressInfo == null) {
                setAudioProgressInfo(new AudioProgressInfo());
            }
            progressInfo.getOfflinePlayInfo().remove(audio.getId());
            progressInfo.getPlayInfo().remove(audio.getId());
            MySqlLiteDataBase.getInstance().updateToReadedByAudioId(audio.getId());
        }
    }

    public synchronized void delete(String audioId) {
        if (!TextUtils.isEmpty(audioId)) {
            if (progressInfo == null) {
                setAudioProgressInfo(new AudioProgressInfo());
            }

            progressInfo.getOfflinePlayInfo().remove(audioId);
            progressInfo.getPlayInfo().remove(audioId);
            MySqlLiteDataBase.getInstance().updateToReadedByAudioId(audioId);
        }
    }

    /**
     * Returns -1 when there is no record or the id is absent. Unboxing a null map value throws,
     * which is caught, and -1 is kept.
     */
    public long getProgress(String audioId) {
        long progress = -1;
        if (progressInfo != null) {
            if (progressInfo.getOfflinePlayInfo().containsKey(audioId)) {
                try {
                    progress = progressInfo.getOfflinePlayInfo().get(audioId);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else if (progressInfo.getPlayInfo().containsKey(audioId)) {
                try {
                    progress = progressInfo.getPlayInfo().get(audioId);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        return progress;
    }

    /**
     * Stores the audio's position, as add does.
     */
    public synchronized boolean save(AudioInfo audio) {
        return add(audio);
    }

    /**
     * The positions of offline audio, or null before any progress is loaded.
     */
    public java.util.LinkedHashMap<String, Long> getOffLineProgressInfo() {
        return progressInfo != null ? progressInfo.getOfflinePlayInfo() : null;
    }

    public AudioProgressInfo getAudioProgressInfo() {
        return progressInfo;
    }

    public void setAudioProgressInfo(AudioProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }
}
