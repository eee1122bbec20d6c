/*
 * Collects a phone number, checks it on the device, and sends one of three requests chosen by the
 * "bind_source" argument: source 9 requests a password-reset code, source 7 checks the number's
 * status, and every other value asks for a verification code. On success each request's callbacks
 * call showNextFragment, which posts a ShowNextTask on the fragment's handler only while the
 * fragment is resumed. That task opens FillInPasswordFragment for sources 7 and 9, or
 * BindContactCodeFragment for the rest, passing on the number and the profile extras read in
 * onCreate. bindSource also picks the layout, action bar, title and skip button, and for sources 2
 * and 3 skipping replaces this screen with RegisterQzoneFragment or RegisterSinaFragment. onCreate
 * has to run before onCreateView, because the view setup reads bindSource and systemPhoneNumber.
 */
package me.papa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.MobileStatusRequest;
import me.papa.api.request.PasswordMobileCodeRequest;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.ApiConstants;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import android.view.KeyEvent;
import me.papa.utils.FragmentUtils;

public class FillInPhoneNumberFragment extends BaseFragment {
    /**
     * Filled from the input only in submitPhoneNumber, so it stays null until the first submit;
     * the skip listener passes on whatever it holds at that moment.
     */
    String phoneNumber;
    String avatarUrl;
    String username;
    String description;
    TextView countryCodeView;
    EditText phoneNumberInput;
    /**
     * Stays 0 when the arguments lack "bind_source". Source 0 then takes the verification-code
     * request and the BindContactCodeFragment path, and the layout's own title is left unchanged.
     */
    int bindSource;
    private TextView nextButton;
    private TextView skipButton;
    private TextView hintView;
    /**
     * The SIM's line number, which may be null or empty. onCreateView strips a leading country
     * prefix from it and prefills the input with what remains.
     */
    private String systemPhoneNumber;
    private TextView titleView;

    /**
     * Navigation runs later from the handler's queue, not inside the API callback. If the fragment
     * is not resumed when the result arrives, the result is dropped and no next screen appears.
     */
    static void showNextFragment(FillInPhoneNumberFragment fragment) {
        if (fragment.isResumed()) {
            fragment.handler.post(new ShowNextTask(fragment));
        }
    }

