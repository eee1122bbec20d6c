/*
 * Shows the signed-in user's links to Sina Weibo, QQ, a mobile number and Renren on one settings
 * screen, and binds or unbinds each link. Each service has an int status that decides what its
 * button does when clicked: a bound service sends a delete request, and an unbound or expired
 * service starts authorization. Status comes from three places: cached strings in Variables
 * (updateBindButtons), flags in UserStore (onResume), and the BindInfoRequest result, which writes
 * Variables and then repaints the screen. Authorization results arrive through onActivityResult by
 * request code or through SDK listeners. They then submit a bind request, and its callback sets
 * the status, writes Variables and fetches the display name.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.renn.rennsdk.RennClient;
import com.sina.weibo.sdk.a.a_2;

import java.io.File;

import me.papa.AppContext;
import me.papa.Constants;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.BindDeleteRequest;
import me.papa.api.request.BindInfoRequest;
import me.papa.api.request.ProfileRequest;
import me.papa.login.fragment.FillInPasswordFragment;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.login.fragment.SinaAuthorizeWebViewFragment;
import me.papa.api.request.BindQzoneRequest;
import me.papa.api.request.BindRenrenRequest;
import me.papa.api.request.BindSinaRequest;
import me.papa.login.utils.QQAccount;
import me.papa.login.utils.QQApiUtil;
import me.papa.login.utils.QQSimpleInfoUtil;
import me.papa.login.utils.RenrenApiUtil;
import me.papa.login.utils.SinaWeiboAccount;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.login.utils.WeiboInfoUtil;
import me.papa.model.BindInfo;
import me.papa.model.NeverBinded;
import me.papa.model.ProfileInfo;
import me.papa.model.SelfInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.SendReport;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.UnreadUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.dialog.PapaDialogBuilder;

/**
 * The fragment itself listens only to the password row; each service button gets its own anonymous
 * listener in a setup method.
 */
