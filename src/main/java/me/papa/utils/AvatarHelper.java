package me.papa.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.UpdateUserRequest;
import me.papa.api.request.UploadFileRequest;
import me.papa.model.UserInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;

/**
 * Lets the user take or pick a picture for an avatar or a profile background, crops it square
 * and uploads it. The request codes tell what the picture is for and where it comes from:
 * 21/22 the avatar (camera/gallery), 24/25 the background, 27/28 the avatar of a new account;
 * the crops come back under 23, 26 and 29.
 *
 * The uploaded image's id goes to the listener when there is one. Without one, an avatar or a
 * background is saved to the signed-in user at once (announced with ACTION_UPDATE_USER or
 * ProfileFragment.ACTION_UPDATE_BACKGROUND), and a new account's avatar is kept in UserStore and
 * announced with the local broadcast "update_avatar".
 */
public class AvatarHelper {
    public static final int REQUEST_AVATAR_CAMERA = 21;
    public static final int REQUEST_AVATAR_GALLERY = 22;
    public static final int REQUEST_AVATAR_CROP = 23;
    public static final int REQUEST_BACKGROUND_CAMERA = 24;
    public static final int REQUEST_BACKGROUND_GALLERY = 25;
    public static final int REQUEST_BACKGROUND_CROP = 26;
    public static final int REQUEST_REGISTER_CAMERA = 27;
    public static final int REQUEST_REGISTER_GALLERY = 28;
    public static final int REQUEST_REGISTER_CROP = 29;

    private static final String STATE_TEMP_FILE = "AvatarHelper.tempFile";
    private static final String ACTION_UPDATE_USER = "me.papa.fragment.update_user";
    private static final String ACTION_REGISTER_AVATAR = "update_avatar";

    private final Fragment fragment;
    private final AvatarHelperListener listener;
    private File tempFile;

    public AvatarHelper(Fragment fragment, Bundle savedInstanceState) {
        this(fragment, savedInstanceState, null);
    }

    public AvatarHelper(Fragment fragment, Bundle savedInstanceState, AvatarHelperListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_TEMP_FILE);
            if (!TextUtils.isEmpty(path)) {
                tempFile = new File(path);
            }
        }
    }

    private static boolean isCamera(int requestCode) {
        return requestCode == REQUEST_AVATAR_CAMERA || requestCode == REQUEST_BACKGROUND_CAMERA
                || requestCode == REQUEST_REGISTER_CAMERA;
    }

    private static boolean isGallery(int requestCode) {
        return requestCode == REQUEST_AVATAR_GALLERY || requestCode == REQUEST_BACKGROUND_GALLERY
                || requestCode == REQUEST_REGISTER_GALLERY;
    }

    /**
     * The crop code that follows a camera or gallery code: the next multiple of three up.
     */
    private static int cropCodeFor(int requestCode) {
        return requestCode + (isCamera(requestCode) ? 2 : 1);
    }

    /**
     * Opens the camera or the gallery, as the request code says.
     */
    public void show(int requestCode) {
        if (isCamera(requestCode)) {
            tempFile = CameraUtil.getPhotoOutputMediaFile(AppContext.getContext());
            if (tempFile != null) {
                CameraUtil.show(fragment, requestCode, tempFile);
            }
        } else if (isGallery(requestCode)) {
            tempFile = FileUtils.generateTempImageFile(AppContext.getContext());
            GalleryUtil.show(fragment, requestCode, tempFile);
        }
    }

    public void open(int requestCode) {
        show(requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (isCamera(requestCode)) {
            CameraUtil.handleFragmentResult(fragment, data, tempFile, cropCodeFor(requestCode));
        } else if (isGallery(requestCode)) {
            GalleryUtil.handleFragmentResult(fragment, data, tempFile, cropCodeFor(requestCode));
        } else if ((requestCode == REQUEST_AVATAR_CROP || requestCode == REQUEST_BACKGROUND_CROP
                || requestCode == REQUEST_REGISTER_CROP) && data != null && data.getAction() != null) {
            // CropperActivity answers with the address of the cropped file as the action.
            upload(requestCode, Uri.parse(data.getAction()));
        }
    }

    private void upload(final int cropCode, final Uri uri) {
        Bitmap bitmap = Utils.getBitmapFromUri(uri);
        if (bitmap == null || fragment.getActivity() == null) {
            Toaster.toastShort(R.string.send_request_failed);
            return;
        }
        new UploadFileRequest(fragment.getActivity(), fragment.getLoaderManager(), new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String fileId) {
                onUploaded(cropCode, fileId, uri);
            }

            @Override
            protected void onError(ApiResponse<String> response) {
                Toaster.toastShort(R.string.send_request_failed);
            }
        }).upload(bitmap);
    }

    private void onUploaded(int cropCode, String fileId, Uri uri) {
        if (TextUtils.isEmpty(fileId)) {
            return;
        }
        if (listener != null) {
            listener.onUploadFileId(fileId, uri);
        } else if (cropCode == REQUEST_REGISTER_CROP) {
            UserStore.getInstance(AppContext.getContext()).setRegisterChangeAvatar(fileId);
            UserStore.getInstance(AppContext.getContext()).setRegisterChangeAvatarUri(uri.toString());
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent(ACTION_REGISTER_AVATAR));
        } else if ((cropCode == REQUEST_AVATAR_CROP || cropCode == REQUEST_BACKGROUND_CROP) && fragment.getActivity() != null) {
            final boolean background = cropCode == REQUEST_BACKGROUND_CROP;
            UserInfo user = AuthHelper.getInstance().getCurrentUser();
            UpdateUserRequest request = new UpdateUserRequest(fragment.getActivity(), fragment.getLoaderManager(), new AbstractApiCallbacks<UserInfo>() {
                @Override
                protected void onSuccess(UserInfo updated) {
                    if (updated != null) {
                        AuthHelper.getInstance().saveCurrentUser(updated);
                        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(
                                new Intent(background ? ProfileFragment.ACTION_UPDATE_BACKGROUND : ACTION_UPDATE_USER));
                    }
                }

                @Override
                protected void onError(ApiResponse<UserInfo> response) {
                    Toaster.toastShort(R.string.send_request_failed);
                }
            });
            if (background) {
                request.getParams().put("background", fileId);
            }
            request.perform(null, user != null ? user.getSignature() : null, background ? null : fileId);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (tempFile != null) {
            outState.putString(STATE_TEMP_FILE, tempFile.getPath());
        }
    }

    public void saveInstanceState(Bundle outState) {
        onSaveInstanceState(outState);
    }

    public interface AvatarHelperListener {
        /**
         * The image at uri was uploaded and is known to the server as fileId.
         */
        void onUploadFileId(String fileId, Uri uri);
    }
}