    static void submitPhoneNumber(FillInPhoneNumberFragment fragment) {
        // The check order is: empty text shows login_tips_phone, and text rejected by
        // Utils.isMobileNumber shows register_invalid_phone. In both cases no request is sent, but
        // phoneNumber has already been overwritten.
        fragment.phoneNumber = fragment.phoneNumberInput.getText().toString();
        if (TextUtils.isEmpty(fragment.phoneNumber)) {
            Toaster.show(AppContext.getContext(), R.string.login_tips_phone);
        } else if (!Utils.isMobileNumber(fragment.phoneNumber)) {
            Toaster.show(AppContext.getContext(), R.string.register_invalid_phone);
        } else if (fragment.bindSource == 9) {
            final PasswordMobileCodeRequest request = new PasswordMobileCodeRequest(fragment.getActivity(), fragment.getLoaderManager(), new PasswordMobileCodeCallbacks(fragment));
            request.perform(fragment.phoneNumber);
        } else if (fragment.bindSource == 7) {
            final MobileStatusRequest request = new MobileStatusRequest(fragment.getActivity(), fragment.getLoaderManager(), new MobileStatusCallbacks(fragment));
            request.perform(fragment.phoneNumber);
        } else {
            final VerifyMobileRequest request = new VerifyMobileRequest(fragment.getActivity(), fragment.getLoaderManager(), new VerifyMobileCallbacks(fragment));
            request.perform(fragment.phoneNumber);
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // Sources 2 and 3 get no configurer. Their alternative layout shows its own heading in
        // hintView instead.
        if(bindSource == 2 || bindSource == 3){
            return null;
        }
        return new PhoneNumberActionBar(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLine1Number can return null or an empty string. Every later use goes through
        // TextUtils.isEmpty first.
        TelephonyManager tm = (TelephonyManager)AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        systemPhoneNumber = tm.getLine1Number();

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Each key is read only when present, so a missing key leaves the field at its default
            // of 0 or null.
            if (bundle.containsKey("bind_source")) {
                bindSource = bundle.getInt("bind_source");
            }
            if (bundle.containsKey("username")) {
                username = bundle.getString("username");
            }
            if (bundle.containsKey("avatar")) {
                avatarUrl = bundle.getString("avatar");
            }
            if (bundle.containsKey("description")) {
                description = bundle.getString("description");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sources 2 and 3 inflate the alternative layout, which has to contain hint_view because
        // the block below looks it up and writes to it.
        final View view = inflater.inflate(bindSource == 2 || bindSource == 3?R.layout.fragment_fill_in_phone_number_qq_sina:R.layout.fragment_fill_in_phone_number, container, false);

        countryCodeView = (TextView)view.findViewById(R.id.country_code);
        phoneNumberInput = (EditText)view.findViewById(R.id.phone_number);
        titleView = (TextView)view.findViewById(R.id.title);
        nextButton = (TextView)view.findViewById(R.id.next_button);
        skipButton = (TextView)view.findViewById(R.id.skip_button);
        if(bindSource == 2 || bindSource == 3){
            hintView = (TextView)view.findViewById(R.id.hint_view);
            hintView.setText(getString(R.string.login_fill_in_phone_number_title));
            hintView.setVisibility(View.VISIBLE);
        }

        countryCodeView.setOnClickListener(new CountryCodeClickListener(this));

        // Strips "+86" or "86" from the front. For example, a 14-character "+86…" value keeps only
        // its last 11 characters. "86" is tested only when "+86" did not match.
        if (!TextUtils.isEmpty(systemPhoneNumber)){
            if (systemPhoneNumber.startsWith("+86"))
                systemPhoneNumber = systemPhoneNumber.substring(3);
            else if (systemPhoneNumber.startsWith("86")) {
                systemPhoneNumber = systemPhoneNumber.substring(2);
            }
        }

        // Checked again because stripping can leave nothing: a bare "+86" becomes an empty string,
        // and then the input stays blank.
        if (!TextUtils.isEmpty(systemPhoneNumber))
            phoneNumberInput.setText(systemPhoneNumber);

        nextButton.setOnClickListener(new NextClickListener(this));

        phoneNumberInput.setOnEditorActionListener(new PhoneEditorActionListener(this));

        // These four sources never show skip. Other sources keep the layout's default visibility
        // unless the block below changes it.
        if (bindSource == 1
                || bindSource == 4
                || bindSource == 5
                || bindSource == 6) {
            skipButton.setVisibility(View.GONE);
        }

        if(bindSource == 2 || bindSource == 3){
            // QQ,Sina 绑定手机跳过按钮
            String constants = Preferences.getInstance(AppContext.getContext()).getConstants();
            if(constants != null){
                ApiConstants apiConstants = ApiConstants.parse(constants);
                if(bindSource == 2) { // QQ
                    if(apiConstants != null && apiConstants.getSkip_qq_bind_on_register()){
                        skipButton.setVisibility(View.VISIBLE);
                    } else {
                        skipButton.setVisibility(View.GONE);
                    }
                } else if(bindSource == 3) { // Sina
                    if(apiConstants != null && apiConstants.getSkip_sina_bind_on_register()){
                        skipButton.setVisibility(View.VISIBLE);
                    } else {
                        skipButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        skipButton.setOnClickListener(new SkipClickListener(this));

        // Sources not listed here, such as 0 and 6, keep the layout's title text, while source 9
        // hides the title view entirely.
        if(bindSource == 1
                || bindSource == 2
                || bindSource == 3) {
            titleView.setText(AppContext.getContext().getResources().getString(R.string.title_social_register));
        } else if (bindSource == 5) {
            titleView.setText(AppContext.getContext().getResources().getString(R.string.login_bind_qzone_message));
        } else if (bindSource == 4) {
            titleView.setText(AppContext.getContext().getResources().getString(R.string.login_bind_weibo_message));
        } else if (bindSource == 7) {
            titleView.setText(AppContext.getContext().getResources().getString(R.string.send_sms_verify_code));
        } else if(bindSource == 9) {
            titleView.setVisibility(View.GONE);
        }

        // Converted from dp to pixels once here and handed to the focus listener, which reapplies
        // the padding after every background change.
        final int horizontalPadding = (int) ViewUtils.dpToPx(AppContext.getContext(), 12);
        final int verticalPadding = (int) ViewUtils.dpToPx(AppContext.getContext(), 6);

        phoneNumberInput.setOnFocusChangeListener(new InputFocusListener(this, horizontalPadding, verticalPadding));

        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the screen leaves the foreground, for example when
        // ShowNextTask moves on.
        hideKeyboard();
    }

    /**
     * The reset code was sent (source 9): the code screen comes next.
     */
    static final class PasswordMobileCodeCallbacks extends AbstractApiCallbacks<Boolean> {
        final FillInPhoneNumberFragment fragment;

        PasswordMobileCodeCallbacks(FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Boolean sent) {
            showNextFragment(fragment);
        }

        @Override
        protected void onFail(ApiResponse<Boolean> response) {
            // On failure the user stays on this screen with the number still entered, so they can
            // submit again.
            ResponseMessage.show(response, R.string.request_action_error);
        }
    }

    /**
     * The number's status before registering (source 7): a registered number cannot register
     * again; any other goes on to the next screen.
     */
    static final class MobileStatusCallbacks extends AbstractApiCallbacks<String> {
        final FillInPhoneNumberFragment fragment;

        MobileStatusCallbacks(FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(String status) {
            // Only the exact string "Registered" blocks the way. Null or any other status goes on,
            // and calling equals on the constant cannot throw on null.
            if ("Registered".equals(status)) {
                Toaster.show(AppContext.getContext(), R.string.mobile_registered);
            } else {
                showNextFragment(fragment);
            }
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response, R.string.request_action_error);
        }
    }

    /**
     * The verification code was sent: the code screen comes next.
     */
    static final class VerifyMobileCallbacks extends AbstractApiCallbacks<String> {
        final FillInPhoneNumberFragment fragment;

        VerifyMobileCallbacks(FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(String response) {
            showNextFragment(fragment);
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response, R.string.request_action_error);
        }
    }

    static final class CountryCodeClickListener implements View.OnClickListener
    {
        final FillInPhoneNumberFragment fragment;

        CountryCodeClickListener(final FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View v) {
            // Tapping only shows a tip, and nothing in this class ever changes the country code
            // text.
            Toaster.show(AppContext.getContext(), R.string.login_country_code_tip);
        }
    }

    static final class NextClickListener implements View.OnClickListener {
        final FillInPhoneNumberFragment fragment;

        NextClickListener(final FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View v) {
            FillInPhoneNumberFragment.submitPhoneNumber(fragment);
        }
    }

    static final class InputFocusListener implements View.OnFocusChangeListener
    {
        final FillInPhoneNumberFragment fragment;
        private final int horizontalPadding;
        private final int verticalPadding;

        InputFocusListener(final FillInPhoneNumberFragment fragment, final int horizontalPadding, final int verticalPadding) {
            this.fragment = fragment;
            this.horizontalPadding = horizontalPadding;
            this.verticalPadding = verticalPadding;
        }

        @Override
        public final void onFocusChange(final View v, final boolean hasFocus) {
            // Both views switch between the "attach" and plain backgrounds together.
            // onInputFocused is called only when focus is gained, never when it is lost.
            if (hasFocus) {
                this.fragment.countryCodeView.setBackgroundResource(R.drawable.bg_input_left_attach);
                this.fragment.phoneNumberInput.setBackgroundResource(R.drawable.bg_input_attach);
                this.fragment.onInputFocused();
            }
            else {
                this.fragment.countryCodeView.setBackgroundResource(R.drawable.bg_input_left);
                this.fragment.phoneNumberInput.setBackgroundResource(R.drawable.bg_input);
            }
            // Padding is set again after setBackgroundResource because a new background drawable
            // can replace the view's padding with the drawable's own.
            this.fragment.phoneNumberInput.setPadding(this.horizontalPadding, 0, this.horizontalPadding, this.verticalPadding);
            this.fragment.countryCodeView.setPadding(this.horizontalPadding, 0, this.horizontalPadding, this.verticalPadding);
        }
    }

    static final class PhoneEditorActionListener implements TextView.OnEditorActionListener
    {
        final FillInPhoneNumberFragment fragment;

        PhoneEditorActionListener(final FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * IME_ACTION_UNSPECIFIED also covers Enter pressed on a hardware keyboard.
         */
        @Override
        public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // Returning false leaves the editor's default handling of the action in place, even
            // after a submit.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                FillInPhoneNumberFragment.submitPhoneNumber(this.fragment);
            }
            return false;
        }
    }

    static final class ShowNextTask implements Runnable
    {
        final FillInPhoneNumberFragment fragment;

        ShowNextTask(final FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            // Every path passes bind_source and phone_number. Only the BindContactCodeFragment
            // path adds username, avatar and description, and each only when non-empty.
            final Bundle bundle = new Bundle();
            bundle.putInt("bind_source", this.fragment.bindSource);
            bundle.putString("phone_number", this.fragment.phoneNumber);
            // Sources 7 and 9 (status check and password reset) continue to FillInPasswordFragment
            // and do not receive the profile extras.
            if (this.fragment.bindSource == 7 || this.fragment.bindSource == 9) {
                FragmentUtils.showFragment(this.fragment.getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
            }
            else {
                if (!TextUtils.isEmpty(this.fragment.username)) {
                    bundle.putString("username", this.fragment.username);
                }
                if (!TextUtils.isEmpty(this.fragment.avatarUrl)) {
                    bundle.putString("avatar", this.fragment.avatarUrl);
                }
                if (!TextUtils.isEmpty(this.fragment.description)) {
                    bundle.putString("description", this.fragment.description);
                }
                FragmentUtils.showFragment(this.fragment.getActivity().getSupportFragmentManager(), new BindContactCodeFragment(), bundle);
            }
        }
    }

    static final class SkipClickListener implements View.OnClickListener {
        final FillInPhoneNumberFragment fragment;

        SkipClickListener(final FillInPhoneNumberFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View v) {
            // Ignored unless the fragment is resumed. Only sources 2 and 3 navigate, using
            // replaceFragment rather than showFragment; other sources build the bundle and do
            // nothing with it.
            if (fragment.isResumed()) {
                final Bundle bundle = new Bundle();
                bundle.putInt("bind_source", fragment.bindSource);
                // May be null here, since the number is stored only when Next or the editor action
                // submits it.
                bundle.putString("phone_number", fragment.phoneNumber);
                if (!TextUtils.isEmpty(fragment.username)) {
                    bundle.putString("username", fragment.username);
                }
                if (!TextUtils.isEmpty(fragment.avatarUrl)) {
                    bundle.putString("avatar", fragment.avatarUrl);
                }
                if (!TextUtils.isEmpty(fragment.description)) {
                    bundle.putString("description", fragment.description);
                }
                if (fragment.bindSource == 2) {
                    FragmentUtils.replaceFragment(fragment.getActivity().getSupportFragmentManager(), new RegisterQzoneFragment(), bundle);
                } else if (fragment.bindSource == 3) {
                    FragmentUtils.replaceFragment(fragment.getActivity().getSupportFragmentManager(), new RegisterSinaFragment(), bundle);
                }
            }
        }
    }

    static final class PhoneNumberActionBar extends BaseFragment.StandardActionBar {
        final FillInPhoneNumberFragment fragment;

        PhoneNumberActionBar(final FillInPhoneNumberFragment fragment, final BaseFragment baseFragment) {
            // A qualified superclass constructor call is needed because StandardActionBar is an
            // inner class of BaseFragment and needs an enclosing instance.
            baseFragment.super();
            this.fragment = fragment;
        }

        @Override
        public final boolean isShowBackButton() {
            return true;
        }

        @Override
        public final boolean isShowRightButton() {
            return false;
        }

        @Override
        public final String getTitle() {
            // Sources 7 and 9 get their own titles, and every other source uses the generic
            // fill-in-number title.
            if (fragment.bindSource == 7) {
                return AppContext.getContext().getString(R.string.bind_phone_title);
            }
            if (fragment.bindSource == 9) {
                return AppContext.getContext().getString(R.string.forget_password_title);
            }
            return fragment.getString(R.string.login_fill_in_phone_number_title);
        }
    }
}
