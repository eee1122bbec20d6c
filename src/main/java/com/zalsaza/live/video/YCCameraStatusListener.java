package com.zalsaza.live.video;

/**
 * Camera events of CameraClient, set through YCMedia.setCameraStatusListener. They arrive on the
 * camera's thread, not on the caller's.
 */
public interface YCCameraStatusListener {
    void onPreviewCreated(YCVideoPreview preview);

    void onPreviewStartSuccess();

    void onPreviewStartFailed();

    void onPreviewStopped();

    void onOpenCameraFailed();

    void onVideoRecordStarted();

    void onVideoRecordStopped();
}
