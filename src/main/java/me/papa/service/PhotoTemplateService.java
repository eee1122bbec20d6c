/*
 * Keeps a process-wide map of photo templates, keyed by string and backed by a JSON file, and runs
 * their media work in an IntentService. Static entry points such as upload, download, configure,
 * saveDraft, transcode and remove put a template key and an action code into an intent.
 * onHandleIntent then looks the template up in the shared map, dispatches on the action, and
 * always calls persistTemplates afterwards. Publishing first uploads image and audio to get server
 * ids and then posts those ids; the outcome goes into the template's status field and is reported
 * through the single static listener. The map loads lazily from disk on first access, and a static
 * cancel flag makes queued intents return early until takeCanceled clears it.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.HttpResponseCode;
import me.papa.api.RequestParams;
import me.papa.audio.utils.AudioUtil;
import me.papa.jni.NativeBridge;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.model.PhotoTemplate;
import me.papa.pendingpost.PendingPost;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.FileUtils;
import me.papa.utils.LibwebpUtil;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.SendReport;
import me.papa.utils.Toaster;

public class PhotoTemplateService extends IntentService {

    public static final String TAG = "PhotoTemplateService";
    private static final String INTENT_EXTRA_PERFORM_ACTION = "me.papa.PhotoTemplateService.INTENT_EXTRA_PERFORM_ACTION";
    public static final String INTENT_EXTRA_TEMPLATE_ID = "me.papa.PhotoTemplateService.INTENT_EXTRA_TEMPLATE_ID";
    public static final String INTENT_EXTRA_PHOTO_TEMPLATE_KEY = "me.papa.PhotoTemplateService.INTENT_EXTRA_PHOTO_TEMLATE_ID";
    /**
     * File name passed to FileUtils.generateDraftFile by both persistTemplates and loadTemplates,
     * so both read and write the same file.
     */
    private static final String PHOTO_TEMPLATE_FILE = "photo_template.json";
    /**
     * Action codes travel in INTENT_EXTRA_PERFORM_ACTION. An intent without that extra reads as 0,
     * so it runs the upload path.
     */
    private static final int PERFORM_ACTION_UPLOAD = 0;
    private static final int PERFORM_ACTION_DOWNLOAD = 1;
    private static final int PERFORM_ACTION_PUBLISH = 2;
    private static final int PERFORM_ACTION_REMOVE = 3;
    private static final int PERFORM_ACTION_SAVE_DRAFT = 4;
    private static final int PERFORM_ACTION_AUDIO_TRANSCODE = 5;

    public static final String INTENT_ACTION_DRAFT_DELETED = "me.papa.PhotoTemplateService.INTENT_ACTION_DRAFT_DELETED";

    /**
     * Created lazily by getTemplateMap through loadTemplates, always as a ConcurrentHashMap.
     * clearPhotoTemplateMap sets it back to null, so the next access reloads it from disk. Because
     * it is static, every service instance and every caller shares it.
     */
    private static Map<String, PhotoTemplate> templateMap;
    /**
     * Single static callback. setListener replaces the previous one, and every notification checks
     * it for null first.
     */
    private static ConfigureTemplateListener listener;

    /**
     * Set by setCanceled and cleared only by takeCanceled. While it is set, handleAction drops
     * every intent and publishTemplate skips posting after its upload.
     */
    private static boolean canceled = false;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted here (toasts and
     * onError callbacks) run off the worker thread that runs onHandleIntent.
     */
    private Handler handler;

    public PhotoTemplateService() {
        super(TAG);
    }

    private int getPerformAction(Intent intent) {
        return intent.getIntExtra(INTENT_EXTRA_PERFORM_ACTION, 0);
    }

    private static File getDraftFile(String key) {
        // The extension is the string form of the compress format that LibwebpUtil reports, which
        // is the same format saveBitmap encodes with, so the file name and its content agree.
        File file = new File(FileUtils.getDraftFilePath(key, "." + LibwebpUtil.getDefaultFormat()));
        return file;
    }

    /**
     * Uploads one local file and returns the server's "response" text. It returns null for an
     * empty path, no response, a non-200 status or an empty body. The form field is "image" when
     * the expanded path starts with the expanded "upload/image", otherwise "audio". Errors during
     * the transfer are only printed and turn into null, but a body that is not valid JSON makes
     * readValue throw an IOException to the caller.
     */
    private String uploadFile2(String path, String filePath) throws IOException {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        path = ApiUrlHelper.expandPath(path);

        String response = null;
        try {
            String paramName = "audio";
            if (path.startsWith(ApiUrlHelper.expandPath("upload/image"))) {
                paramName = "image";
            }

            Map<String, String> fileMap = new HashMap<>();
            fileMap.put(paramName, filePath);
            HttpResponse httpResponse = ApiHttpClient.getInstance().uploadBigFile(path, null, fileMap);

            if (null == httpResponse) {
                return null;
            }

            // A response with no status line is read as if it were 200.
            if (httpResponse.getStatusLine() == null ||
                    httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                response = EntityUtils.toString(httpResponse.getEntity());
                // The body is read into a string before consume, because consume releases the
                // entity's content.
                EntityUtils.consume(httpResponse.getEntity());
            } else {
                EntityUtils.consume(httpResponse.getEntity());
                Log.e(TAG, "uploadFile(), Bad response from server.");
                response = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(response)) {
            return null;
        }

        CustomObjectMapper mapper = CustomObjectMapper.getInstance();

        JsonNode tree = mapper.readValue(response, JsonNode.class);
        if (tree != null && tree.get("response") != null) {
            // textValue gives null when the "response" node is not a JSON string, so a numeric or
            // object response also yields null.
            return tree.get("response").textValue();
        }
        return null;
    }

    /**
     * Encodes at quality 100 in the default format. Failures are only printed and can leave a
     * partial or empty file at imageFile.
     */
    private static void saveBitmap(File imageFile, Bitmap bmp) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bmp.compress(LibwebpUtil.getDefaultFormat(), 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the worker thread for PERFORM_ACTION_PUBLISH. When offline or on an IOException, it
     * sets the template's status to 3 and posts onError(0) to the main thread. Otherwise it
     * uploads the media and then, unless the cancel flag is set, posts the template. Success sets
     * status 4, deletes two cached timeline files and calls onSuccess directly on the worker
     * thread.
     */
    private void publishTemplate(final PhotoTemplate photoTemplate) {
        if (!NetworkUtil.hasConnection()) {
            markFailed(photoTemplate);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(R.string.error_network_unknown);
                    if (null != listener) {
                        listener.onError(0);
                    }
                }
            });
        } else {
            try {
                boolean success = uploadMedia(photoTemplate);
                // When the flag is set after the upload, the method returns without posting and
                // without changing the status. The new media ids are already stored on the
                // template and will be persisted.
                if (!isCanceled()) {
                    // Short-circuit: a failed upload skips postPhotoTemplate entirely.
                    success = success && postPhotoTemplate(photoTemplate);
                    if (success) {
                        photoTemplate.setStatus(4);

                        // 删掉缓存
                        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "timeline_v4.json");
                        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "profile_timeline.json");
                        if (null != listener) {
                            listener.onSuccess(photoTemplate);
                        }
                    } else {
                        markFailed(photoTemplate);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                markFailed(photoTemplate);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onError(0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds an explicit intent for this service carrying the action code and, when a template is
     * given, its key. A null template yields an intent with no key.
     */
    private static void sendAction(PhotoTemplate photoTemplate, int action) {
        Intent intent = new Intent(AppContext.getContext(), PhotoTemplateService.class);
        intent.putExtra(INTENT_EXTRA_PERFORM_ACTION, action);
        if (null != photoTemplate) {
            intent.putExtra(INTENT_EXTRA_PHOTO_TEMPLATE_KEY, photoTemplate.getKey());
        }

        AppContext.getContext().startService(intent);
    }

    /**
     * A meta counts as an error only when its status is neither 0 nor STATUS_CODE_OK and its
     * message is non-empty. For example, an error status with an empty msg is treated as success.
     */
    private boolean hasErrorMeta(final Meta meta) {
        return meta != null
                && meta.getStatus() != 0
                && meta.getStatus() != HttpResponseCode.STATUS_CODE_OK
                && !TextUtils.isEmpty(meta.getMsg());
    }

    private String getTemplateId(Intent intent) {
        return intent.getStringExtra(INTENT_EXTRA_PHOTO_TEMPLATE_KEY);
    }

    /**
     * Removes the entry from the shared map, broadcasts INTENT_ACTION_DRAFT_DELETED locally, then
     * deletes the files on disk. The map entry goes first so the size check below sees the map
     * without this key.
     */
    private static void removeDraft(String key) {
        getTemplateMap().remove(key);

        Intent intent = new Intent(INTENT_ACTION_DRAFT_DELETED);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);

        // When no templates are left, the whole draft directory is emptied instead of being
        // matched file by file.
        if (getTemplateMap().size() == 0) {
            FileUtils.cleanDirectory(FileUtils.getDraftPath());
        } else {
            // The key is used as a regular expression followed by ".+". A file named exactly the
            // key is kept, while for key 123 a file named 123.png is deleted. Keys made from
            // currentTimeMillis are digit strings, which contain no regex metacharacters.
            String regrex = "^" + key + ".+";
            try {
                final File photoFile = FileUtils.getDraftPath();
                if (photoFile.exists()) {
                    File[] files = photoFile.listFiles();
                    if (files != null && files.length > 0) {
                        for (final File f : files) {
                            if (f.exists() && !f.isDirectory() && f.getName().matches(regrex)) {
                                f.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers a PendingPost built from the template's key, image path, encoded and raw audio
     * paths, audio duration and tags. It stores the pending post's key back on the template so the
     * two stay linked.
     */
    private void createPendingPost(PhotoTemplate photoTemplate) {
        PendingPost pendingPost = PendingPost.create(
                photoTemplate.getKey(),
                photoTemplate.getImageFilePath(),
                photoTemplate.getAudioFilePath(),
                photoTemplate.getRawAudioFilePath());
        pendingPost.setAudioDuration(photoTemplate.getRawAudioLength());
        pendingPost.setTagJsonString(photoTemplate.getTagJsonString());
        photoTemplate.setPendingPostKey(pendingPost.getKey());
        PendingPostService.putPendingPost(pendingPost);
    }

    /**
     * Static and synchronized on the class, like getTemplateMap, so a write never overlaps the
     * lazy load. The old file is deleted first, so if the map is still null the method returns
     * with no file left. Every error is only printed and leaves whatever partial file was written.
     */
    private static synchronized void persistTemplates() {
        FileOutputStream fos = null;
        try {
            File file = FileUtils.generateDraftFile(PHOTO_TEMPLATE_FILE, "");
            if (file.exists()) {
                file.delete();
            }

            if (templateMap == null) {
                Log.e(TAG, "PhotoTemplate map is null during serialization");
                return;
            }

            file.createNewFile();
            fos = new FileOutputStream(file);
            ObjectMapper mapper = new ObjectMapper();
            // The file is written with a plain ObjectMapper. loadTemplates reads it back with
            // unknown properties ignored.
            mapper.writeValue(fos, templateMap);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found wile getting output stream for " + PHOTO_TEMPLATE_FILE, e);
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the template up by the intent's key before checking the cancel flag. An unknown key
     * logs and returns, and an unhandled action code throws, which onHandleIntent catches. In both
     * cases the finally block there still persists the map.
     */
    private void handleAction(Intent intent) {

        int action = getPerformAction(intent);
        // The map is a ConcurrentHashMap, whose get throws NullPointerException for a null key. An
        // intent sent without a key therefore ends in onHandleIntent's catch rather than at the
        // null check below.
        PhotoTemplate photoTemplate = getPhotoTemplate(getTemplateId(intent));
        if (null == photoTemplate) {
            Log.e(TAG, "PhotoTemplate did not exist on handle intent");
            return;
        }
        if (isCanceled()) {
            return;
        }
        switch (action) {
            case PERFORM_ACTION_UPLOAD:
                uploadTemplate(photoTemplate);
                break;
            case PERFORM_ACTION_DOWNLOAD:
                downloadTemplate(photoTemplate);
                break;
            case PERFORM_ACTION_PUBLISH:
                publishTemplate(photoTemplate);
                break;
            case PERFORM_ACTION_REMOVE:
                removeTemplate(photoTemplate);
                break;
            case PERFORM_ACTION_SAVE_DRAFT:
                // The save-draft action runs publishWithRetry, which uploads media and posts the
                // draft to the server.
                publishWithRetry(photoTemplate);
                break;
            case PERFORM_ACTION_AUDIO_TRANSCODE:
                transcodeAudio(photoTemplate);
                break;
            default:
                throw new UnsupportedOperationException("Unhandled action");
        }
    }

    /**
     * Works like publishTemplate, but posts to the draft endpoint and, when co-publishing is
     * allowed, registers a pending post. With maxRetry at 1 the loop body runs once, so a failure
     * is marked with status 3 after a single attempt. An IOException here is only printed: the
     * status stays as it was and no listener is told.
     */
    private void publishWithRetry(final PhotoTemplate photoTemplate) {
        if (!NetworkUtil.hasConnection()) {
            markFailed(photoTemplate);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toaster.toastShort(R.string.error_network_unknown);
                    if (null != listener) {
                        listener.onError(0);
                    }
                }
            });
        } else {
            try {
                boolean success = false;
                int retryCount = 0;
                int maxRetry = 1;
                // Each pass uploads only what still lacks an id, because uploadMedia reuses stored
                // image and audio ids.
                while (!success && retryCount < maxRetry) {
                    success = uploadMedia(photoTemplate);
                    if (success) {
                        success = postPhotoDraft(photoTemplate);
                    }
                    // 不论是否发布成功，都应该先写本地
                    if (photoTemplate.isAllowCoPublish()) {
                        createPendingPost(photoTemplate);
                    }
                    if (success) {
                        photoTemplate.setStatus(4);
                        // 删掉缓存
                        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "timeline_v4.json");
                        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "profile_timeline.json");
                        if (null != listener) {
                            listener.onSuccess(photoTemplate);
                        }
                        return;
                    }
                    retryCount++;
                }
                markFailed(photoTemplate);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status 3 is the value the list getters treat as failed; getDraftPhotoTemplateList turns it
     * back into 2.
     */
    private void markFailed(final PhotoTemplate photoTemplate) {
        photoTemplate.setStatus(3);
    }

    /**
     * Called from onDestroy, so the final write runs in a background task instead of on the main
     * thread that calls onDestroy.
     */
    private void persistTemplatesAsync() {
        new BaseAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                persistTemplates();
                return null;
            }
        }.originalExecute();
    }

    /**
     * Uploads media without posting anything, and the result is ignored. Any ids obtained are
     * stored on the template and persisted by onHandleIntent. When offline it does nothing.
     */
    private void uploadTemplate(PhotoTemplate photoTemplate) {
        if (!NetworkUtil.hasConnection()) {
            return;
        }
        try {
            uploadMedia(photoTemplate);
        } catch (Exception e) {
            Log.e(TAG, "Photo template failed upload", e);
        }
    }

    private void removeTemplate(PhotoTemplate photoTemplate) {
        if (null != photoTemplate) {
            removeDraft(photoTemplate.getKey());
        }
    }

    /**
     * Returns templates with status 2 or 3, in the map's iteration order, which ConcurrentHashMap
     * does not define. It loads the map first if needed.
     */
    public static List<PhotoTemplate> getDraftAndFailedPhotoTemplateList() {
        final List<PhotoTemplate> list = new ArrayList<>(getTemplateMap().values());
        final List<PhotoTemplate> photoTemplateList = new ArrayList<>(list.size());
        for (final PhotoTemplate photoTemplate : list) {
            if (photoTemplate.getStatus() == 2) {
                photoTemplateList.add(photoTemplate);
            } else if (photoTemplate.getStatus() == 3) {
                photoTemplateList.add(photoTemplate);
            }
        }

        return photoTemplateList;
    }

    /**
     * Collects templates with status 2 and also resets every status 3 template to 2, so failed
     * items reappear as drafts. Null entries are skipped, and the result is sorted newest first by
     * createTime.
     */
    public static List<PhotoTemplate> getDraftPhotoTemplateList() {
        final List<PhotoTemplate> list = new ArrayList<>(getTemplateMap().values());
        final List<PhotoTemplate> photoTemplateList = new ArrayList<>(list.size());
        boolean modified = false;
        for (final PhotoTemplate photoTemplate : list) {
            if (photoTemplate != null) {
                if (photoTemplate.getStatus() == 2) {
                    photoTemplateList.add(photoTemplate);
                } else if (photoTemplate.getStatus() == 3) {
                    modified = true;
                    photoTemplate.setStatus(2);
                    photoTemplateList.add(photoTemplate);
                }
            }
        }
        // The status changes exist only in memory until this call. saveDraft(null) queues an
        // intent without a key, and whatever its handling does, the finally block in
        // onHandleIntent writes the map to disk.
        if (modified) {
            saveDraft(null);
        }
        Comparator<PhotoTemplate> comparator = new Comparator<PhotoTemplate>() {
            public int compare(PhotoTemplate p1, PhotoTemplate p2) {
                // Sorts descending by createTime. For p1 at 100 and p2 at 200, 200 - 100 > 0 gives
                // 1, so p1 sorts after p2.
                return p2.getCreateTime() - p1.getCreateTime() > 0 ? 1 : p2.getCreateTime() == p1.getCreateTime() ? 0 : -1;
            }
        };
        try {
            Collections.sort(photoTemplateList, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return photoTemplateList;
    }

    /**
     * Loads the map on first use. A null id throws, because the map is a ConcurrentHashMap.
     */
    public static PhotoTemplate getPhotoTemplate(String templateId) {
        return getTemplateMap().get(templateId);
    }

    /**
     * Keeps templates with status 4 and 3, and keeps status 1 templates, changing them to 3 once
     * they are older than the limit. Status 2 templates are left out. Status 0 entries are
     * thinned: in single mode all of them are removed from the shared map, otherwise only the
     * first one met is kept and the rest are removed. The result is sorted newest first.
     */
    public static List<PhotoTemplate> getReadyPhotoTemplateList(boolean singleMode) {
        final List<PhotoTemplate> list = new ArrayList<>(getTemplateMap().values());
        final Map<String, PhotoTemplate> templateMap = getTemplateMap();
        final List<PhotoTemplate> photoTemplateList = new ArrayList<>(list.size());
        final long checkDuration = 20 * 60 * 1000;// 20分钟 60秒 1000毫秒
        boolean singleFlag = false;
        for (final PhotoTemplate photoTemplate : list) {
            if (photoTemplate.getStatus() == 4 ||
                    photoTemplate.getStatus() == 3) {
                photoTemplateList.add(photoTemplate);
            } else if (photoTemplate.getStatus() == 1) {
                final long currentTime = System.currentTimeMillis();
                // With the 1,200,000 ms limit, a template created at time T becomes status 3 when
                // it is read after T + 1,200,000.
                if (currentTime - photoTemplate.getCreateTime() > checkDuration) {
                    photoTemplate.setStatus(3);
                    // saveDraft queues PERFORM_ACTION_SAVE_DRAFT, so this also starts a
                    // publishWithRetry attempt for the timed-out template.
                    saveDraft(photoTemplate);
                }
                photoTemplateList.add(photoTemplate);
            } else if (photoTemplate.getStatus() == 0) {
                if (singleMode || singleFlag) {
                    // Which entry counts as first depends on the map's iteration order, which
                    // ConcurrentHashMap does not fix. Removals here reach disk only at the next
                    // persistTemplates.
                    templateMap.remove(photoTemplate.getKey());
                } else {
                    photoTemplateList.add(photoTemplate);
                    singleFlag = true;
                }
            }
        }

        Collections.sort(photoTemplateList, new Comparator<PhotoTemplate>() {
            @Override
            public int compare(PhotoTemplate lhs, PhotoTemplate rhs) {
                // Gives the same newest-first order as getDraftPhotoTemplateList, using a direct
                // comparison instead of a subtraction.
                return rhs.getCreateTime() > lhs.getCreateTime() ? 1 : rhs.getCreateTime() == lhs.getCreateTime() ? 0 : -1;
            }
        });

        return photoTemplateList;
    }

    /**
     * Downloads the remote audio A to a temporary mp3 and decodes it into a wav file behind a wave
     * header. It appends the bytes of local audio B when that path is set, then fixes the header
     * length. Both files are named by the MD5 of the URL, so downloading the same URL again
     * overwrites the earlier result. After decoding, the mp3 is deleted; on success the wav path
     * becomes the raw audio path, otherwise the wav is deleted too.
     */
    private boolean downloadAudio(final PhotoTemplate photoTemplate) {
        final String audioUrl = photoTemplate.getAudioInfoA().getUrl();
        boolean isSaveSuccess = true;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        String translator = AudioUtil.getMd5(audioUrl);
        String mp3FilePath = FileUtils.getAudioFilePath(this, translator, ".mp3");
        String wavFilePath = FileUtils.getAudioFilePath(this, translator, ".wav");
        File mp3File = new File(mp3FilePath);
        File wavFile = new File(wavFilePath);
        // Files left from an earlier run are removed first, so a failure here does not leave old
        // data under these names.
        if (mp3File.exists()) {
            mp3File.delete();
        }
        if (wavFile.exists()) {
            wavFile.delete();
        }
        try {
            HttpResponse httpResponse = ApiHttpClient.getInstance().get(audioUrl);
            if (httpResponse == null) {
                isSaveSuccess = false;
            } else if (NetworkUtil.isResponseError(httpResponse)) {
                EntityUtils.consume(httpResponse.getEntity());
                isSaveSuccess = false;
            } else {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity == null) {
                    return false;
                }
                bis = new BufferedInputStream(httpEntity.getContent());
                fos = new FileOutputStream(mp3FilePath);
                byte[] buf = new byte[8192];
                int ch = 0;
                // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
                while ((ch = bis.read(buf)) != -1) {
                    fos.write(buf, 0, ch);
                }
                try {
                    EntityUtils.consume(httpEntity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSaveSuccess = false;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                    // Cleared so that the second stage's null check only sees the stream opened
                    // for audio B.
                    bis = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSaveSuccess = false;
                }
            }

            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    isSaveSuccess = false;
                }
            }
        }

        if (isSaveSuccess) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(wavFile, "rw");

                // The header is written first as a placeholder; writeBackToHeader fills in the
                // length once the total is known.
                AudioUtil.writeWaveHeader(raf);
                // The native decoder receives each path together with its length. Its return value
                // starts the running total n, and the B bytes are added to it below.
                int n = NativeBridge.mp3ToPcmByMad(mp3FilePath,
                        mp3FilePath.length(), wavFilePath,
                        wavFilePath.length(), 0);
                // 第二段音频追加到解码结果之后
                raf.seek(wavFile.length());
                if (!TextUtils.isEmpty(photoTemplate.getAudioFilePathB())) {
                    bis = new BufferedInputStream(
                            new FileInputStream(photoTemplate
                                    .getAudioFilePathB()));
                }
                if (bis != null) {
                    byte[] buf = new byte[8192];
                    int ch = 0;
                    while ((ch = bis.read(buf)) != -1) {
                        n += ch;
                        raf.write(buf, 0, ch);
                    }
                }
                // A total below 1 means neither decoding nor appending produced any data, so the
                // result is discarded.
                if (n < 1) {
                    isSaveSuccess = false;
                } else {
                    AudioUtil.writeBackToHeader(raf, n, false);
                    isSaveSuccess = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                isSaveSuccess = false;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSaveSuccess = false;
                    }
                }

                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (mp3File.exists()) {
            mp3File.delete();
        }

        if (isSaveSuccess) {
            photoTemplate.setRawAudioFilePath(wavFilePath);
            return true;
        }
        if (wavFile.exists()) {
            wavFile.delete();
        }
        return false;
    }

    /**
     * Forces the lazy load, so the first call may read the JSON file.
     */
    public static boolean hasPhotoTemplate() {
        final Map<String, PhotoTemplate> map = getTemplateMap();
        return map.size() > 0;
    }

    /**
     * Makes sure the template has server ids for its image and audio, uploading only what is
     * missing. A failed image upload returns false before anything is stored, and audio is
     * uploaded only when there is a local audio path. Both ids are stored even when the audio part
     * fails, so a retry skips the image upload. Returns true only when an audio id exists at the
     * end. For example, a template with an image but no audio path and no audio id returns false.
     */
    private boolean uploadMedia(PhotoTemplate media) throws IOException {
        String imageUrl = media.getImageId();
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = uploadFile2("upload/image",
                    media.getImageFilePath());
            if (TextUtils.isEmpty(imageUrl)) {
                return false;
            }
        }

        String audioUrl = media.getAudioId();
        if (TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(media.getAudioFilePath())) {
            audioUrl = uploadFile2("upload/audio",
                    media.getAudioFilePath());
        }
        media.setImageId(imageUrl);
        media.setAudioId(audioUrl);

        if (TextUtils.isEmpty(audioUrl)) {
            return false;
        }
        return true;
    }

    public static boolean isCanceled() {
        return canceled;
    }

    /**
     * Posts the image id, audio id and invite code to the v2 draft endpoint. It returns false on
     * no response, a non-200 status, an empty body or an error meta; for an error meta it also
     * posts a toast and onError with the meta's code to the main thread. Otherwise it returns
     * true, whether or not a response node is present, and sends a log report carrying the raw
     * body.
     */
    private boolean postPhotoDraft(PhotoTemplate photoTemplate) throws IOException {
        RequestParams params = new RequestParams();
        params.put("image", photoTemplate.getImageId());
        params.put("audio", photoTemplate.getAudioId());
        params.put("code", photoTemplate.getInviteCode());
        HttpResponse httpResponse = ApiHttpClient.getInstance().post(
                ApiUrlHelper.expandPath("photo/draft", false, true,
                        "/api/v2/"), params);
        if (null == httpResponse) {
            return false;
        }
        // As in uploadFile2, a missing status line falls through to the body-reading branch.
        if (httpResponse.getStatusLine() != null
                && httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(httpResponse.getEntity());
            SendReport.commonLogReport(TAG + " 请求返回非200 ,statusLine= " + httpResponse.getStatusLine().toString());
            return false;
        } else {
            String result = EntityUtils.toString(httpResponse.getEntity());
            EntityUtils.consume(httpResponse.getEntity());
            if (TextUtils.isEmpty(result)) {
                SendReport.commonLogReport(TAG + " 请求返回200了，但是内容是空的");
                return false;
            } else {
                CustomObjectMapper mapper = CustomObjectMapper.getInstance();
                JsonNode tree = mapper.readValue(result, JsonNode.class);
                if (tree != null) {
                    JsonNode metaNode = tree.get("meta");
                    if (metaNode != null) {
                        final Meta meta = mapper.treeToValue(metaNode, Meta.class);
                        if (hasErrorMeta(meta)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.toastShort(meta.getMsg());
                                    if (null != listener) {
                                        listener.onError(meta.getCode());
                                    }
                                }
                            });
                            return false;
                        }
                    }

                    JsonNode responseNode = tree.get("response");
                    if (responseNode != null) {
                        PhotoTemplate photoTemplate2 = mapper.treeToValue(responseNode, PhotoTemplate.class);
                    }
                }

                SendReport.commonLogReport(TAG + " 解析返回数据出错 ，原始数据是 = " + result);
                return true;
            }
        }
    }

    /**
     * Posts the media ids, the frame and sticker ids, the two permission flags and the tags to the
     * v2 template endpoint. The return value follows the same rules as postPhotoDraft.
     */
    private boolean postPhotoTemplate(PhotoTemplate photoTemplate) throws IOException {

        boolean success = false;
        RequestParams params = new RequestParams();
        params.put("image", photoTemplate.getImageId());
        params.put("audio", photoTemplate.getAudioId());
        params.put("photoFrame", photoTemplate.getPhotoTemplateId());
        params.put("sticker", photoTemplate.getStickerId());
        params.put("publish", String.valueOf(photoTemplate.isAllowCoPublish()));
        params.put("recommend", String.valueOf(photoTemplate.isAllowRecommend()));
        String tagStr = photoTemplate.getTagJsonString();
        if (!TextUtils.isEmpty(tagStr)) {

            // Tags are comma-separated. Each one is trimmed and gathered in a LinkedHashSet, which
            // keeps first-seen order and drops entries that compare equal, then the set is added
            // to the params as one list of "tag" entries. For example, "a, b,a" yields the values
            // a, b, a before de-duplication.
            String[] tags = tagStr.split(",");
            List<ParamsInfo> list = new ArrayList<>();
            Set<ParamsInfo> tagSet = new LinkedHashSet<>();
            for (int i = 0; i < tags.length; i++) {
                ParamsInfo tagInfo = new ParamsInfo("tag", tags[i].trim());
                tagSet.add(tagInfo);
            }
            list.addAll(tagSet);
            params.put(list);
        }
        HttpResponse httpResponse = ApiHttpClient.getInstance().post(
                ApiUrlHelper.expandPath("photo/template", false, true,
                        "/api/v2/"), params);
        if (null == httpResponse) {
            return false;
        }
        if (httpResponse.getStatusLine() != null
                && httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(httpResponse.getEntity());
            SendReport.commonLogReport(TAG + " 请求返回非200 ,statusLine= " + httpResponse.getStatusLine().toString());
        } else {
            String result = EntityUtils.toString(httpResponse.getEntity());
            EntityUtils.consume(httpResponse.getEntity());
            if (TextUtils.isEmpty(result)) {
                SendReport.commonLogReport(TAG + " 请求返回200了，但是内容是空的");
                success = false;
            } else {
                CustomObjectMapper mapper = CustomObjectMapper.getInstance();
                JsonNode tree = mapper.readValue(result, JsonNode.class);
                if (tree != null) {
                    JsonNode metaNode = tree.get("meta");
                    if (metaNode != null) {
                        final Meta meta = mapper.treeToValue(metaNode, Meta.class);
                        if (hasErrorMeta(meta)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toaster.toastShort(meta.getMsg());
                                    if (null != listener) {
                                        listener.onError(meta.getCode());
                                    }
                                }
                            });
                            return false;
                        }
                    }

                    JsonNode responseNode = tree.get("response");
                    if (responseNode != null) {

                        PhotoTemplate photoTemplate2 = mapper.treeToValue(responseNode, PhotoTemplate.class);
                    }
                }

                SendReport.commonLogReport(TAG + " 解析返回数据出错 ，原始数据是 = " + result);
                success = true;
            }
        }
        return success;
    }

    /**
     * Re-encodes the raw wav into the file at the audio path through AudioUtil.wavToSpeex,
     * starting from a fresh empty file. It then clears the audio id so the next uploadMedia
     * uploads the new file instead of reusing the old id.
     */
    private void transcodeAudio(PhotoTemplate photoTemplate) {
        File file = new File(photoTemplate.getAudioFilePath());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                file.delete();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioUtil.wavToSpeex(photoTemplate.getRawAudioFilePath(), photoTemplate.getAudioFilePath());
        photoTemplate.setAudioId(null);
    }

    /**
     * 以当前时间为key生成PhotoTemplate
     *
     * @param bmp           需要保存为草稿图片的图像
     * @param audioFilePath 录音文件在磁盘上的绝对路径
     */
    public static PhotoTemplate make(Context context,
                         Bitmap bmp, String audioFilePath,
                         String rawAudioFilePath) {

        // Two calls in the same millisecond produce the same key, and putPhotoTemplate would then
        // replace the first template with the second.
        String key = String.valueOf(System.currentTimeMillis());
        return make(context, bmp, key, audioFilePath, rawAudioFilePath);
    }

    /**
     * Writes only the image file and builds the template object. The template is not in the shared
     * map until putPhotoTemplate, upload or download is called. The image path is set even when
     * bmp is null and no file was written.
     */
    public static PhotoTemplate make(Context context,
                     Bitmap bmp, String key,
                     String audioFilePath, String rawAudioFilePath) {

        if (TextUtils.isEmpty(key)) {
            key = String.valueOf(System.currentTimeMillis());
        }
        File imageFile = getDraftFile(key);
        if (null != bmp) {
            saveBitmap(imageFile, bmp);
        }
        PhotoTemplate photoTemplate = PhotoTemplate.create(key, imageFile.getPath(),
                audioFilePath, rawAudioFilePath);

        return photoTemplate;
    }

    /**
     * 将PhotoTemplate放入内存列表 首次调用时会从本地加载列表
     * @param photoTemplate 需要保存的PhotoTemplate
     */
    public static void putPhotoTemplate(PhotoTemplate photoTemplate) {
        // An existing template with the same key is replaced.
        String key = photoTemplate.getKey();
        Map<String, PhotoTemplate> templateMap = PhotoTemplateService.getTemplateMap();
        templateMap.put(key, photoTemplate);
    }

    /**
     * 将指定Template删除
     * @param photoTemplateId 删除的PhotoTemplateId
     */
    public static void remove(String photoTemplateId) {
        // Unlike remove(PhotoTemplate), this always puts the key extra, even when the id is null.
        startService(photoTemplateId, PhotoTemplateService.PERFORM_ACTION_REMOVE);
    }

    /**
     * 将指定Template删除
     * @param photoTemplate 删除的photoTemplate
     */
    public static void remove(PhotoTemplate photoTemplate) {
        sendAction(photoTemplate, PhotoTemplateService.PERFORM_ACTION_REMOVE);
    }

    public static void saveDraft(PhotoTemplate photoTemplate) {
        sendAction(photoTemplate, PERFORM_ACTION_SAVE_DRAFT);
    }

    /**
     * The flag stays set across intents until takeCanceled clears it.
     */
    public static void setCanceled() {
        PhotoTemplateService.canceled = true;
    }

    public static void setListener(ConfigureTemplateListener listen) {

        listener = listen;
    }

    /**
     * Public variant of sendAction that takes a raw key, so callers can queue any action code.
     * Codes outside 0 to 5 end in the UnsupportedOperationException in handleAction.
     */
    public static void startService(String photoTemplateId, int action) {
        Intent intent = new Intent(AppContext.getContext(), PhotoTemplateService.class);
        intent.putExtra(INTENT_EXTRA_PERFORM_ACTION, action);
        intent.putExtra(INTENT_EXTRA_PHOTO_TEMPLATE_KEY, photoTemplateId);
        AppContext.getContext().startService(intent);
    }

    /**
     * Read-and-clear: returns the flag's value and resets it, so a second call right after returns
     * false.
     */
    public static boolean takeCanceled() {
        boolean cancled = canceled;
        if (cancled) {
            canceled = false;
        }
        return cancled;
    }

    /**
     * Skips transcoding when the template already has an audio id, because uploadMedia reuses a
     * stored id instead of uploading.
     */
    public static void transcode(PhotoTemplate photoTemplate) {
        if (!TextUtils.isEmpty(photoTemplate.getAudioId())) {
            Log.w(TAG, "have audio id  return audioId="
                    + photoTemplate.getAudioId());
            return;
        }
        sendAction(photoTemplate, PERFORM_ACTION_AUDIO_TRANSCODE);
    }

    /**
     * 上传图片 并保存草稿
     */
    public static void upload(PhotoTemplate photoTemplate) {
        // Added to the map before the intent is sent, so handleAction can find it by key.
        putPhotoTemplate(photoTemplate);
        sendAction(photoTemplate, PERFORM_ACTION_UPLOAD);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself once its queue is empty, so this runs after the last intent.
        // onHandleIntent has already persisted after each intent.
        persistTemplatesAsync();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exception from an action is printed and swallowed, so the write in finally still
        // happens and the worker moves on to the next intent.
        try {
            handleAction(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            persistTemplates();
        }
    }

    /**
     * Nulls the reference so the next getTemplateMap reloads from the JSON file. clear also
     * empties the old map for anyone still holding it.
     */
    public static void clearPhotoTemplateMap(){
        if (null != templateMap){
            templateMap.clear();
            templateMap = null;
        }
    }

    public static void configure(PhotoTemplate photoTemplate) {
        // Status 1 is the state that getReadyPhotoTemplateList changes to 3 after twenty minutes
        // if publishing has not moved it on.
        photoTemplate.setStatus(1);
        sendAction(photoTemplate, PERFORM_ACTION_PUBLISH);
    }


    /**
     * Reads the JSON from the draft location, or else from the app's files directory. In the
     * second case the old file is deleted after a successful load, so later writes go only to the
     * draft location. Unknown JSON fields are ignored. A read or parse error is printed and leaves
     * the map empty.
     */
    private static Map<String, PhotoTemplate> loadTemplates() {
        boolean shouldDelete = false;
        templateMap = new ConcurrentHashMap<>();
        try {
            File file = FileUtils.generateDraftFile(PHOTO_TEMPLATE_FILE, "");
            if(!file.exists()) {
                file = new File(AppContext.getContext().getFilesDir() + File.separator + PHOTO_TEMPLATE_FILE);
                if (!file.exists()) {
                    return templateMap;
                }
                shouldDelete = true;
            }
            FileInputStream fis = new FileInputStream(file);
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Map<String, PhotoTemplate> loaded = mapper.readValue(fis, mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, PhotoTemplate.class));
            templateMap.putAll(loaded);
            if (shouldDelete) {
                file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return templateMap;
    }

    /**
     * 获取 本地保存的PhotoTemplate 列表
     * @return 返回本地 PhotoTemplate 列表
     */
    private static synchronized Map<String, PhotoTemplate> getTemplateMap() {
        if (null == templateMap) {
            templateMap = loadTemplates();
        }

        return templateMap;
    }


    /**
     * 下载
     */
    public static void download(PhotoTemplate photoTemplate) {
        // Registered in the map first so the worker can find it by key.
        putPhotoTemplate(photoTemplate);
        sendAction(photoTemplate, PERFORM_ACTION_DOWNLOAD);
    }

    /**
     * When offline it does nothing. The download result is ignored, so on failure the template
     * keeps its previous raw audio path.
     */
    private void downloadTemplate(PhotoTemplate photoTemplate) {
        if (!NetworkUtil.hasConnection()) {
            return;
        }
        try {
            downloadAudio(photoTemplate);
        } catch (Exception e) {
            Log.e(TAG, "Photo template failed upload", e);
        }
    }

    /**
     * onError receives 0 for offline or I/O failures and the server meta's code for rejected
     * posts. onSuccess is called from the worker thread, not through the handler.
     */
    public interface ConfigureTemplateListener {

        void onError(int code);

        void onSuccess(PhotoTemplate photoTemplate);
    }
}
