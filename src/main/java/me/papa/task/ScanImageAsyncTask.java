package me.papa.task;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.papa.model.ImageFolder;
import me.papa.model.LocalImageModel;
import me.papa.model.MultipleImageInfo;

/**
 * Lists the pictures of the device, newest first, grouped by folder. The first folder stands for
 * all photos; each folder shows its newest picture. onScanFinished gets the result, or null when
 * the media store could not be read.
 */
public class ScanImageAsyncTask extends BaseAsyncTask<Long, Void, LocalImageModel> {
    private final Context context;

    public ScanImageAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected LocalImageModel doInBackground(Long... params) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            List<MultipleImageInfo> images = new ArrayList<MultipleImageInfo>();
            Map<String, ImageFolder> folders = new LinkedHashMap<String, ImageFolder>();
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                MultipleImageInfo image = new MultipleImageInfo();
                image.setPath(path);
                image.setMediaPath(path);
                images.add(image);
                String dir = new File(path).getParent();
                if (dir == null) {
                    continue;
                }
                ImageFolder folder = folders.get(dir);
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.setDir(dir);
                    folder.setFirstImagePath(path);
                    folders.put(dir, folder);
                }
                folder.setCount(folder.getCount() + 1);
            }
            ImageFolder allPhotos = new ImageFolder(true);
            allPhotos.setCount(images.size());
            if (!images.isEmpty()) {
                allPhotos.setFirstImagePath(images.get(0).getPath());
            }
            List<ImageFolder> folderList = new ArrayList<ImageFolder>();
            folderList.add(allPhotos);
            folderList.addAll(folders.values());
            LocalImageModel model = new LocalImageModel();
            model.setImageFolders(folderList);
            model.setMultipleImage(images);
            model.setTotalCount(images.size());
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPostExecute(LocalImageModel result) {
        onScanFinished(result);
    }

    protected void onScanFinished(LocalImageModel localImages) {
    }
}
