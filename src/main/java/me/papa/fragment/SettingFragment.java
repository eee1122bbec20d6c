/*
 * Runs the account settings screen. It fills labels and toggle buttons from the current user and
 * saved preferences, and lets the user bind or unbind Sina, QQ, mobile and Renren accounts, change
 * the private-message and sync settings, clear caches and log out. Each platform has an int state
 * field (bound, unbound or token expired) that picks what its button does; applyBindStates, the
 * bind and unbind callbacks, onResume and handleActivityResult all set these fields. Sign-in
 * screens report back through handleActivityResult under the REQCODE_ values, and the static
 * callback classes write the fragment's fields and views directly. The static needBindRefresh
 * flag, set by markBindRefresh, makes the next onResume reload bind info once.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.sdk.android.WeiboException;

import com.renn.rennsdk.RennClient;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.AppContext;
import me.papa.Variables;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.request.BindDeleteRequest;
import me.papa.api.request.BindInfoRequest;
import me.papa.api.request.BindQzoneRequest;
import me.papa.api.request.BindRenrenRequest;
import me.papa.api.request.BindSinaRequest;
import me.papa.api.request.SettingPrivateMsgRequest;
import me.papa.api.request.SettingSyncRequest;
import me.papa.cache.PaImageCache;
import me.papa.model.BindInfo;
import me.papa.model.MobileInfo;
import me.papa.model.NeverBinded;
import me.papa.model.QQInfo;
import me.papa.model.RenrenInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.qzone.QzoneAccount;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.task.InitConstAndTemplateTask;
import me.papa.task.LogoutTask;
import me.papa.utils.DialogUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.QzoneApiUtils;
import me.papa.utils.QzoneSimpleInfoUtils;
import me.papa.utils.RenrenApiUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.WeiboInfoUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.PapaDialogBuilder;

/**
 * Acts as the click listener for the setting rows and toggle buttons registered in onCreateView,
 * so one switch in onClick serves them all; the four bind buttons get their own anonymous
 * listeners instead.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    // states of the sina, qq, mobile and renren bindings
    private static final int BIND_STATE_BINDED = 0;
    private static final int BIND_STATE_UNBIND = 1;
    /**
     * On click, expired is handled exactly like unbound: the button shows the retry label and
     * starts sign-in again.
     */
    private static final int BIND_STATE_TOKEN_EXPIRED = 2;

    // request codes handled in handleActivityResult
    private static final int REQCODE_QQ_BIND = 101;
    private static final int REQCODE_SINA_BIND = 102;
    private static final int REQCODE_BIND_MOBILE = 105;
    /**
     * Result code under which handleActivityResult hands the Sina SSO result to ssoHandler when
     * one exists.
     */
    private static final int REQCODE_SSO_AUTH = 32973;

    /**
     * Static, so markBindRefresh can set it without an instance. onResume copies and clears it, so
     * one mark causes at most one reload, in the next instance that resumes.
     */
    private static boolean needBindRefresh;

    /**
     * Read once in onCreate from AuthHelper and may be null; each read below checks it before use.
     */
    UserInfo currentUser;
    private ViewGroup extraContainer;
    private ActionButton handsetModeButton;
    private ActionButton effectModeButton;
    private String registerSource;
    /**
     * Created on a Sina bind click when weiboLoggedIn is false. handleActivityResult forwards the
     * SSO result to it, or opens the web login when it is still null.
     */
    public SsoHandler ssoHandler;
    /**
     * Built in onCreateView and passed to each new SsoHandler.
     */
    Weibo weiboAuth;
    ActionButton sinaButton, mobileButton, qqButton, renrenButton, syncLikeButton, highSpeedRecordButton;
    /**
     * The four *BindStatus strings hold the states saved in Preferences, read in onCreateView. The
     * token and open id strings are set by sign-in results and read later by the bind requests and
     * name lookups.
     */
    String weiboBindStatus, qqBindStatus, mobileBindStatus, renrenBindStatus, weiboAccessToken, qzoneAccessToken, qzoneOpenId;
    /**
     * Replaced on each loginRenren call. fetchRenrenName reuses it after a Renren bind succeeds,
     * and that bind is sent only from the login listener set up in loginRenren.
     */
    RenrenApiUtils renrenApiUtils;
    TextView mobileText, weiboText, qqText, renrenText, privateMsgText;
    private LinearLayout clearCacheLayout, blackListLayout, pushSettingLayout, verifyLayout, privateMsgLayout,
            mobileBindLayout, feedbackLayout, cacheLayout, recommendLayout, rateAppLayout;
    private TextView logoutText, updateTipView;
    ThirdPartyShareUtil shareUtil;
    /**
     * Each bind state starts at 1, BIND_STATE_UNBIND, until applyBindStates runs. privateMsgFlag
     * is 1 for the first private-message choice and 2 for the second; onCreateView hides the label
     * when it is 0.
     */
    int sinaBindState = 1, qqBindState = 1, mobileBindState = 1, renrenBindState = 1, privateMsgFlag;
    /**
     * Read by the Sina button: when true, the web login fragment opens directly instead of single
     * sign-on.
     */
    boolean weiboLoggedIn;

    /**
     * Maps each status string to a state and a button look. "Binded" gives the dark unbind label
     * with needLoading on; "UnBind" and any unknown value give the red bind label; "Expired" gives
     * the red retry label. For example ("Binded", "x", "Expired", "UnBind") leaves Sina bound, QQ
     * unbound, mobile expired and Renren unbound. The parameters shadow the int fields of the same
     * name, so the assignments need this. Called with saved values from onCreateView and with
     * server values from BindInfoCallback, and the later call wins.
     */
    void applyBindStates(String sinaBindState, String qqBindState, String mobileBindState, String renrenBindState) {
        if (StringUtils.equals(sinaBindState, "Binded")) {
            this.sinaBindState = BIND_STATE_BINDED;
            sinaButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            sinaButton.setNeedLoading(true);
        } else if (StringUtils.equals(sinaBindState, "UnBind")) {
            this.sinaBindState = BIND_STATE_UNBIND;
            sinaButton.setLabel(R.string.bind_button_text, R.color.red);
            sinaButton.setNeedLoading(false);
        } else if (StringUtils.equals(sinaBindState, "Expired")) {
            this.sinaBindState = BIND_STATE_TOKEN_EXPIRED;
            sinaButton.setLabel(R.string.retry_bind_button_text, R.color.red);
            sinaButton.setNeedLoading(false);
        } else {
            this.sinaBindState = BIND_STATE_UNBIND;
            sinaButton.setLabel(R.string.bind_button_text, R.color.red);
            sinaButton.setNeedLoading(false);
        }

        if (StringUtils.equals(qqBindState, "Binded")) {
            this.qqBindState = BIND_STATE_BINDED;
            qqButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            qqButton.setNeedLoading(true);
        } else if (StringUtils.equals(qqBindState, "UnBind")) {
            this.qqBindState = BIND_STATE_UNBIND;
            qqButton.setLabel(R.string.bind_button_text, R.color.red);
            qqButton.setNeedLoading(false);
        } else if (StringUtils.equals(qqBindState, "Expired")) {
            this.qqBindState = BIND_STATE_TOKEN_EXPIRED;
            qqButton.setLabel(R.string.retry_bind_button_text, R.color.red);
            qqButton.setNeedLoading(false);
        } else {
            this.qqBindState = BIND_STATE_UNBIND;
            qqButton.setLabel(R.string.bind_button_text, R.color.red);
            qqButton.setNeedLoading(false);
        }

        if (StringUtils.equals(mobileBindState, "Binded")) {
            this.mobileBindState = BIND_STATE_BINDED;
            mobileButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            mobileButton.setNeedLoading(true);
        } else if (StringUtils.equals(mobileBindState, "UnBind")) {
            this.mobileBindState = BIND_STATE_UNBIND;
            mobileButton.setLabel(R.string.bind_button_text, R.color.red);
            mobileButton.setNeedLoading(false);
        } else if (StringUtils.equals(mobileBindState, "Expired")) {
            this.mobileBindState = BIND_STATE_TOKEN_EXPIRED;
            mobileButton.setLabel(R.string.retry_bind_button_text, R.color.red);
            mobileButton.setNeedLoading(false);
        } else {
            this.mobileBindState = BIND_STATE_UNBIND;
            mobileButton.setLabel(R.string.bind_button_text, R.color.red);
            mobileButton.setNeedLoading(false);
        }

        if (StringUtils.equals(renrenBindState, "Binded")) {
            this.renrenBindState = BIND_STATE_BINDED;
            renrenButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            renrenButton.setNeedLoading(true);
        } else if (StringUtils.equals(renrenBindState, "UnBind")) {
            this.renrenBindState = BIND_STATE_UNBIND;
            renrenButton.setLabel(R.string.bind_button_text, R.color.red);
            renrenButton.setNeedLoading(false);
        } else if (StringUtils.equals(renrenBindState, "Expired")) {
            this.renrenBindState = BIND_STATE_TOKEN_EXPIRED;
            renrenButton.setLabel(R.string.retry_bind_button_text, R.color.red);
            renrenButton.setNeedLoading(false);
        } else {
            this.renrenBindState = BIND_STATE_UNBIND;
            renrenButton.setLabel(R.string.bind_button_text, R.color.red);
            renrenButton.setNeedLoading(false);
        }
    }

    /**
     * Walks user, then extra, then mobile, and returns null at the first missing link, so callers
     * need only one null check.
     */
    private static MobileInfo extractMobileInfo(UserInfo user) {
        return (user != null && user.getExtra() != null
                && user.getExtra().getMobile() != null ? user.getExtra()
                .getMobile() : null);
    }

    /**
     * Called after a QQ bind succeeds, with the token and open id kept from sign-in. On success
     * only a non-empty name changes qqText; the avatar address is only logged.
     */
    void fetchQzoneSimpleInfo(String accessToken, String openId) {
        new QzoneSimpleInfoUtils(getActivity(), new QzoneSimpleInfoUtils.FetchQzoneSimpleInfoListener() {
            @Override
            public void onSuccess(String name, String avatarUrl) {
                Log.d("SettingFragment", "name= " + name + "avatarUrl=" + avatarUrl);
                if (!TextUtils.isEmpty(name)) {
                    qqText.setText(String.format(getResources().getString(R.string.qq_weibo_nick_name), name));
                }
            }
        }).fetchSimpleInfo(accessToken, openId);
    }

    /**
     * Shared error path of the bind info, bind and unbind callbacks. It shows the server's error
     * message when there is one; a null response or an empty message gets the generic bind error
     * text.
     */
    void showRequestError(ApiResponse response) {
        if (response != null && !TextUtils.isEmpty(response.getErrorMessage())) {
            Toaster.show(getActivity(), response.getErrorMessage());
        } else {
            Toaster.show(getActivity(), getResources().getString(R.string.bind_err));
        }
    }

    /**
     * Sets the four account labels from server bind info: each platform shows its name in a
     * formatted string when the entry and name exist, and its default text otherwise. The QQ name
     * comes from getQQconnect here, whereas onCreateView uses the QQ nickname in the user's extra
     * data. info must not be null; BindInfoCallback checks that before calling.
     */
    void updateBindTexts(BindInfo info) {
        if (info.getWeibo() != null && !TextUtils.isEmpty(info.getWeibo().getName())) {
            weiboText.setText(String.format(getResources().getString(R.string.nick_name), info.getWeibo().getName()));
        } else {
            weiboText.setText(getResources().getString(R.string.sina_weibo_default));
        }
        if (info.getQQconnect() != null && !TextUtils.isEmpty(info.getQQconnect().getName())) {
            qqText.setText(String.format(getResources().getString(R.string.qq_weibo_nick_name), info.getQQconnect().getName()));
        } else {
            qqText.setText(getResources().getString(R.string.qq_weibo_default));
        }
        if (info.getMobile() != null && !TextUtils.isEmpty(info.getMobile().getName())) {
            mobileText.setText(String.format(getResources().getString(R.string.mobile_default2), info.getMobile().getName()));
        } else {
            mobileText.setText(getResources().getString(R.string.mobile_default));
        }
        if (info.getRenren() != null && !TextUtils.isEmpty(info.getRenren().getName())) {
            renrenText.setText(String.format(getResources().getString(R.string.setting_bind_renren_name), info.getRenren().getName()));
        } else {
            renrenText.setText(getResources().getString(R.string.renren_weibo_default));
        }
    }

    /**
     * Looks up the Sina profile for uid with weiboAccessToken, which both Sina bind paths set
     * before sending the bind, and puts the returned name into the nickname string.
     */
    void fetchWeiboInfo(String uid) {
        new WeiboInfoUtils(getActivity(), weiboAccessToken, new WeiboInfoUtils.FetchWeiboInfoListener() {
            @Override
            public void onInfoFetched(String name, String avatarUrl, String userId) {
                weiboText.setText(String.format(getActivity().getResources().getString(R.string.nick_name), name));
            }
        }).fetchInfo(uid);
    }

    /**
     * Starts the Renren sign-in with a fresh RenrenApiUtils. When it returns a client, the access
     * token, mac key and uid go to the server through BindRenrenRequest. Cancelling does nothing,
     * so the button keeps its state.
     */
    void loginRenren() {
        renrenApiUtils = new RenrenApiUtils();
        renrenApiUtils.login(getActivity(), new RenrenApiUtils.RenrenLoginListener() {
            @Override
            public void onSuccess(RennClient rennClient) {
                new BindRenrenRequest(getActivity(), getLoaderManager(), new BindRenrenCallback(SettingFragment.this))
                        .submitToken(rennClient.getAccessToken().accessToken, rennClient.getAccessToken().macKey, rennClient.getUid().toString());
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    /**
     * Sends the QQ bind with qzoneAccessToken from the sign-in result and the open id from the
     * saved QzoneAccount. When no account is saved, qzoneOpenId keeps its previous value.
     */
    void bindQzone() {
        QzoneAccount qzoneAccount = QzoneAccount.load(getActivity());
        if (qzoneAccount != null) {
            qzoneOpenId = qzoneAccount.getOpenId();
        }
        new BindQzoneRequest(getActivity(), getLoaderManager(), new BindQzoneCallback(SettingFragment.this)).submitToken(qzoneAccessToken, qzoneOpenId);
    }

    /**
     * Asks the Renren client kept by loginRenren for the user's name. The label update is posted
     * through the handler, and only when the fragment is resumed and the name is not empty.
     */
    void fetchRenrenName() {
        renrenApiUtils.fetchUserName(getActivity(), new RenrenApiUtils.RenrenInfoListener() {
            @Override
            public void onNameLoaded(final String name) {
                // Both checks run inside the listener, so a name that arrives after the user left
                // the screen changes nothing.
                if (isResumed() && !TextUtils.isEmpty(name)) {
                    handler.post(new Runnable() {
                        public void run() {
                            renrenText.setText(String.format(AppContext.getContext().getResources().getString(R.string.setting_bind_renren_name), name));
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives the standard action bar a left image button that opens the global search screen.
     */
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {

            @Override
            public View createLeftView(LayoutInflater inflater, ViewGroup parent) {
                // inflate with a non-null parent attaches the item to parent and returns parent,
                // so navBtn is the parent and findViewById finds the image inside it.
                View navBtn = inflater.inflate(R.layout.common_ab_item_view, parent);
                ImageView imageView = (ImageView) navBtn.findViewById(R.id.image_view);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FragmentUtils.showFragmentFromActivity(getActivity(), new GlobalSearchFragment(), null);
                    }
                });
                return navBtn;
            }
        };
    }

    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Handles the rows and toggles registered with this listener. Rows open other screens or
     * dialogs; toggles flip their checked state and icon first, then save the value locally or
     * send it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_layout:
                Bundle verifyBundle = new Bundle();
                // Opens the verification help page in the common web view with its title shown,
                // reloading on resume and offering a share button.
                verifyBundle.putString("web_url", "http://app.example/user/verify/faq");
                verifyBundle.putBoolean("hide_web_title", false);
                verifyBundle.putBoolean("resume_reload", true);
                verifyBundle.putBoolean("show_share_button", true);
                FragmentUtils.showFragment(getFragmentManager(), new CommonWebViewFragment(), verifyBundle);
                break;
            case R.id.push_setting_layout:
                FragmentUtils.showFragment(getFragmentManager(), new PushSettingFragment(), null);
                break;
            case R.id.tag_black_name_list_layout:
                FragmentUtils.showFragment(getFragmentManager(), new BlackListFragment(), null);
                break;

            case R.id.mobile_forgetpwd_layout:
                // Resetting the password needs a bound mobile. When bound, the number from the
                // user's extra data goes to the password screen with bind_source 12, and if that
                // number is missing nothing opens. When unbound or expired, a dialog offers to
                // bind first through the same phone screen the mobile bind button uses.
                if (mobileBindState == BIND_STATE_BINDED) {
                    MobileInfo mobileInfo = extractMobileInfo(currentUser);
                    if (null != mobileInfo && !android.text.TextUtils.isEmpty(mobileInfo.getMobile())) {
                        Bundle passwordBundle = new Bundle();
                        passwordBundle.putInt("bind_source", 12);
                        passwordBundle.putString("phone_number", mobileInfo.getMobile());
                        FragmentUtils.showFragment(getFragmentManager(), new FillInPasswordFragment(), passwordBundle);
                    }
                } else {
                    new PapaDialogBuilder(getActivity()).setMessage(R.string.reset_pwd_needs_to_bind_mobile).setTitle(R.string.tip)
                            .setPositiveButton(R.string.to_bind, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("bind_source", 1);
                                    // The result comes back to handleActivityResult under
                                    // REQCODE_BIND_MOBILE, which marks the mobile as bound and
                                    // shows the number.
                                    FragmentUtils.showFragmentForResult(getActivity(), new FillInPhoneNumberFragment(), bundle, REQCODE_BIND_MOBILE);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).getDialog().show();
                }
                break;
            case R.id.mobile_msg_layout:
                // The two choices match the flag values: index 0 stands for flag 1 and index 1 for
                // flag 2.
                String[] content = new String[]{getString(R.string.private_msg_setting_all), getString(R.string.private_msg_setting_listener)};
                // Maps the saved flag to the checked item: 2 selects index 1, while 1 and any
                // other value, such as 0, select index 0.
                int selectedIndex = privateMsgFlag == 1 ? 0 : (privateMsgFlag == 2 ? 1 : 0);
                new PapaDialogBuilder(getActivity()).setMessage(R.string.private_msg_setting_title).setSingleChoiceItems(content, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                // Only onSuccess changes the label, the field and the saved flag,
                                // so the screen keeps its old choice until the server accepts; the
                                // onResponse override only calls the base class.
                                new SettingPrivateMsgRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks() {
                                    @Override
                                    public void onRequestFinished() {
                                    }

                                    @Override
                                    protected void onSuccess(Object result) {
                                        privateMsgText.setText(getString(R.string.private_msg_setting_all));
                                        privateMsgFlag = 1;
                                        Preferences.getInstance(getActivity()).savePrivateMsgFlag(privateMsgFlag);
                                    }

                                    @Override
                                    protected void onResponse(ApiResponse errorResponse) {
                                        super.onResponse(errorResponse);
                                    }
                                }).savePrivateMessageSetting(1);
                                break;
                            case 1:
                                dialog.dismiss();
                                new SettingPrivateMsgRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks() {
                                    @Override
                                    public void onRequestFinished() {
                                    }

                                    @Override
                                    protected void onSuccess(Object result) {
                                        privateMsgText.setText(getString(R.string.private_msg_setting_listener));
                                        privateMsgFlag = 2;
                                        Preferences.getInstance(getActivity()).savePrivateMsgFlag(privateMsgFlag);
                                    }

                                    @Override
                                    protected void onResponse(ApiResponse errorResponse) {
                                        super.onResponse(errorResponse);
                                    }
                                }).savePrivateMessageSetting(2);
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true).getDialog().show();
                break;
            case R.id.sync_like_button:
                // The toggle flips before the request is sent, and sentSyncLike keeps the value
                // that was sent. onSuccess saves that value locally; onResponse sets the button to
                // the opposite of sentSyncLike.
                syncLikeButton.setChecked(!syncLikeButton.isChecked());
                syncLikeButton.setImageResource(syncLikeButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                final boolean sentSyncLike = syncLikeButton.isChecked();
                new SettingSyncRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks() {
                    @Override
                    protected void onSuccess(Object content) {
                        Preferences.getInstance(getActivity()).saveSyncLike(sentSyncLike);
                    }

                    @Override
                    protected void onResponse(ApiResponse errorResponse) {
                        super.onResponse(errorResponse);
                        // The opposite of the sent value is the state before the click: if a click
                        // turned sync on and sent true, this sets the button back to off and gives
                        // it the grey icon.
                        syncLikeButton.setChecked(!sentSyncLike);
                        syncLikeButton.setImageResource(syncLikeButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                    }

                }).submitSetting(Boolean.valueOf(syncLikeButton.isChecked()), 1);
                break;

            case R.id.clear_cache_layout:
                new PapaDialogBuilder(getActivity()).setMessage(getString(R.string.clear_cache_tips)).setTitle(getString(R.string.clear_cache_title))
                        .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the deletions in the background; ClearCacheTask shows and
                                // dismisses its own loading dialog.
                                new ClearCacheTask(SettingFragment.this).execute();
                            }

                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).getDialog().show();
                break;
            case R.id.logout:
                // Shows the logout message first, then runs LogoutTask with the relogin action
                // string.
                LoadingDialog.showLoadingResId(getActivity(), R.string.message_logout);
                LogoutTask logoutTask = new LogoutTask("me.papa.intent.action.RELOGIN");
                logoutTask.executeTask(new Void[]{});
                break;
            case R.id.feedback_layout:
                FragmentUtils.showFragment(getFragmentManager(), new FeedBackFragment(), null);
                break;
            case R.id.update_cache_layout:
                // Shows the refreshing message and starts InitConstAndTemplateTask with the
                // activity.
                LoadingDialog.showLoadingResId(getActivity(), R.string.refreshing_cache);
                new InitConstAndTemplateTask(getActivity()).execute();
                break;
            case R.id.recommend_layout:
                // webUrl starts empty, so if encoding threw, the web view would get an empty
                // address. The appVersion value is "Android:" followed by the version name, a dot
                // and the channel, URL-encoded, so for example the colon becomes %3A.
                String webUrl = "";
                try {
                    webUrl = "http://app.example/app/recommend" + "?appVersion="
                            + URLEncoder.encode("Android:" + Utils.getVersionName() + "." + Utils.getChannel(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                Bundle bundle = new Bundle();
                bundle.putString("web_url", webUrl);
                bundle.putString("title", getString(R.string.app_recommend_setting));
                bundle.putBoolean("hide_web_title", true);
                FragmentUtils.showFragment(getFragmentManager(), new CommonWebViewFragment(), bundle);
                break;
            case R.id.rate_app_layout:
                // Opens the store page for this package. If no activity can handle the intent,
                // startActivity throws and the catch shows the no-market toast.
                try {
                    Intent intentFive = new Intent(Intent.ACTION_VIEW);
                    intentFive.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intentFive);
                } catch (Exception e) {
                    Toaster.toast(AppContext.getContext(), R.string.no_market);
                }
                break;
            case R.id.handset_mode_button:
                // Flips the toggle, updates its icon and saves the new value only in Preferences;
                // no server request is made. The effect mode toggle below works the same way.
                handsetModeButton.setChecked(!handsetModeButton.isChecked());
                handsetModeButton.setImageResource(handsetModeButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                Preferences.getInstance(getActivity()).saveHandsetMode(handsetModeButton.isChecked());
                break;
            case R.id.effect_mode_button:
                effectModeButton.setChecked(!effectModeButton.isChecked());
                effectModeButton.setImageResource(effectModeButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                Preferences.getInstance(getActivity()).saveEffectMode(effectModeButton.isChecked());
                break;
            case R.id.high_speed_record_button:
                // Turning the mode off (it is checked now) asks for confirmation first, and only
                // the first listener flips and saves; the second only dismisses. Turning it on
                // flips and saves at once.
                if (highSpeedRecordButton.isChecked()) {
                    DialogUtils.showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            highSpeedRecordButton.setChecked(!highSpeedRecordButton.isChecked());
                            highSpeedRecordButton.setImageResource(highSpeedRecordButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                            Preferences.getInstance(getActivity()).saveHighSpeedRecordMode(highSpeedRecordButton.isChecked());

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    highSpeedRecordButton.setChecked(!highSpeedRecordButton.isChecked());
                    highSpeedRecordButton.setImageResource(highSpeedRecordButton.isChecked() ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
                    Preferences.getInstance(getActivity()).saveHighSpeedRecordMode(highSpeedRecordButton.isChecked());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentUser must be set here, before onCreateView reads it. shareUtil loads its settings
        // when the fragment is created.
        currentUser = AuthHelper.getInstance().getCurrentUser();
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, fills labels and toggles from Preferences and currentUser, starts the
        // bind info request and wires the click listeners.
        View view = inflater.inflate(R.layout.setting_fragment, container, false);
        if (null != currentUser) {
            // registerSource stays null without a user, so no bind button is hidden below.
            registerSource = currentUser.getRegisterSource();
        }
        mobileText = (TextView) view.findViewById(R.id.mobile_text);
        weiboText = (TextView) view.findViewById(R.id.sina_weibo_text);
        qqText = (TextView) view.findViewById(R.id.qq_text);
        renrenText = (TextView) view.findViewById(R.id.renren_text);
        mobileButton = (ActionButton) view.findViewById(R.id.mobile_bind_button);
        sinaButton = (ActionButton) view.findViewById(R.id.sina_weibo_bind_button);
        qqButton = (ActionButton) view.findViewById(R.id.qq_bind_button);
        renrenButton = (ActionButton) view.findViewById(R.id.renren_bind_button);
        verifyLayout = (LinearLayout) view.findViewById(R.id.verify_layout);
        pushSettingLayout = (LinearLayout) view.findViewById(R.id.push_setting_layout);
        clearCacheLayout = (LinearLayout) view.findViewById(R.id.clear_cache_layout);
        extraContainer = (ViewGroup) view.findViewById(R.id.handset_mode_layout_container);
        blackListLayout = (LinearLayout) view.findViewById(R.id.tag_black_name_list_layout);
        mobileBindLayout = (LinearLayout) view.findViewById(R.id.mobile_forgetpwd_layout);
        privateMsgLayout = (LinearLayout) view.findViewById(R.id.mobile_msg_layout);
        privateMsgText = (TextView) view.findViewById(R.id.private_msg_text);
        // 1 and 2 choose the label text, 0 hides the label, and any other value leaves the text
        // from the layout.
        privateMsgFlag = Preferences.getInstance(getActivity()).getPrivateMsgFlag();
        if (privateMsgFlag == 1) {
            privateMsgText.setText(getString(R.string.private_msg_setting_all));
        } else if (privateMsgFlag == 2) {
            privateMsgText.setText(getString(R.string.private_msg_setting_listener));
        } else if (privateMsgFlag == 0) {
            privateMsgText.setVisibility(View.GONE);
        }
        feedbackLayout = (LinearLayout) view.findViewById(R.id.feedback_layout);
        logoutText = (TextView) view.findViewById(R.id.logout);
        boolean isSyncLike = Preferences.getInstance(getActivity()).getSyncLike();
        syncLikeButton = (ActionButton) view.findViewById(R.id.sync_like_button);
        setupToggleButton(syncLikeButton, isSyncLike);
        boolean handsetMode = Preferences.getInstance(getActivity()).getHandsetMode();
        handsetModeButton = (ActionButton) view.findViewById(R.id.handset_mode_button);
        setupToggleButton(handsetModeButton, handsetMode);
        boolean effectMode = Preferences.getInstance(getActivity()).getEffectMode();
        effectModeButton = (ActionButton) view.findViewById(R.id.effect_mode_button);
        setupToggleButton(effectModeButton, effectMode);
        boolean highSpeedRecordMode = Preferences.getInstance(getActivity()).getHighSpeedRecordMode();
        highSpeedRecordButton = (ActionButton) view.findViewById(R.id.high_speed_record_button);
        setupToggleButton(highSpeedRecordButton, highSpeedRecordMode);

        cacheLayout = (LinearLayout) view.findViewById(R.id.update_cache_layout);
        updateTipView = (TextView) view.findViewById(R.id.update_tip_view);
        recommendLayout = (LinearLayout) view.findViewById(R.id.recommend_layout);
        rateAppLayout = (LinearLayout) view.findViewById(R.id.rate_app_layout);
        // The update tip beside the cache row shows only while the saved preference is true.
        if (Preferences.getInstance(getActivity()).getSettingUpdateTip()) {
            updateTipView.setVisibility(View.VISIBLE);
        } else {
            updateTipView.setVisibility(View.GONE);
        }
        // The verify row becomes visible and clickable only for a known, unverified user;
        // otherwise this code leaves its visibility from the layout and adds no listener.
        if (currentUser != null && currentUser.getVerified() == false) {
            verifyLayout.setVisibility(View.VISIBLE);
            verifyLayout.setOnClickListener(this);
        }
        pushSettingLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        extraContainer.setOnClickListener(this);
        blackListLayout.setOnClickListener(this);
        mobileBindLayout.setOnClickListener(this);
        privateMsgLayout.setOnClickListener(this);
        cacheLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);

        // The saved status strings let the buttons show a state at once, before the server
        // answers.
        weiboBindStatus = Preferences.getInstance(getActivity()).getBindWeibo();
        qqBindStatus = Preferences.getInstance(getActivity()).getBindQQ();
        mobileBindStatus = Preferences.getInstance(getActivity()).getBindMobile();
        renrenBindStatus = Preferences.getInstance(getActivity()).getBindRenren();

        // Starts the server request; applyBindStates then applies the saved values. When
        // BindInfoCallback succeeds it calls applyBindStates again with the server's states, and
        // whichever call runs last sets the buttons.
        loadBindInfo();
        applyBindStates(weiboBindStatus, qqBindStatus, mobileBindStatus, renrenBindStatus);
        // The button of the platform the user registered with is made invisible, so that account
        // cannot be unbound here; its text still shows. Only the Weibo, QQConnect and Mobile
        // register sources hide a button.
        if (StringUtils.equals(registerSource, "Weibo")) {
            sinaButton.setVisibility(View.INVISIBLE);
        }
        if (StringUtils.equals(registerSource, "QQConnect")) {
            qqButton.setVisibility(View.INVISIBLE);
        }
        if (StringUtils.equals(registerSource, "Mobile")) {
            mobileButton.setVisibility(View.INVISIBLE);
        }

        // Labels start from the user's extra data, and updateBindTexts replaces them when server
        // bind info arrives.
        WeiboInfo weibo = currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getWeibo() != null ? currentUser.getExtra()
                .getWeibo() : null;
        if (null != weibo && !android.text.TextUtils.isEmpty(weibo.getName())) {
            weiboText.setText(String.format(getResources().getString(R.string.nick_name), weibo.getName()));
        } else {
            weiboText.setText(getResources().getString(R.string.sina_weibo_default));
        }

        QQInfo qzoneInfo = currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getQqweibo() != null ? currentUser.getExtra()
                .getQqweibo() : null;
        if (null != qzoneInfo && !android.text.TextUtils.isEmpty(qzoneInfo.getNickname())) {
            qqText.setText(String.format(getResources().getString(R.string.qq_weibo_nick_name), qzoneInfo.getNickname()));
        } else {
            qqText.setText(getResources().getString(R.string.qq_weibo_default));
        }

        // The mobile label shows the number itself, formatted into the mobile_default2 string.
        MobileInfo mobile = extractMobileInfo(currentUser);
        if (null != mobile && !android.text.TextUtils.isEmpty(mobile.getMobile())) {
            Log.d("SettingFragment", "mobile.getMobile()" + mobile.getMobile());
            mobileText.setText(String.format(getResources().getString(R.string.mobile_default2),
                    mobile.getMobile()));
        } else {
            mobileText.setText(getResources().getString(R.string.mobile_default));
        }

        RenrenInfo renren = currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getRenren() != null ? currentUser.getExtra()
                .getRenren() : null;
        if (null != renren && !android.text.TextUtils.isEmpty(renren.getName())) {
            renrenText.setText(String.format(getResources().getString(R.string.setting_bind_renren_name), renren.getName()));
        } else {
            renrenText.setText(getResources().getString(R.string.renren_weibo_default));
        }
        // Sina SDK auth object built from the app key and redirect address; used here only to
        // create SsoHandler.
        weiboAuth = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
                "http://app.example/user/connect/sina/token");
        sinaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断网络是否存在
                if (getActivity() != null) {
                    // init must run before isNetworkAvailable. Without an activity the check is
                    // skipped and the switch still runs.
                    ApiHttpClient.init(getActivity());
                    boolean isOpen = ApiHttpClient.isNetworkAvailable();
                    if (!isOpen) {
                        Toaster.showRes(
                                getActivity(), R.string.label_network_is_unavaliable);
                        return;
                    }
                }
                // Bound sends the delete request; unbound and expired start sign-in: single
                // sign-on, or the web login fragment when weiboLoggedIn is set.
                switch (sinaBindState) {
                    case BIND_STATE_BINDED:
                        // BindDeleteRequest is subclassed only to supply the platform's delete
                        // path; the callback updates the state and UserStore on success.
                        new BindDeleteRequest(getActivity(), getLoaderManager(), new UnbindSinaCallback(SettingFragment.this)) {

                            @Override
                            protected String getApiPath() {
                                return "bind/sina/delete";
                            }
                        }.perform();
                        break;
                    case BIND_STATE_TOKEN_EXPIRED:
                    case BIND_STATE_UNBIND:
                        if (weiboLoggedIn) {
                            openSinaLogin();
                        } else {
                            // The listener gets the token and uid when single sign-on finishes,
                            // through ssoHandler.authorizeCallBack in handleActivityResult.
                            ssoHandler = new SsoHandler(getActivity(), weiboAuth);
                            ssoHandler.authorize(new WeiboAuthListener(SettingFragment.this));
                        }
                        break;
                    default:
                        break;

                }
            }

        });

        qqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断网络是否存在
                if (getActivity() != null) {
                    ApiHttpClient.init(getActivity());
                    boolean isOpen = ApiHttpClient.isNetworkAvailable();
                    if (!isOpen) {
                        Toaster.showRes(
                                getActivity(), R.string.label_network_is_unavaliable);
                        return;
                    }
                }
                switch (qqBindState) {
                    case BIND_STATE_BINDED:
                        new BindDeleteRequest(getActivity(), getLoaderManager(), new UnbindQqconnectCallback(SettingFragment.this)) {

                            @Override
                            protected String getApiPath() {
                                return "bind/qqconnect/delete";
                            }
                        }.perform();
                        break;
                    case BIND_STATE_TOKEN_EXPIRED:
                    case BIND_STATE_UNBIND:
                        // This only starts the QQ sign-in; the bind is sent from
                        // handleActivityResult's REQCODE_QQ_BIND case, which needs the access
                        // token in the result data.
                        QzoneApiUtils.startQzoneAuth(getActivity());
                        break;
                    default:
                        break;

                }
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other three bind buttons, this one runs no network check before the
                // switch.
                switch (mobileBindState) {
                    case BIND_STATE_BINDED:
                        new BindDeleteRequest(getActivity(), getLoaderManager(), new UnbindMobileCallback(SettingFragment.this)) {

                            @Override
                            protected String getApiPath() {
                                return "bind/mobile/delete";
                            }
                        }.perform();
                        break;
                    case BIND_STATE_TOKEN_EXPIRED:
                    case BIND_STATE_UNBIND:
                        Bundle bundle = new Bundle();
                        bundle.putInt("bind_source", 1);
                        // bind_source 1 is the same value the password dialog passes; the number
                        // comes back under REQCODE_BIND_MOBILE.
                        FragmentUtils.showFragmentForResult(getActivity(), new FillInPhoneNumberFragment(), bundle, REQCODE_BIND_MOBILE);
                        break;
                    default:
                        break;

                }
            }
        });

        renrenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断网络是否存在
                if (getActivity() != null) {
                    ApiHttpClient.init(getActivity());
                    boolean isOpen = ApiHttpClient.isNetworkAvailable();
                    if (!isOpen) {
                        Toaster.showRes(
                                getActivity(), R.string.label_network_is_unavaliable);
                        return;
                    }
                }
                switch (renrenBindState) {
                    case BIND_STATE_BINDED:
                        new BindDeleteRequest(getActivity(), getLoaderManager(), new UnbindRenrenCallback(SettingFragment.this)) {

                            @Override
                            protected String getApiPath() {
                                return "bind/renren/delete";
                            }
                        }.perform();
                        break;
                    case BIND_STATE_TOKEN_EXPIRED:
                    case BIND_STATE_UNBIND:
                        // loginRenren both signs in and sends the bind; BindRenrenCallback then
                        // sets the state and fetches the name.
                        loginRenren();
                        break;
                    default:
                        break;

                }
            }
        });

        return view;
    }

    /**
     * The UserStore flags can only move a platform to bound here; a platform that is not flagged
     * keeps whatever state and look it already had.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UserStore.isBindSinaWeibo()) {
            sinaBindState = BIND_STATE_BINDED;
            sinaButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            sinaButton.setNeedLoading(true);
        }
        if (UserStore.isBindQQweibo()) {
            qqBindState = BIND_STATE_BINDED;
            qqButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            qqButton.setNeedLoading(true);
        }
        if (UserStore.isBindMobile()) {
            mobileBindState = BIND_STATE_BINDED;
            mobileButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            mobileButton.setNeedLoading(true);
        }
        if (UserStore.isBindRenren()) {
            renrenBindState = BIND_STATE_BINDED;
            renrenButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            renrenButton.setNeedLoading(true);
        }
        // The flag is copied and cleared before the reload, so a later resume does not reload
        // again unless markBindRefresh is called once more.
        boolean refresh = needBindRefresh;
        needBindRefresh = Boolean.FALSE;
        if (refresh) {
            loadBindInfo();
        }
    }


    /**
     * Posted through the fragment's handler so the login screen opens after the current callback
     * returns. Its result comes back under REQCODE_SINA_BIND, and its button shows the bind text.
     */
    final void openSinaLogin() {
        handler.post(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("login_button_text", AppContext.getContext().getString(R.string.bind_button_text));
                FragmentUtils.showFragmentForResult(getActivity(), new LoginSinaFragment(), bundle, REQCODE_SINA_BIND);
            }
        });

    }

    /**
     * Takes the results of the Sina SSO, Sina web login, QQ sign-in and mobile bind flows. Each
     * case ignores results without data or without RESULT_OK, except the SSO case, which passes
     * everything to the SDK.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQCODE_SSO_AUTH:
                // With an SsoHandler the SDK finishes single sign-on and calls WeiboAuthListener;
                // without one the web login opens instead.
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                } else {
                    openSinaLogin();
                }
                break;

            case REQCODE_SINA_BIND:
                // Needs RESULT_OK, data and a non-empty token. The uid may be empty, and then
                // BindSinaCallback skips the name lookup. The token is kept in weiboAccessToken
                // because fetchWeiboInfo reads it after the bind.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    weiboAccessToken = data
                            .getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    final String weiboId = data
                            .getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_WEIBO_UID");

                    if (!TextUtils.isEmpty(weiboAccessToken)) {
                        handler.post(new Runnable() {
                            public void run() {
                                LoadingDialog.showLoadingResId(getActivity(), R.string.tip_processing);
                                // The loading dialog shown here is dismissed by
                                // BindCallback.onRequestFinished when the bind request ends.
                                new BindSinaRequest(
                                        getActivity(), getLoaderManager(), new BindSinaCallback(
                                        SettingFragment.this, weiboId))
                                        .submitUid(weiboAccessToken, weiboId);
                            }
                        });
                    }
                }
                break;
            case REQCODE_QQ_BIND:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    LoadingDialog.showLoadingResId(getActivity(), R.string.tip_processing);
                    // The token is kept in the field because bindQzone and, later,
                    // fetchQzoneSimpleInfo read it from there.
                    qzoneAccessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    QzoneApiUtils qzoneApiUtils = new QzoneApiUtils(getActivity(), new QzoneApiUtils.FetchQzoneListener() {
                        @Override
                        public void onSuccess(String openId) {
                            bindQzone();
                        }

                        @Override
                        public void onError() {

                        }
                    });
                    // The open id lookup runs first; only its success sends the QQ bind through
                    // bindQzone.
                    qzoneApiUtils.fetchOpenId(qzoneAccessToken);
                }
                break;
            case REQCODE_BIND_MOBILE:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    final String bindMobileNumber = data.getStringExtra("bind_mobile_number");
                    // 0 is BIND_STATE_BINDED. The state changes at once, while the label and
                    // button updates are posted to the handler.
                    mobileBindState = 0;
                    handler.post(new Runnable() {
                        public void run() {
                            // An empty number still marks the mobile as bound but shows the
                            // default text.
                            if (!TextUtils.isEmpty(bindMobileNumber)) {
                                mobileText.setText(String.format(getResources().getString(R.string.mobile_default2), bindMobileNumber));
                            } else {
                                mobileText.setText(getResources().getString(R.string.mobile_default));
                            }
                            mobileButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
                            mobileButton.setNeedLoading(true);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets the checked state and the matching icon (the bind-style icon for on, grey for off),
     * turns needLoading off, and sends clicks to onClick, whose cases flip the state.
     */
    private void setupToggleButton(ActionButton button, boolean bind) {
        button.setChecked(bind);
        button.setNeedLoading(false);
        button.setImageResource(bind ? R.drawable.bind_renren_and_sina_button_up : R.drawable.common_gray_button_up);
        button.setOnClickListener(this);
    }

    /**
     * Callable without an instance; the reload happens in the next onResume of any instance.
     */
    public static void markBindRefresh() {
        needBindRefresh = Boolean.TRUE;
    }

    /**
     * Fetches the server's bind info; BindInfoCallback applies the states and texts, or shows the
     * error.
     */
    private void loadBindInfo() {
        new BindInfoRequest(getActivity(), getLoaderManager(), new BindInfoCallback(
                SettingFragment.this)).perform();
    }

    /**
     * Static with an explicit fragment field. The fragment is used only in onPreExecute, for the
     * activity and the message text; the deletions use the application context.
     */
    public static class ClearCacheTask
            extends
            AsyncTask<Void, Void, Void> {

        final SettingFragment fragment;

        public ClearCacheTask(SettingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            LoadingDialog.showLoading(fragment.getActivity(),
                    fragment.getString(R.string.cleanning_files));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String cachePath;

            // The external cache is used when storage is mounted or not removable, falling back to
            // the internal cache dir when getExternalCacheDir returns null. Otherwise the internal
            // cache dir is used straight away.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Utils.isExternalStorageRemovable()) {
                File cacheDir = Utils.getExternalCacheDir(AppContext.getContext());
                if (null == cacheDir) {
                    cacheDir = AppContext.getContext().getCacheDir();
                }

                // With no cache directory at all, nothing is deleted, not even the file or image
                // caches.
                if (null == cacheDir) {
                    return null;
                }
                cachePath = cacheDir.getPath();
            } else {
                cachePath = AppContext.getContext().getCacheDir().getPath();
            }

            // Audio files sit under the chosen cache root; with the internal root they are also
            // inside pathTwo.
            String audioCachePath = cachePath + File.separator + "audios";

            // clean the audio cache, the file cache, the cache directory and the image cache
            String pathTwo = AppContext.getContext().getCacheDir().getPath();
            String pathThree = FileUtils.getFileCachePath(AppContext.getContext());

            // Each delete has its own try, so one failure does not stop the rest. The order is
            // audio, file cache, internal cache dir, then image cache.
            try {
                FileUtils.deleteDirectory(audioCachePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FileUtils.deleteDirectory(pathThree);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FileUtils.deleteDirectory(pathTwo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                PaImageCache.getInstance(AppContext.getContext()).clearCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Also runs after the early return, since null is the normal result type, so the
            // loading dialog is dismissed in both cases.
            LoadingDialog.dismissLoading();
        }
    }

    /**
     * The bindings as the server has them: each platform's button and text follow its state.
     */
    private static class BindInfoCallback extends AbstractApiCallbacks<BindInfo> {
        private final SettingFragment fragment;

        BindInfoCallback(SettingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(BindInfo info) {
            // Stops when there is no info or the fragment is detached, since applyBindStates and
            // updateBindTexts use its views and resources.
            if (info == null || fragment.getActivity() == null) {
                return;
            }
            // A platform absent from info passes null as its status.
            fragment.applyBindStates(info.getWeibo() != null ? info.getWeibo().getStatus() : null,
                    info.getQQconnect() != null ? info.getQQconnect().getStatus() : null,
                    info.getMobile() != null ? info.getMobile().getStatus() : null,
                    info.getRenren() != null ? info.getRenren().getStatus() : null);
            fragment.updateBindTexts(info);
        }

        @Override
        protected void onError(ApiResponse<BindInfo> response) {
            // No loading dialog is shown for this request, so only the error message is needed.
            fragment.showRequestError(response);
        }
    }

    /**
     * A finished bind shows the platform as bound; the bind requests show the loading dialog
     * first, which goes when the request ends.
     */
    private abstract static class BindCallback extends AbstractApiCallbacks<NeverBinded> {
        /**
         * Package-visible so subclasses can reach the fragment's state fields and buttons.
         */
        final SettingFragment fragment;

        BindCallback(SettingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onError(ApiResponse<NeverBinded> response) {
            fragment.showRequestError(response);
        }

        @Override
        public void onRequestFinished() {
            LoadingDialog.dismissLoading();
        }
    }

    private static class BindSinaCallback extends BindCallback {
        private final String weiboId;

        BindSinaCallback(SettingFragment fragment, String weiboId) {
            super(fragment);
            this.weiboId = weiboId;
        }

        @Override
        protected void onSuccess(NeverBinded result) {
            // The UserStore flag keeps later onResume calls showing Sina as bound. Variables gets
            // the same status string that applyBindStates reads as bound.
            UserStore.setBindSinaWeibo(true);
            Variables.setBindSinaStatus("Binded");
            fragment.sinaBindState = BIND_STATE_BINDED;
            fragment.sinaButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            fragment.sinaButton.setNeedLoading(true);
            if (!TextUtils.isEmpty(weiboId)) {
                fragment.fetchWeiboInfo(weiboId);
            }
        }
    }

    private static class BindQzoneCallback extends BindCallback {

        BindQzoneCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(NeverBinded result) {
            UserStore.setBindQQweibo(true);
            Variables.setBindQQStatus("Binded");
            fragment.qqBindState = BIND_STATE_BINDED;
            fragment.qqButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            fragment.qqButton.setNeedLoading(true);
            // Uses qzoneAccessToken from handleActivityResult and qzoneOpenId from bindQzone.
            fragment.fetchQzoneSimpleInfo(fragment.qzoneAccessToken, fragment.qzoneOpenId);
        }
    }

    private static class BindRenrenCallback extends BindCallback {

        BindRenrenCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(NeverBinded result) {
            UserStore.setBindRenren(true);
            Variables.setBindRenrenStatus("Binded");
            fragment.renrenBindState = BIND_STATE_BINDED;
            fragment.renrenButton.setLabel(R.string.unbind_button_text, R.color.button_dark_black);
            fragment.renrenButton.setNeedLoading(true);
            // fetchRenrenName reuses the RenrenApiUtils that loginRenren created for this bind.
            fragment.fetchRenrenName();
        }
    }

    /**
     * A removed binding shows the platform as unbound with its default text.
     */
    private abstract static class UnbindCallback extends AbstractApiCallbacks<String> {
        final SettingFragment fragment;

        UnbindCallback(SettingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            fragment.showRequestError(response);
        }

        /**
         * Applies the unbound look shared by the four unbind callbacks: red bind label,
         * needLoading off, and the platform's default text. Each caller sets its own state field.
         */
        void showUnbound(ActionButton button, TextView text, int defaultTextResId) {
            button.setLabel(R.string.bind_button_text, R.color.red);
            button.setNeedLoading(false);
            text.setText(fragment.getResources().getString(defaultTextResId));
        }
    }

    private static class UnbindSinaCallback extends UnbindCallback {

        UnbindSinaCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(String result) {
            // Clearing the UserStore flag is needed because onResume would otherwise mark Sina as
            // bound again.
            UserStore.setBindSinaWeibo(false);
            Variables.setBindSinaStatus("UnBind");
            fragment.sinaBindState = BIND_STATE_UNBIND;
            showUnbound(fragment.sinaButton, fragment.weiboText, R.string.sina_weibo_default);
        }
    }

    private static class UnbindQqconnectCallback extends UnbindCallback {

        UnbindQqconnectCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(String result) {
            UserStore.setBindQQweibo(false);
            Variables.setBindQQStatus("UnBind");
            fragment.qqBindState = BIND_STATE_UNBIND;
            showUnbound(fragment.qqButton, fragment.qqText, R.string.qq_weibo_default);
        }
    }

    private static class UnbindMobileCallback extends UnbindCallback {

        UnbindMobileCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(String result) {
            // Without clearing this flag, onResume would show the mobile as bound again.
            UserStore.setBindMobile(false);
            Variables.setBindMobileStatus("UnBind");
            fragment.mobileBindState = BIND_STATE_UNBIND;
            showUnbound(fragment.mobileButton, fragment.mobileText, R.string.mobile_default);
        }
    }

    private static class UnbindRenrenCallback extends UnbindCallback {

        UnbindRenrenCallback(SettingFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onSuccess(String result) {
            UserStore.setBindRenren(false);
            Variables.setBindRenrenStatus("UnBind");
            fragment.renrenBindState = BIND_STATE_UNBIND;
            showUnbound(fragment.renrenButton, fragment.renrenText, R.string.renren_weibo_default);
        }
    }

    /**
     * Sina single sign-on: with a token and uid the binding is sent; when SSO fails the Sina web
     * login opens instead.
     */
    private static class WeiboAuthListener implements com.weibo.sdk.android.WeiboAuthListener {
        private final SettingFragment fragment;

        WeiboAuthListener(SettingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onComplete(Bundle values) {
            // Token and uid come from the SDK result bundle. A missing bundle, token or uid, or a
            // detached fragment, ends with an error toast and no bind; the toast uses the
            // application context, so it works when detached.
            String accessToken = values != null ? values.getString("access_token") : null;
            String uid = values != null ? values.getString("uid") : null;
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(uid) || fragment.getActivity() == null) {
                Toaster.show(AppContext.getContext(), R.string.weibo_access_token_fetch_err);
                return;
            }
            // Stored before the request because BindSinaCallback calls fetchWeiboInfo, which reads
            // weiboAccessToken.
            fragment.weiboAccessToken = accessToken;
            LoadingDialog.showLoadingResId(fragment.getActivity(), R.string.tip_processing);
            new BindSinaRequest(fragment.getActivity(), fragment.getLoaderManager(),
                    new BindSinaCallback(fragment, uid)).submitUid(accessToken, uid);
        }

        /**
         * Cancelling single sign-on leaves the state and button unchanged.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Any SDK error falls back to the web login, which comes back through
            // REQCODE_SINA_BIND.
            fragment.openSinaLogin();
        }
    }

}
