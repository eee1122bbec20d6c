package me.papa.task;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import me.papa.model.PhotoTemplate;
import me.papa.pendingpost.PendingPostFactory;
import me.papa.service.PhotoTemplateService;

/**
 * Builds the PhotoTemplate of a co-publish: the composed picture handed to execute is written to
 * the draft folder in the upload format, and the template joins it with the recorded audio. It is
 * put in PhotoTemplateService's list, where the service's actions find it by key. The result is
 * null when the picture could not be written.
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
        if (!imageFile.isFile() || imageFile.length() == 0) {
            return null;
        }
        PhotoTemplate template = PhotoTemplate.create(key, imageFile.getPath(), audioFilePath, rawAudioFilePath);
        PhotoTemplateService.putPhotoTemplate(template);
        return template;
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
