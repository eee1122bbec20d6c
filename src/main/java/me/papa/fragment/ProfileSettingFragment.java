/*
 * Lets the signed-in user edit their name, signature and avatar, and shows a QR code of their
 * profile URL that can be saved to the device or shared to WeChat. Text watchers and avatar
 * uploads turn the action bar's done button on or off through setSubmitEnable, which also records
 * the state in submitEnabled so a rebuilt action bar view keeps it. Pressing done checks the
 * lengths and sends an UpdateUserRequest; on success its callbacks store the new user and finish
 * the activity with RESULT_OK. The QR bitmap is created with the view, used by both the save and
 * share paths, and recycled in onDestroy unless a save is still running.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.UpdateUserRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.UserInfo;
import me.papa.qr.QrGenerator;
import me.papa.service.AuthHelper;
import me.papa.task.SaveImageTask;
import me.papa.utils.AvatarHelper;
import me.papa.utils.BitmapUtil;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;
import me.papa.wxapi.WechatShareListener;
import me.papa.wxapi.WechatShareUtil;

/**
 * Acts as the AvatarHelper listener, which receives the uploaded avatar id, and as the WeChat
 * share listener, which builds the share request.
 */
public class ProfileSettingFragment extends BaseFragment implements AvatarHelper.AvatarHelperListener,
        WechatShareListener {

    public static final String ARGUMENTS_KEY_EXTRA_USER_ID =
            "me.papa.fragment.ProfileFragment.EXTRA_USER_ID";
    /**
     * Assigned only when the action bar's right view is inflated, and the listeners are bound at
     * that point.
     */
    ActionbarButton doneButton;

    private UserInfo userInfo;
    private CircleImageView avatarView;
    private EditText usernameInput;
    private EditText descriptionInput;
    private ProgressBar progressBar;
    private AvatarHelper avatarHelper;

    private ImageView qrImage;
    private ViewGroup shareLayout;

    private ImageView wechatButton;
    private ImageView wechatCircleButton;
    private TextView saveButton;

    /**
     * Id of an avatar the user has just uploaded. When it is non-empty the done button stays
     * enabled and the id is sent with the update.
     */
    private String uploadedFileId;
    /**
     * Mirrors the done button's enabled flag so customViewRight can restore it on a newly inflated
     * button.
     */
    boolean submitEnabled;
    private String shareUrl;

    private Bitmap qrBitmap;
    /**
     * True from the moment the save task starts until onPostExecute runs. It stops onDestroy from
     * recycling a bitmap the task may still be writing.
     */
    private boolean savingQr;

    private WechatShareUtil wechatShareUtil;

    private void shareWechatFriend() {
        wechatShareUtil.shareToWechatFriend(getActivity());
    }

    private void shareWechatCircle() {
        wechatShareUtil.shareToWechatCircle(getActivity());
    }

    /**
     * Does nothing if the QR bitmap was never produced or has been recycled. The save button is
     * disabled until the task reports its path, so repeated taps can't start overlapping saves.
     */
    private void saveQrImage() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            saveButton.setEnabled(false);
            SaveImageTask imageTask = new SaveImageTask(this.getActivity().getContentResolver()) {

                @Override
                protected void onPostExecute(String imagePath) {
                    savingQr = false;
                    saveButton.setEnabled(true);
                    Toaster.toastLong(AppContext.getString(R.string.save_pic_to, imagePath));
                }
            };
            savingQr = true;
            imageTask.execute(qrBitmap);
        }
    }

    /**
     * Encodes shareUrl into qrImage. Only once a bitmap is actually shown is it kept for saving
     * and sharing and the share row made visible, so those buttons can't act on a missing image.
     */
    private void generateQrCode() {
        QrGenerator qrGenerator = new QrGenerator(qrImage, shareUrl) {
            @Override
            protected void showBitmap(Bitmap bitmap) {
                super.showBitmap(bitmap);
                qrBitmap = bitmap;
                shareLayout.setVisibility(View.VISIBLE);
            }
        };
        // The code is square and two thirds of the screen width. For example, a 1080 px wide
        // screen gives 2 * 1080 / 3 = 720 px per side.
        int width = 2 * PapaApplication.getScreenWidth() / 3;
        qrGenerator.originalExecute(width, width);
    }

    /**
     * The trimmed field text is what gets validated, compared with the stored name and sent.
     */
    private String getUsername() {
        return StringUtils.trim(usernameInput.getText().toString());
    }

    private String getDescription() {
        return StringUtils.trim(descriptionInput.getText().toString());
    }
    final void bindListeners() {
        usernameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled when the trimmed name is non-empty and differs from the stored name, or
                // when an avatar has been uploaded. For example, with the stored name "Tom",
                // typing " Tom " trims to "Tom" and disables submit unless an avatar id is
                // present.
                if ((!TextUtils.isEmpty(StringUtils.trim(s.toString())) && !StringUtils.equals(s.toString().trim(), userInfo.getName()))
                        || !TextUtils.isEmpty(uploadedFileId)) {
                    setSubmitEnable(true);
                } else {
                    setSubmitEnable(false);
                }
            }
        });
        descriptionInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Disables submit only when the signature matches the current one exactly
                // and no avatar was uploaded.
                if (StringUtils.equals(s.toString().trim(),userInfo.getSignature()) && TextUtils.isEmpty(uploadedFileId)) {
                    setSubmitEnable(false);
                } else {
                    setSubmitEnable(true);
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = getUsername();
                String userDescription = getDescription();
                // Sends a request only if something changed: a new non-empty name, a different
                // signature, or an uploaded avatar. Otherwise the tap does nothing.
                if ((!TextUtils.isEmpty(username) && !StringUtils.equals(username, userInfo.getName()))
                        || !StringUtils.equals(userDescription, userInfo.getSignature())
                        || !TextUtils.isEmpty(uploadedFileId)) {

                    // These checks run only after a change was found. An empty name is rejected
                    // even when only the signature changed. Names over 30 characters and
                    // signatures over 150 are also refused with a toast, and no request is sent.
                    if (TextUtils.isEmpty(username)) {
                        Toaster.toastLong(R.string.username_too_short);
                        return;
                    } else if (username.length() > 30) {
                        Toaster.toastLong(R.string.username_too_long);
                        return;
                    } else if(userDescription.length() > 150) {
                        Toaster.toastLong(R.string.usersignature_too_long);
                        return;
                    }
                    // The request goes through the fragment's LoaderManager, and UserInfoCallbacks
                    // handles the loading dialog, errors and success.
                    UpdateUserRequest request = new UpdateUserRequest(ProfileSettingFragment.this.getActivity(),
                            ProfileSettingFragment.this.getLoaderManager(), new UserInfoCallbacks());
                    request.perform(username, userDescription, uploadedFileId);
                }
            }
        });
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public String getTitle() {
                return getString(R.string.profile_setting);
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup parent) {
                // Inflated directly into the parent, so the returned view holds the done button.
                View customView = inflater.inflate(R.layout.actionbar_text, parent);
                doneButton = (ActionbarButton)customView.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);
                doneButton.setEnabled(submitEnabled);
                // Binding must come after doneButton is found, because the click listener is set
                // on it and the watchers call setSubmitEnable, which uses it.
                bindListeners();
                return  customView;
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profiles_setting;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The avatar helper sees every result first, for the camera or gallery pick. The publisher
        // helper then gets the same result only when this fragment uses one.
        avatarHelper.onActivityResult(requestCode, resultCode, data);
        if (needPublisher()) {
            getPublisherHelper().onFragmentResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Given savedInstanceState so it can restore the state it writes in onSaveInstanceState
        // below.
        avatarHelper = new AvatarHelper(this, savedInstanceState, this);
        // The current user supplies the initial field values and the baseline that edits are
        // compared with.
        userInfo = AuthHelper.getInstance().getCurrentUser();

        // The profile URL is built from the user id and is what the QR code encodes.
        shareUrl = "http://social.example/profile/" + userInfo.getId();
        wechatShareUtil = new WechatShareUtil(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getLayoutResource(), container, false);

        avatarView = (CircleImageView)rootView.findViewById(R.id.user_avatar);
        usernameInput = (EditText)rootView.findViewById(R.id.username);
        descriptionInput = (EditText)rootView.findViewById(R.id.user_description);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

        qrImage = (ImageView)rootView.findViewById(R.id.profile_qr);

        shareLayout = (ViewGroup)rootView.findViewById(R.id.share_layout);

        wechatButton = (ImageView)rootView.findViewById(R.id.share_wechat);
        wechatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareWechatFriend();
            }
        });

        wechatCircleButton = (ImageView)rootView.findViewById(R.id.share_wechat_circle);
        wechatCircleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareWechatCircle();
            }
        });

        saveButton = (TextView)rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveQrImage();
            }
        });
        usernameInput.setText(userInfo.getName());
        descriptionInput.setText(userInfo.getSignature());

        // A placeholder avatar is shown right away, and a remote image replaces it once loaded.
        avatarView.setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
        avatarView.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.upload_avatar_default)).getBitmap());
        // A non-empty small avatar decides whether the medium-size avatar is fetched. The spinner
        // hides when that load reports back, or at once when there is no avatar.
        if (!TextUtils.isEmpty(userInfo.avatarSmall())) {
            avatarView.setOnLoadListener(new PaImageView.OnLoadListener() {
                @Override
                public void onLoad(Bitmap bitmap, String maskId) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            avatarView.setUrl(userInfo.avatarMid());
        } else {
            progressBar.setVisibility(View.GONE);
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        // Runs on every view creation, so a recreated view gets a new QR bitmap.
        generateQrCode();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped while savingQr is true, because the save task still needs the pixels.
        if (qrBitmap != null && !qrBitmap.isRecycled() && !savingQr) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it doesn't stay open over whatever screen comes next.
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarded because onSaveInstanceState can in principle arrive before onCreate has built
        // the helper.
        if (avatarHelper != null) {
            avatarHelper.onSaveInstanceState(outState);
        }
    }


    @Override
    public void onShareInvalid() {

    }

    /**
     * Empty ids are ignored. The rest is posted to handler so the field update, avatar preview and
     * button state all change on the UI thread.
     */
    @Override
    public void onUploadFileId(final String fileId, final Uri localFileUri) {

        if (!TextUtils.isEmpty(fileId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    uploadedFileId = fileId;
                    avatarView.setImageBitmap(Utils.getBitmapFromUri(localFileUri));
                    setSubmitEnable(true);
                }
            });
        }
    }

    /**
     * Both the button and the flag change together, so a rebuilt action bar restores the same
     * state.
     */
    public void setSubmitEnable(boolean enable) {
        doneButton.setEnabled(enable);
        submitEnabled = enable;
    }
    /**
     * Shares the QR bitmap as an image message with a 100×100 thumbnail. shareWechatCircle picks
     * the count log (200 for the circle, 201 for a friend) and the scene value (1 for the circle,
     * 0 otherwise).
     */
    public void shareToWechat(boolean shareWechatCircle) {

        WXImageObject imgObj = new WXImageObject(qrBitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        if (shareWechatCircle) {
            GatherUtil.saveCountLog(200);
        } else {
            GatherUtil.saveCountLog(201);
        }

        Bitmap thumbBmp = BitmapUtil.resizeBitmap(qrBitmap, 100, 100);

        msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, false);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Produces "img" followed by the current time in milliseconds, a distinct transaction id
        // for each share.
        req.transaction = TextUtils.isEmpty("img") ? String.valueOf(System.currentTimeMillis()) : "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareWechatCircle ? 1 : 0;

        wechatShareUtil.sendReq(req);

    }

    //选择上传方式
    public void showAvatarDialog() {
        new PapaDialogBuilder(getActivity()).setTitle(R.string.profiles_change_avatar_title)
                .setIconItems(PapaDialogBuilder.choosePicItem(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Item 0 and item 1 open the avatar helper with modes 21 and 22.
                                // Any other index is ignored.
                                avatarHelper.show(21);
                                break;
                            }
                            case 1: {
                                avatarHelper.show(22);
                                break;
                            }
                        }
                    }
                }).create().show();
    }

    /**
     * Callbacks for the profile update. Response messages and results are posted to handler so UI
     * work runs on the main thread.
     */
    private class UserInfoCallbacks extends AbstractApiCallbacks<UserInfo>{


        @Override
        protected void onResponse(final ApiResponse<UserInfo> response) {
            super.onResponse(response);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the server's message for the response, with profile_setting_err as the
                    // fallback text.
                    ResponseMessage.show(AppContext.getContext(), response, R.string.profile_setting_err);
                }
            });

        }

        @Override
        protected void onSuccess2(final UserInfo user) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On success the stored user is replaced and the activity finishes with
                    // RESULT_OK so the caller can refresh. A null user only shows an error toast
                    // and leaves the screen open.
                    if (user != null) {
                        userInfo = user;
                        AuthHelper.getInstance().saveCurrentUser(user);
                        ProfileSettingFragment.this.getActivity().setResult(Activity.RESULT_OK);
                        ProfileSettingFragment.this.getActivity().finish();
                    } else {
                        Toaster.toastShort(R.string.profile_setting_err);
                    }
                }
            });

        }

        @Override
        public void onRequestFinished() {
            // Dismissed with the same tag used in onRequestStart, so the matching loading dialog
            // is closed.
            LoadingDialogFragment.dismissLoading(getFragmentManager(), getSimpleName());
        }

        @Override
        public void onRequestStart() {
            LoadingDialogFragment.newInstance(R.string.waiting).showLoading(getFragmentManager(), getSimpleName());
        }
    }

}
