package me.papa.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import me.papa.model.PhotoTemplate;
import me.papa.pendingpost.PendingPostFactory;

/**
 * Builds the PhotoTemplate of a co-publish: the composed picture handed to execute is written to
 * the draft folder in the upload format, and the template joins it with the recorded audio. The
 * result is null when the picture could not be written.
 */
public class CreatePhotoTemplateTask extends BaseAsyncTask<Bitmap, Void, Object> {
    private final String audioFilePath;
    private final String rawAudioFilePath;

    public CreatePhotoTemplateTask(Context context, String audioFilePath, String rawAudioFilePath) {
        this.audioFilePath = audioFilePath;
        this.rawAudioFilePath = rawAudioFilePath;
    }

    @Override
    protected Object doInBackground(Bitmap... params) {
        Bitmap bitmap = params != null && params.length > 0 ? params[0] : null;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        String key = String.valueOf(System.currentTimeMillis());
        File imageFile = PendingPostFactory.getTempImageFile("template_" + key);
        File parent = imageFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        PendingPostFactory.saveImageToUpload(imageFile, bitmap);
        return PhotoTemplate.create(key, imageFile.getPath(), audioFilePath, rawAudioFilePath);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((PhotoTemplate) result);
    }

    protected void onPostExecute(PhotoTemplate template) {
        onTemplateCreated(template);
    }

    protected void onTemplateCreated(PhotoTemplate template) {
        handleTemplate(template);
    }

    protected void handleTemplate(PhotoTemplate template) {
    }
}