public class BindFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "BindFragment";

    /**
     * Compared with currentUser.getRegisterSource() in hideSourceButton, so the button for the
     * account the user registered with can be hidden.
     */
    public static final String REGISTER_FROM_QQ = "QQConnect";
    public static final String REGISTER_FROM_MOBILE = "Mobile";
    public static final String REGISTER_FROM_SINA = "Weibo";
    /**
     * Intent extra key for the number returned by the mobile registration screen under
     * REQUEST_FOR_REGISTER_MOBILE_NUMBER.
     */
    public static final String BIND_MOBILE_NUMBER = "bind_mobile_number";
    public static final String REGISTER_FROM_RENREN = "Renren";

    /**
     * Status codes read by the button listeners: BINDED makes a click send a delete request, while
     * UNBIND and EXPIRED both start authorization.
     */
    private static final int STATUS_BINDED = 0;
    private static final int STATUS_UNBIND = 1;
    private static final int STATUS_EXPIRED = 2;

    /**
     * These codes share one switch in onActivityResult with
     * Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE, so all four values must differ.
     */
    private static final int REQUEST_FOR_QQ_AUTHORIZATION = 101;
    private static final int REQUEST_FOR_WEIBO_AUTHORIZATION = 102;
    private static final int REQUEST_FOR_REGISTER_MOBILE_NUMBER = 104;

    /**
     * Created fresh on each SDK-path click of the Sina button. onActivityResult forwards the SDK
     * request code to it, and opens the web authorization instead while it is still null.
     */
    public com.sina.weibo.sdk.a.a.a sinaAuth;

    /**
     * Built once in setupSinaButton and handed to every new sinaAuth, so setupSinaButton must run
     * before the Sina button can be clicked.
     */
    private a_2 sinaAuthInfo;

    private TextView weiboText;
    private TextView qqText;
    private TextView mobileText;
    private TextView renrenText;
    private ActionButton weiboButton;
    private ActionButton qqButton;
    private ActionButton mobileButton;
    private ActionButton renrenButton;
    private String registerSource;
    /**
     * Tokens are kept in fields between authorization and the bind callbacks: QqBindCallback
     * reuses qqAccessToken and qqOpenId for the sync offer and the name lookup, and fetchWeiboName
     * reads sinaAccessToken.
     */
    private String sinaAccessToken;
    private String qqAccessToken;
    private String qqOpenId;
    private ThirdPartyShareUtil shareUtil;
    /**
     * Sources for the display names; set in onCreate and replaced from AuthHelper when bind info
     * arrives.
     */
    private SelfInfo self;
    private UserInfo currentUser;
    /**
     * Every status starts as UNBIND until updateBindButtons or onResume sets it from cached state.
     */
    private int sinaStatus = STATUS_UNBIND;
    private int qqStatus = STATUS_UNBIND;
    /**
     * Set by SinaAuthListener.onCancel and never cleared here, so after one cancel every later
     * Sina bind click in this instance goes to the web authorization.
     */
    private boolean sinaCancelled;
    private int mobileStatus = STATUS_UNBIND;
    private int renrenStatus = STATUS_UNBIND;
    /**
     * Created in startRenrenAuthorization and used by fetchRenrenName, which is only reached from
     * RenrenBindCallback.onSuccess after that authorization.
     */
    private RenrenApiUtil renrenApiUtil;
    private View passwordView;

    /**
     * Static, so it is shared by every instance; setReloadProfile sets it and onResume consumes
     * it.
     */
    private static boolean reloadProfile;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bind;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getResources().getString(R.string.bind_setting);
            }
        };
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_FOR_WEIBO_AUTHORIZATION:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The bind request is sent only when a token came back; the uid is passed as
                    // is, even when it is null, and SinaBindCallback keeps it for the later name
                    // lookup.
                    sinaAccessToken = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    String weiboUid = data.getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_SINA_UID");

                    if (!TextUtils.isEmpty(sinaAccessToken)) {
                        new BindSinaRequest(getActivity(), getLoaderManager(), new SinaBindCallback(weiboUid)).submitUid(sinaAccessToken, weiboUid);
                    }
                }
                break;
            // result of the Sina SDK authorization
            case Constants.REQUEST_CODE_SINA_AUTH_ACTIVITY_CODE:
                // Without an SDK handler in this instance the result has nowhere to go, so the web
                // authorization is opened as a fallback.
                if (sinaAuth != null) {
                    sinaAuth.authorizeCallBack(requestCode, resultCode, data);
                } else {
                    openSinaAuthorizeWebView();
                }
                break;
            case REQUEST_FOR_QQ_AUTHORIZATION:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The token stays in the field so bindQq can submit it once the lookup in
                    // fetchQqInfo succeeds.
                    qqAccessToken = data
                            .getStringExtra("me.papa.ARGUMENTS_KEY_EXTRA_ACCESS_TOKEN");
                    fetchQqInfo(qqAccessToken);
                }
                break;
            case REQUEST_FOR_REGISTER_MOBILE_NUMBER:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    final String mobileNumber = data.getStringExtra(BIND_MOBILE_NUMBER);
                    // The status is set at once so the next button click unbinds, while the UI
                    // work is posted to the handler and loadBindInfo later repaints from the
                    // server.
                    mobileStatus = STATUS_BINDED;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(mobileNumber)) {
                                mobileText.setText(String.format(getResources().getString(R.string.setting_bind_mobile_number), maskPhone(mobileNumber)));
                            } else {
                                mobileText.setText(getResources().getString(R.string.setting_bind_mobile));
                            }

                            mobileButton.setText(R.string.cancel_bind, R.color.button_dark_black);
                            mobileButton.setBackground(R.drawable.button_small_white);
                            mobileButton.setNeedLoading(true);
                            loadBindInfo();
                            // The runnable runs later, when the fragment may no longer be
                            // attached, so the unread count is fetched only while an activity
                            // exists.
                            if (getActivity() != null) {
                                new UnreadUtils().fetchCount(getActivity(), getLoaderManager(),
                                        null);
                            }
                        }
                    });
                }
                break;
        }

    }

    /**
     * Keeps the first three digits and everything from index 7, for example "12345678901" becomes
     * "123****8901" and "1234567" becomes "123****". Null or anything shorter than 7 characters is
     * returned unchanged.
     */
    private String maskPhone(String number) {
        if (!TextUtils.isEmpty(number) && number.length() >= 7) {
            // hide the digits at positions 3 to 6
            return number.substring(0, 3) + "****" + number.substring(7);
        } else {
            return number;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the password row is handled; any other view id is ignored.
        switch (view.getId()) {
            case R.id.setting_mobile_password:
                // For a bound number, a confirmation dialog is shown and the password screen then
                // opens with that number. If no number can be found, the click does nothing.
                if (mobileStatus == STATUS_BINDED) {
                    final String mobileNumber = getMobileNumber(self, currentUser);
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        new PapaDialogBuilder(getActivity()).setTitle(R.string.send_verify_code)
                                .setMessage(String.format(AppContext.getContext().getString(R.string.send_verify_code_content),
                                        maskPhone(mobileNumber)))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("bind_source", 12);
                                        bundle.putString("phone_number", mobileNumber);

                                        // Opened without a request code, so nothing comes back to
                                        // this fragment from the password screen.
                                        FragmentUtils.navigateToInNewActivity(getActivity(), new FillInPasswordFragment(), bundle);
                                    }
                                }).setNegativeButton(R.string.cancel, null).create().show();
                    }
                } else {
                    // For an unbound or expired number, the user is offered registration of a
                    // phone number instead of a password change.
                    new PapaDialogBuilder(getActivity()).setTitle(R.string.setting_mobile_password_title).setMessage(R.string.register_mobile_desc).setPositiveButton(R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("bind_source", 1);
                            // Opened for a result so onActivityResult can mark the mobile row
                            // bound and show the masked number.
                            FragmentUtils.navigateToInNewActivityForResult(BindFragment.this, new FillInPhoneNumberFragment(), bundle, REQUEST_FOR_REGISTER_MOBILE_NUMBER);
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers the user inside the cached SelfInfo and falls back to AuthHelper's current user;
        // both may still be null, and the getters below allow for that.
        self = AuthHelper.getInstance().getSelf();
        if (self != null) {
            currentUser = self.getUser();
        } else {
            currentUser = AuthHelper.getInstance().getCurrentUser();
        }

        // Settings are loaded here, before QqBindCallback can call syncQzoneOnBind.
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        if (currentUser != null) {
            // Read before hideSourceButton, which compares it with the REGISTER_FROM constants; it
            // stays null when there is no user, and then no button is hidden.
            registerSource = currentUser.getRegisterSource();
        }
        mobileText = (TextView) view.findViewById(R.id.setting_bind_contact);
        weiboText = (TextView) view.findViewById(R.id.setting_bind_weibo);
        qqText = (TextView) view.findViewById(R.id.setting_bind_qq);
        renrenText = (TextView) view.findViewById(R.id.setting_bind_renren);
        mobileButton = (ActionButton) view.findViewById(R.id.setting_bind_contact_btn);
        weiboButton = (ActionButton) view.findViewById(R.id.setting_bind_weibo_btn);
        qqButton = (ActionButton) view.findViewById(R.id.setting_bind_qq_btn);
        renrenButton = (ActionButton) view.findViewById(R.id.setting_bind_renren_btn);
        // All four buttons use the same small-button height in pixels.
        int height = ViewUtils.getDimenPx(R.dimen.button_small_height);
        mobileButton.setTextButtonHeight(height);
        weiboButton.setTextButtonHeight(height);
        qqButton.setTextButtonHeight(height);
        renrenButton.setTextButtonHeight(height);
        passwordView = view.findViewById(R.id.setting_mobile_password);
        passwordView.setOnClickListener(this);
        // loadBindInfo only starts the request, and its result repaints later through the handler.
        // Meanwhile updateBindButtons and hideSourceButton paint at once from cached values, and
        // the setup calls attach the click listeners.
        loadBindInfo();
        updateBindButtons();
        hideSourceButton();
        setupSinaButton();
        setupQqButton();
        setupMobileButton();
        setupRenrenButton();
        return view;
    }

    @Override
    public void onResume() {
        // The UserStore flags can only move a service to bound here; a false flag leaves the
        // current status alone.
        super.onResume();
        if (UserStore.isBindSinaWeibo()) {
            sinaStatus = STATUS_BINDED;
            weiboButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            weiboButton.setBackground(R.drawable.button_small_white);
            weiboButton.setNeedLoading(true);
        }

        if (UserStore.isBindQQweibo()) {
            qqStatus = STATUS_BINDED;
            qqButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            qqButton.setBackground(R.drawable.button_small_white);
            qqButton.setNeedLoading(true);
        }

        if (UserStore.isBindMobile()) {
            mobileStatus = STATUS_BINDED;
            mobileButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            mobileButton.setBackground(R.drawable.button_small_white);
            mobileButton.setNeedLoading(true);
        }

        if (UserStore.isBindRenren()) {
            renrenStatus = STATUS_BINDED;
            renrenButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            renrenButton.setBackground(R.drawable.button_small_white);
            renrenButton.setNeedLoading(true);
        }

        // Reloads once per setReloadProfile call, because consuming clears the flag.
        if (consumeReloadProfile()) {
            loadBindInfo();
        }
        // Hides the keyboard 200 ms after resume rather than at once.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideKeyboard();
            }
        }, 200);
    }

    /**
     * Each name getter prefers the server bind info kept in self and falls back to currentUser's
     * extra data, returning null when neither holds that service.
     */
    private String getWeiboName(SelfInfo self, UserInfo currentUser) {
        if (self != null && self.getBind() != null && self.getBind().getWeibo() != null) {
            return self.getBind().getWeibo().getName();
        } else if (currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getWeibo() != null) {
            return currentUser.getExtra().getWeibo().getName();
        } else {
            return null;
        }
    }

    private String getQqName(SelfInfo self, UserInfo currentUser) {
        if (self != null && self.getBind() != null && self.getBind().getQQconnect() != null) {
            return self.getBind().getQQconnect().getName();
        } else if (currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getQqweibo() != null) {
            return currentUser.getExtra().getQqweibo().getName();
        } else {
            return null;
        }
    }

    /**
     * In the fallback the number is read through getMobile() on the extra data instead of
     * getName().
     */
    private String getMobileNumber(SelfInfo self, UserInfo currentUser) {
        if (self != null && self.getBind() != null && self.getBind().getMobile() != null) {
            return self.getBind().getMobile().getName();
        } else if (currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getMobile() != null) {
            return currentUser.getExtra().getMobile().getMobile();
        } else {
            return null;
        }
    }

    private String getRenrenName(SelfInfo self, UserInfo currentUser) {
        if (self != null && self.getBind() != null && self.getBind().getRenren() != null) {
            return self.getBind().getRenren().getName();
        } else if (currentUser != null && currentUser.getExtra() != null && currentUser.getExtra().getRenren() != null) {
            return currentUser.getExtra().getRenren().getName();
        } else {
            return null;
        }
    }

    /**
     * Paints the four labels from cached user data. A null or empty name gives the generic label,
     * otherwise the name is formatted into the "bound as" string, with the phone number masked.
     */
    private void refreshBindTexts() {
        String weiboName = getWeiboName(self, currentUser);
        if (!TextUtils.isEmpty(weiboName)) {
            weiboText.setText(String.format(getResources().getString(R.string.setting_bind_weibo_name), weiboName));
        } else {
            weiboText.setText(getResources().getString(R.string.setting_bind_weibo));
        }

        String qqName = getQqName(self, currentUser);
        if (!TextUtils.isEmpty(qqName)) {
            qqText.setText(String.format(getResources().getString(R.string.setting_bind_qq_name), qqName));
        } else {
            qqText.setText(getResources().getString(R.string.setting_bind_qq));
        }

        String mobileNumber = getMobileNumber(self, currentUser);
        if (!TextUtils.isEmpty(mobileNumber)) {
            mobileText.setText(String.format(getResources().getString(R.string.setting_bind_mobile_number), maskPhone(mobileNumber)));
        } else {
            mobileText.setText(getResources().getString(R.string.setting_bind_mobile));
        }

        String renrenName = getRenrenName(self, currentUser);
        if (!TextUtils.isEmpty(renrenName)) {
            renrenText.setText(String.format(getResources().getString(R.string.setting_bind_renren_name), renrenName));
        } else {
            renrenText.setText(getResources().getString(R.string.setting_bind_renren));
        }
    }

    /**
     * Same labels as refreshBindTexts, but taken straight from a fresh server BindInfo, which must
     * not be null; BindInfoCallback only calls it with a non-null value.
     */
    private void updateBindTexts(BindInfo bindInfo) {
        if (bindInfo.getWeibo() != null && !TextUtils.isEmpty(bindInfo.getWeibo().getName())) {
            weiboText.setText(String.format(getResources().getString(R.string.setting_bind_weibo_name), bindInfo.getWeibo().getName()));
        } else {
            weiboText.setText(getResources().getString(R.string.setting_bind_weibo));
        }

        if (bindInfo.getQQconnect() != null && !TextUtils.isEmpty(bindInfo.getQQconnect().getName())) {
            qqText.setText(String.format(getResources().getString(R.string.setting_bind_qq_name), bindInfo.getQQconnect().getName()));
        } else {
            qqText.setText(getResources().getString(R.string.setting_bind_qq));
        }

        if (bindInfo.getMobile() != null && !TextUtils.isEmpty(bindInfo.getMobile().getName())) {
            mobileText.setText(String.format(getResources().getString(R.string.setting_bind_mobile_number), maskPhone(bindInfo.getMobile().getName())));
        } else {
            mobileText.setText(getResources().getString(R.string.setting_bind_mobile));
        }

        if (bindInfo.getRenren() != null && !TextUtils.isEmpty(bindInfo.getRenren().getName())) {
            renrenText.setText(String.format(getResources().getString(R.string.setting_bind_renren_name), bindInfo.getRenren().getName()));
        } else {
            renrenText.setText(getResources().getString(R.string.setting_bind_renren));
        }
    }


    /**
     * INVISIBLE keeps the button's space in the layout, so the rows do not shift; the labels are
     * refreshed afterwards.
     */
    private void hideSourceButton() {
        if (StringUtils.equals(registerSource, REGISTER_FROM_SINA)) {
            weiboButton.setVisibility(View.INVISIBLE);
        }

        if (StringUtils.equals(registerSource, REGISTER_FROM_QQ)) {
            qqButton.setVisibility(View.INVISIBLE);
        }

        if (StringUtils.equals(registerSource, REGISTER_FROM_MOBILE)) {
            mobileButton.setVisibility(View.INVISIBLE);
        }
        refreshBindTexts();
    }

    /**
     * Maps each cached status string onto a status code and a look. "Binded" gives a white cancel
     * button with loading on, "Expired" gives a red rebind button, and any other value, including
     * null or "UnBind", gives a red bind button.
     */
    private void updateBindButtons() {
        if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")) {
            sinaStatus = STATUS_BINDED;
            weiboButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            weiboButton.setBackground(R.drawable.button_small_white);
            weiboButton.setNeedLoading(true);
        } else if (StringUtils.equals(Variables.getBindSinaStatus(), "Expired")) {
            sinaStatus = STATUS_EXPIRED;
            weiboButton.setText(R.string.rebind, R.color.white);
            weiboButton.setBackground(R.drawable.button_small_red);
            weiboButton.setNeedLoading(false);
        } else {
            sinaStatus = STATUS_UNBIND;
            weiboButton.setText(R.string.bind, R.color.white);
            weiboButton.setBackground(R.drawable.button_small_red);
            weiboButton.setNeedLoading(false);
        }

        if (StringUtils.equals(Variables.getBindQQStatus(), "Binded")) {
            qqStatus = STATUS_BINDED;
            qqButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            qqButton.setBackground(R.drawable.button_small_white);
            qqButton.setNeedLoading(true);
        } else if (StringUtils.equals(Variables.getBindQQStatus(), "Expired")) {
            qqStatus = STATUS_EXPIRED;
            qqButton.setText(R.string.rebind, R.color.white);
            qqButton.setBackground(R.drawable.button_small_red);
            qqButton.setNeedLoading(false);
        } else {
            qqStatus = STATUS_UNBIND;
            qqButton.setText(R.string.bind, R.color.white);
            qqButton.setBackground(R.drawable.button_small_red);
            qqButton.setNeedLoading(false);
        }

        if (StringUtils.equals(Variables.getBindMobileStatus(), "Binded")) {
            mobileStatus = STATUS_BINDED;
            mobileButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            mobileButton.setBackground(R.drawable.button_small_white);
            mobileButton.setNeedLoading(true);
        } else if (StringUtils.equals(Variables.getBindMobileStatus(), "Expired")) {
            mobileStatus = STATUS_EXPIRED;
            mobileButton.setText(R.string.rebind, R.color.white);
            mobileButton.setBackground(R.drawable.button_small_red);
            mobileButton.setNeedLoading(false);
        } else {
            mobileStatus = STATUS_UNBIND;
            mobileButton.setText(R.string.bind, R.color.white);
            mobileButton.setBackground(R.drawable.button_small_red);
            mobileButton.setNeedLoading(false);
        }

        if (StringUtils.equals(Variables.getBindRenrenStatus(), "Binded")) {
            renrenStatus = STATUS_BINDED;
            renrenButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            renrenButton.setBackground(R.drawable.button_small_white);
            renrenButton.setNeedLoading(true);
        } else if (StringUtils.equals(Variables.getBindRenrenStatus(), "Expired")) {
            renrenStatus = STATUS_EXPIRED;
            renrenButton.setText(R.string.rebind, R.color.white);
            renrenButton.setBackground(R.drawable.button_small_red);
            renrenButton.setNeedLoading(false);
        } else {
            renrenStatus = STATUS_UNBIND;
            renrenButton.setText(R.string.bind, R.color.white);
            renrenButton.setBackground(R.drawable.button_small_red);
            renrenButton.setNeedLoading(false);
        }
    }

    /**
     * The result is handled by BindInfoCallback, which updates Variables and self before
     * repainting.
     */
    private void loadBindInfo() {
        new BindInfoRequest(getActivity(), getLoaderManager(), new BindInfoCallback()).perform();
    }

    /**
     * Unbinding the mobile number sends the delete request at once, with no confirmation dialog.
     */
    private void setupMobileButton() {
        mobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mobileStatus) {
                    case STATUS_UNBIND:
                    case STATUS_EXPIRED:
                        Bundle bundle = new Bundle();
                        bundle.putInt("bind_source", 1);
                        FragmentUtils.navigateToInNewActivityForResult(BindFragment.this, new FillInPhoneNumberFragment(), bundle, REQUEST_FOR_REGISTER_MOBILE_NUMBER);
                        break;
                    case STATUS_BINDED:
                        // An anonymous subclass overrides getPath, so one request class serves all
                        // four services and only the path differs.
                        new BindDeleteRequest(getActivity(), getLoaderManager(), new MobileUnbindCallback()) {
                            @Override
                            protected String getPath() {
                                return "bind/mobile/delete";
                            }

                        }.perform();
                        break;
                }
            }
        });
    }

    private void setupRenrenButton() {
        renrenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection only a toast is shown and the status stays as it is.
                if (getActivity() != null && !NetworkUtil.hasConnection()) {
                    Toaster.toastLong(R.string.error_network_unkown);
                } else {
                    switch (renrenStatus) {
                        case STATUS_UNBIND:
                        case STATUS_EXPIRED:
                            startRenrenAuthorization();
                            break;
                        case STATUS_BINDED:
                            new BindDeleteRequest(getActivity(), getLoaderManager(), new RenrenUnbindCallback()) {
                                @Override
                                protected String getPath() {
                                    return "bind/renren/delete";
                                }

                            }.perform();
                            break;
                    }
                }
            }
        });
    }

    /**
     * A new RenrenApiUtil is made for each attempt. A cancel does nothing, so the button keeps its
     * unbound look.
     */
    private void startRenrenAuthorization() {
        renrenApiUtil = new RenrenApiUtil();
        renrenApiUtil.authorization(getActivity(), new RenrenApiUtil.RenrenLoginListener() {
            @Override
            public void onCanceled() {

            }

            @Override
            public void onSuccess(final RennClient rennClient) {
                // The bind request is posted through the handler instead of being created inside
                // the listener callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the access token, its MAC key and the Renren uid as a string.
                        new BindRenrenRequest(getActivity(), getLoaderManager(), new RenrenBindCallback()).submitToken(rennClient.getAccessToken().accessToken, rennClient.getAccessToken().macKey, rennClient.getUid().toString());
                    }
                });
            }
        });
    }

    private void setupQqButton() {
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same connection check as the other third-party buttons.
                if (getActivity() != null && !NetworkUtil.hasConnection()) {
                    Toaster.toastLong(R.string.error_network_unkown);
                } else {
                    switch (qqStatus) {
                        case STATUS_UNBIND:
                        case STATUS_EXPIRED:
                            QQApiUtil.startAuthorization(BindFragment.this);
                            break;
                        case STATUS_BINDED:

                            new BindDeleteRequest(getActivity(), getLoaderManager(), new QqUnbindCallback()) {
                                @Override
                                protected String getPath() {
                                    return "bind/qqconnect/delete";
                                }

                            }.perform();
                            break;
                    }
                }
            }
        });
    }


    private void setupSinaButton() {
        // The app key, redirect URL and scope strings are fixed here and reused for each SDK
        // authorization.
        sinaAuthInfo = new a_2(getActivity(), "YOUR_SINA_APP_KEY", "http://app.example/user/connect/sina/token", "all,invitation_write");

        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && !NetworkUtil.hasConnection()) {
                    Toaster.toastLong(R.string.error_network_unkown);
                } else {
                    switch (sinaStatus) {
                        case STATUS_UNBIND:
                        case STATUS_EXPIRED:
                            // after the SDK login was cancelled, fall back to the web authorization
                            if (sinaCancelled) {
                                openSinaAuthorizeWebView();
                            } else {
                                // A new handler is made on each SDK attempt. Its outcome reaches
                                // SinaAuthListener, and onActivityResult forwards its activity
                                // result.
                                sinaAuth = new com.sina.weibo.sdk.a.a.a(getActivity(), sinaAuthInfo);
                                sinaAuth.authorize(new SinaAuthListener());
                            }
                            break;
                        case STATUS_BINDED:
                            new BindDeleteRequest(getActivity(), getLoaderManager(), new SinaUnbindCallback()) {
                                @Override
                                protected String getPath() {
                                    return "bind/sina/delete";
                                }

                            }.perform();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Posted through the handler; the web view's result returns under
     * REQUEST_FOR_WEIBO_AUTHORIZATION, where the token and uid are read from the intent.
     */
    private void openSinaAuthorizeWebView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("BaseAuthorizeWebViewFragment.ARGUMENT_URL", SinaWeiboAccount.getSinaAuthorizeUrl());
                FragmentUtils.navigateToInNewActivityForResult(BindFragment.this, new SinaAuthorizeWebViewFragment(), bundle, REQUEST_FOR_WEIBO_AUTHORIZATION);


            }
        });
    }

    /**
     * Only used after a Sina unbind; ProfileCallback saves the fresh user.
     */
    private void loadProfile() {
        new ProfileRequest(getActivity(), getLoaderManager(), new ProfileCallback()).perform();
    }

    /**
     * The loading dialog is dismissed on both outcomes. The label changes only while the fragment
     * is resumed and the name is not empty.
     */
    private void fetchQqName(String accessToken, String openId) {
        QQSimpleInfoUtil qqSimpleInfoUtil = new QQSimpleInfoUtil(getActivity(), new QQSimpleInfoUtil.FetchQQSimpleInfoListener() {
            @Override
            public void onSuccess(String name, String nickname) {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                if (isResumed() && !TextUtils.isEmpty(name)) {
                    qqText.setText(String.format(getResources().getString(R.string.setting_bind_qq_name), name));
                }
            }

            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
            }
        });

        qqSimpleInfoUtil.userInfo(accessToken, openId);
    }

    /**
     * The loading dialog is posted first and stays up until QqBindCallback finishes or this lookup
     * fails; bindQq runs only on success.
     */
    private void fetchQqInfo(String openId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), BindFragment.TAG);
            }
        });
        QQApiUtil qqApiUtil = new QQApiUtil(getActivity(), new QQApiUtil.FetchQQListener() {
            @Override
            public void onSuccess(final String value) {
                bindQq();
            }

            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), BindFragment.TAG);
            }


        });
        qqApiUtil.openId(openId);
    }

    /**
     * Uses the token already stored in sinaAccessToken, so it must run after that field is set, as
     * it does from SinaBindCallback.
     */
    private void fetchWeiboName(String weiboUid) {
        WeiboInfoUtil weiboInfoUtil = new WeiboInfoUtil(getActivity(), sinaAccessToken, new WeiboInfoUtil.FetchWeiboInfoListener() {
            @Override
            public void onSuccess(String name, String uid, String avatarUrl) {
                weiboText.setText(String.format(getActivity().getResources().getString(R.string.setting_bind_weibo_name), name));
            }

            @Override
            public void onFail() {
                LoadingDialogFragment.dismissLoading(getFragmentManager(), BindFragment.TAG);
            }
        });
        weiboInfoUtil.fetchWeiboInfo(weiboUid);
    }

    /**
     * The label change is posted through the handler, and only if the fragment is resumed and the
     * name is not empty.
     */
    private void fetchRenrenName() {
        renrenApiUtil.fetchInfo(getActivity(), new RenrenApiUtil.RenrenInfoListener() {
            @Override
            public void onSuccess(final String name) {
                if (isResumed() && !TextUtils.isEmpty(name)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            renrenText.setText(String.format(AppContext.getContext().getResources().getString(R.string.setting_bind_renren_name), name));
                        }
                    });
                }
            }
        });
    }

    private void bindQq() {
        // The open id comes from the stored QQ account. Without one, whatever qqOpenId already
        // held, possibly null, is submitted.
        QQAccount account = QQAccount.get(getActivity());

        if (account != null) {
            qqOpenId = account.getOpenId();
        }
        new BindQzoneRequest(getActivity(), getLoaderManager(), new QqBindCallback()).submitToken(qqAccessToken, qqOpenId);
    }


    /**
     * The server's error text is preferred; a null response or an empty description falls back to
     * the generic bind error string.
     */
    private void showBindError(ApiResponse<NeverBinded> apiResponse) {
        if (apiResponse != null && !TextUtils.isEmpty(apiResponse.getErrorDescription())) {
            Toaster.toastLong(apiResponse.getErrorDescription());
        } else {
            Toaster.toastLong(getResources().getString(R.string.bind_err));
        }
    }


    /**
     * On success, clears every stored sign of the QQ link (cache file, UserStore flag, status
     * field, Variables string) so that onResume and updateBindButtons do not restore the bound
     * look.
     */
    private class QqUnbindCallback extends AbstractApiCallbacks<String> {
        @Override
        protected void onSuccess(String responseValue) {
            // File.delete returns false when the file is missing, so a missing cache file does
            // nothing here.
            File invitePa = new File(AppContext.getContext().getCacheDir() + File.separator + "invite_qq_v2");
            invitePa.delete();
            UserStore.setBindQQweibo(false);
            qqStatus = STATUS_UNBIND;
            qqButton.setText(R.string.bind, R.color.white);
            qqButton.setBackground(R.drawable.button_small_red);
            qqButton.setNeedLoading(false);
            Variables.setBindQQStatus("UnBind");
            qqText.setText(getResources().getString(R.string.setting_bind_qq));
        }

        @Override
        protected void onRequestFail(ApiResponse<String> response) {
            // The server's error text is shown when present, otherwise the generic bind error; the
            // parent handler then runs.
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(R.string.bind_err);
            }
            super.onRequestFail(response);
        }
    }

    /**
     * Resets the UserStore flag, status field and Variables string together so that later repaints
     * agree that Renren is unbound.
     */
    private class RenrenUnbindCallback extends AbstractApiCallbacks<String> {
        @Override
        protected void onSuccess(String responseValue) {
            UserStore.setBindRenren(false);
            renrenStatus = STATUS_UNBIND;
            renrenButton.setText(R.string.bind, R.color.white);
            renrenButton.setBackground(R.drawable.button_small_red);
            renrenButton.setNeedLoading(false);
            Variables.setBindRenrenStatus("UnBind");
            renrenText.setText(getResources().getString(R.string.setting_bind_renren));
        }

        @Override
        protected void onRequestFail(ApiResponse<String> response) {
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(R.string.bind_err);
            }
            super.onRequestFail(response);
        }
    }

    /**
     * Besides clearing the Sina cache file and state, it reloads the profile so currentUser no
     * longer carries the old Weibo data.
     */
    private class SinaUnbindCallback extends AbstractApiCallbacks<String> {
        @Override
        protected void onSuccess(String responseValue) {
            File invitePa = new File(AppContext.getContext().getCacheDir() + File.separator + "invite_sina_v2.1");
            invitePa.delete();
            UserStore.setBindSinaWeibo(false);
            sinaStatus = STATUS_UNBIND;
            weiboButton.setText(R.string.bind, R.color.white);
            weiboButton.setBackground(R.drawable.button_small_red);
            weiboButton.setNeedLoading(false);
            Variables.setBindSinaStatus("UnBind");
            weiboText.setText(getResources().getString(R.string.setting_bind_weibo));
            loadProfile();
        }

        @Override
        protected void onRequestFail(ApiResponse<String> response) {
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(R.string.bind_err);
            }
            super.onRequestFail(response);
        }
    }

    /**
     * Unbinding the mobile number also resets the saved last raw contact id to 0.
     */
    private class MobileUnbindCallback extends AbstractApiCallbacks<String> {
        @Override
        protected void onSuccess(String responseValue) {
            mobileStatus = STATUS_UNBIND;
            UserStore.setBindMobile(false);
            mobileButton.setText(R.string.bind, R.color.white);
            mobileButton.setBackground(R.drawable.button_small_red);
            mobileButton.setNeedLoading(false);
            Variables.setBindMobileStatus("UnBind");
            // Written before the label resets, together with the other cached mobile state.
            Preferences.getInstance().saveLastRawContactId(0);
            mobileText.setText(getResources().getString(R.string.setting_bind_mobile));
        }

        @Override
        protected void onRequestFail(ApiResponse<String> response) {
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(R.string.bind_err);
            }
            super.onRequestFail(response);
        }
    }

    /**
     * On success QQ is marked bound even when the response body is null; the sync offer appears
     * only when the server reports the account was never bound before.
     */
    private class QqBindCallback extends AbstractApiCallbacks<NeverBinded> {
        @Override
        protected void onRequestFail(ApiResponse<NeverBinded> response) {
            showBindError(response);
            super.onRequestFail(response);
        }

        @Override
        protected void onSuccess(NeverBinded responseValue) {
            if (responseValue != null) {
                boolean neverBinded = responseValue.getNeverBinded();
                if (neverBinded) {
                    shareUtil.syncQzoneOnBind(qqAccessToken, qqOpenId, R.string.sync_thirdparty_bind_title, R.string.sync_thirdparty_qzone_content);
                }
            }

            qqStatus = STATUS_BINDED;
            qqButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            qqButton.setBackground(R.drawable.button_small_white);
            qqButton.setNeedLoading(true);
            Variables.setBindQQStatus("Binded");
            fetchQqName(qqAccessToken, qqOpenId);
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
        }
    }


    /**
     * The dialog is shown 500 ms after the request starts and dismissed 500 ms after it finishes.
     * Finish never comes before start, so the dismiss is always queued after the show.
     */
    private class RenrenBindCallback extends AbstractApiCallbacks<NeverBinded> {
        @Override
        protected void onRequestFail(ApiResponse<NeverBinded> response) {
            super.onRequestFail(response);
            showBindError(response);
        }

        @Override
        protected void onSuccess(NeverBinded responseValue) {
            // The name lookup starts before the status changes, but its label update is posted, so
            // it lands after this method returns.
            fetchRenrenName();
            Variables.setBindRenrenStatus("Binded");
            renrenStatus = STATUS_BINDED;
            renrenButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            renrenButton.setBackground(R.drawable.button_small_white);
            renrenButton.setNeedLoading(true);
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), BindFragment.TAG);
                }
            }, 500);
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.dismissLoading(getFragmentManager(), BindFragment.TAG);
                }
            }, 500);
        }
    }


    /**
     * Keeps the uid taken from the authorization result so the bound account's name can be fetched
     * after the bind succeeds.
     */
    private class SinaBindCallback extends AbstractApiCallbacks<NeverBinded> {
        private String weiboUid;

        public SinaBindCallback(String weiboUid) {
            this.weiboUid = weiboUid;
        }

        @Override
        protected void onRequestFail(ApiResponse<NeverBinded> response) {
            showBindError(response);
            super.onRequestFail(response);
        }

        @Override
        protected void onSuccess(NeverBinded responseValue) {
            // Unlike the QQ callback, the never-bound flag in the response is not read here.
            sinaStatus = STATUS_BINDED;
            weiboButton.setText(R.string.cancel_bind, R.color.button_dark_black);
            weiboButton.setBackground(R.drawable.button_small_white);
            weiboButton.setNeedLoading(true);
            Variables.setBindSinaStatus("Binded");
            fetchWeiboName(weiboUid);
        }

        @Override
        public void onRequestStart() {
            super.onRequestStart();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.newInstance(R.string.bind_loading).showLoadingAllowingStateLoss(getFragmentManager(), BindFragment.TAG);
                }
            });
        }

        @Override
        public void onRequestFinished() {
            super.onRequestFinished();
            // After every Sina bind attempt, success or failure, all WebView cookies are removed;
            // CookieSyncManager is created first because older Android versions need it before
            // CookieManager is used.
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            LoadingDialogFragment.dismissLoading(getFragmentManager(), BindFragment.TAG);
        }
    }

    /**
     * Receives the SDK authorization outcome. Success submits the bind request, an error falls
     * back to the web authorization, and a cancel makes later clicks use the web view.
     */
    private class SinaAuthListener implements com.sina.weibo.sdk.a.c {
        @Override
        public void onComplete(Bundle bundle) {
            // Reads the token, its lifetime and the uid from the bundle; nothing is stored or sent
            // when the token is empty.
            sinaAccessToken = bundle.getString("access_token");
            String expires_in = bundle.getString("expires_in");
            String weiboUid = bundle.getString("uid");
            if (!TextUtils.isEmpty(sinaAccessToken)) {
                // The lifetime string is parsed with NumberUtils and stored with the token; null
                // is passed for the second value.
                Long expires = NumberUtils.toLong(expires_in);
                SinaWeiboAccount.store(getActivity(), sinaAccessToken, null, expires);

                new BindSinaRequest(getActivity(), getLoaderManager(), new SinaBindCallback(weiboUid)).submitUid(sinaAccessToken, weiboUid);
            }
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.b.c exception) {
            // The exception is reported before the web fallback opens, so the user still gets a
            // way to bind.
            Toaster.toastLong(R.string.bind_weibosdk_err);
            SendReport.loginErrReport(exception);
            openSinaAuthorizeWebView();
        }

        @Override
        public void onCancel() {
            sinaCancelled = true;
        }
    }


    /**
     * A service missing from the response keeps its previous Variables status, and a null response
     * changes nothing.
     */
    private class BindInfoCallback extends AbstractApiCallbacks<BindInfo> {
        @Override
        protected void onSuccess(final BindInfo bindInfo) {
            if (bindInfo != null) {
                if (bindInfo.getWeibo() != null) {
                    Variables.setBindSinaStatus(bindInfo.getWeibo().getStatus());
                }
                if (bindInfo.getQQconnect() != null) {
                    Variables.setBindQQStatus(bindInfo.getQQconnect().getStatus());
                }
                if (bindInfo.getMobile() != null) {
                    Variables.setBindMobileStatus(bindInfo.getMobile().getStatus());
                }

                if (bindInfo.getRenren() != null) {
                    Variables.setBindRenrenStatus(bindInfo.getRenren().getStatus());
                }

                // Both objects are re-read from AuthHelper, and the fresh bind info is stored into
                // self, so the name getters prefer it on later refreshes.
                self = AuthHelper.getInstance().getSelf();
                currentUser = AuthHelper.getInstance().getCurrentUser();

                if (self != null) {
                    self.setBind(bindInfo);
                }

                // Repainting is posted to the handler after Variables is written, so
                // updateBindButtons reads the new status strings.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBindButtons();
                        updateBindTexts(bindInfo);
                    }
                });

            }
        }
    }

    private class ProfileCallback extends AbstractApiCallbacks<ProfileInfo> {
        @Override
        protected void onSuccess(ProfileInfo responseValue) {
            // A missing user leaves currentUser and the saved user unchanged.
            if (responseValue != null && responseValue.getUser() != null) {
                currentUser = responseValue.getUser();
                AuthHelper.getInstance().saveCurrentUser(responseValue.getUser());
            }
        }
    }

    /**
     * Other screens call this so the next onResume of any BindFragment reloads the bind info once.
     */
    public static void setReloadProfile() {
        reloadProfile = true;
    }

    // returns the pending reload flag and clears it
    private static boolean consumeReloadProfile() {
        boolean reload = reloadProfile;
        reloadProfile = false;
        return reload;
    }

}
