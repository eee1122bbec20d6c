package me.papa.task;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Takes the picture as the filter view shows it (params[0]), to be saved with the post. The
 * result is that bitmap, or null when the view has none.
 */
public class SaveFilteredImageTask extends BaseAsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        if (params == null || params.length == 0 || !(params[0] instanceof GPUImageView)) {
            return null;
        }
        try {
            return ((GPUImageView) params[0]).a();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
