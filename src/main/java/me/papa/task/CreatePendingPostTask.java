package me.papa.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;

import me.papa.pendingpost.PendingPost;
import me.papa.pendingpost.PendingPostFactory;

/**
 * Builds the PendingPost of a new post off the main thread: the audio files, the picture and the
 * key. A bitmap handed to execute is written to the draft folder in the upload format and becomes
 * the post's image; the picture it came from is kept as the raw image. onPendingPostCreated gets
 * the post, or null when it could not be built. The web template is set on the post by the caller.
 */
public class CreatePendingPostTask extends BaseAsyncTask {
    private String imageFilePath;
    private String audioFilePath;
    private String rawAudioFilePath;
    private String key;

    public CreatePendingPostTask(String audioFilePath, String rawAudioFilePath, String imageFilePath, String key) {
        this(null, imageFilePath, audioFilePath, rawAudioFilePath, null, key);
    }

    public CreatePendingPostTask(Context context, String imageFilePath, String audioFilePath, String rawAudioFilePath,
            String webTemplateId, String key) {
        this.imageFilePath = imageFilePath;
        this.audioFilePath = audioFilePath;
        this.rawAudioFilePath = rawAudioFilePath;
        this.key = key;
    }

    protected PendingPost createPendingPost(Object... params) {
        try {
            PendingPost pendingPost;
            if (TextUtils.isEmpty(imageFilePath)) {
                pendingPost = PendingPostFactory.make(key, audioFilePath, rawAudioFilePath);
            } else {
                if (TextUtils.isEmpty(key)) {
                    key = String.valueOf(System.currentTimeMillis());
                }
                pendingPost = PendingPost.create(key, imageFilePath, audioFilePath, rawAudioFilePath);
            }
            pendingPost.setRawImageFilePath(imageFilePath);

            Bitmap bitmap = params != null && params.length > 0 && params[0] instanceof Bitmap ? (Bitmap) params[0] : null;
            if (bitmap != null && !bitmap.isRecycled()) {
                File imageFile = PendingPostFactory.getTempImageFile(pendingPost.getKey());
                File parent = imageFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                PendingPostFactory.saveImageToUpload(imageFile, bitmap);
                if (imageFile.length() > 0) {
                    pendingPost.setImageFilePath(imageFile.getPath());
                }
            }
            return pendingPost;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void onPendingPostCreated(PendingPost pendingPost) {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return createPendingPost(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPendingPostCreated((PendingPost) result);
    }
}
