package me.papa.model;

import android.net.Uri;

import java.io.File;

/**
 * A photo on the device: its file, and the content uri under which it is stored in the media
 * store when it has one (a cropped or picked image is known by its path alone).
 */
public class LocalImageInfo {
    private File imageFile;
    private Uri imageUri;

    public LocalImageInfo(String imagePath) {
        this(new File(imagePath.startsWith("file:") ? Uri.parse(imagePath).getPath() : imagePath), null);
    }

    public LocalImageInfo(File imageFile, Uri imageUri) {
        this.imageFile = imageFile;
        this.imageUri = imageUri;
    }

    public File getImageFile() {
        return imageFile;
    }

    public Uri getImageUri() {
        return imageUri;
    }
}
