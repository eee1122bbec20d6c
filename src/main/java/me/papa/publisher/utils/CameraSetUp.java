package me.papa.publisher.utils;

import android.view.View;

import me.papa.fragment.BaseFragment;
import me.papa.model.LocalImageInfo;

/**
 * The camera of the publisher pages: the same camera as publish.utils.CameraSetUp, reporting the
 * photo through this package's listener.
 */
public class CameraSetUp extends me.papa.publish.utils.CameraSetUp {

    public interface CameraTakePhotoListener {
        void onPhotoToken(LocalImageInfo localImageInfo);
    }

    private CameraTakePhotoListener listener;

    public CameraSetUp(BaseFragment fragment, View rootView) {
        super(fragment, rootView);
    }

    public void setCameraTakePhotoListener(CameraTakePhotoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void deliverPhoto(LocalImageInfo photo) {
        if (listener != null) {
            listener.onPhotoToken(photo);
        }
    }
}
