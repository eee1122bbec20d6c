/*
 * Asks for a mobile number, pre-filled from the SIM's line number with a leading "+86" removed,
 * checks it and sends a VerifyMobileRequest; on success the code-entry screen opens with the
 * number and the source. The bindSource read in onCreate from the hosting activity's extras picks
 * the layout, whether an action bar is shown, the skip button's visibility and target, and the
 * description text. The submit button and the keyboard's Go action run the same checks and the
 * same request. onCreate must run before onCreateView, since the view setup reads the bindSource
 * and line number it stores.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import me.papa.http.ResponseMessage;
import me.papa.api.request.VerifyMobileRequest;
import me.papa.model.ApiConstants;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class BindContactPhoneFragment extends BaseFragment
{
    /**
     * Stays 0 when the extras have no "bind_source" key. With 0 the standard layout and action bar
     * are used, the description keeps its layout text and the skip button does nothing.
     */
    int bindSource;
    /**
     * The SIM's line number, which may be null or empty; when present it only pre-fills the input.
     */
    private String linePhoneNumber;
    private TextView descriptionText;
    private TextView helpText;
    EditText phoneInput;
    /**
     * The number most recently submitted; VerifyMobileCallbacks reads it to pass to the code
     * screen.
     */
    String phoneNumber;
    private TextView skipButton;
    TextView submitButton;
    private TextView titleText;

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        // Sources 2 and 3 use the social layout, which shows its own title text, so they get no
        // action bar.
        if ((this.bindSource == 2) || (this.bindSource == 3))
            return null;
        return new StandardActionBar()
        {
            @Override
            public final boolean showBackButton()
            {
                return true;
            }

            @Override
            public final boolean showCloseButton()
            {
                return false;
            }

            @Override
            public final String getTitle()
            {
                return BindContactPhoneFragment.this.getString(R.string.bind_contact_phone_title);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The "phone" system service is the TelephonyManager; getLine1Number() can return null or
        // an empty string.
        this.linePhoneNumber = ((TelephonyManager)AppContext.getContext().getSystemService("phone")).getLine1Number();
        Bundle extras = getActivity().getIntent().getBundleExtra("me.papa.activity.ArbitraryFragmentActivity.EXTRAS_BUNDLE");
        if ((extras != null) && (extras.containsKey("bind_source")))
            this.bindSource = extras.getInt("bind_source");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if ((this.bindSource == 2) || (this.bindSource == 3))
            view = inflater.inflate(R.layout.fragment_bind_contact_phone_social, container, false);
        else
            view = inflater.inflate(R.layout.fragment_bind_contact_phone, container, false);
        this.helpText = ((TextView)view.findViewById(R.id.help));
        this.phoneInput = (((EditText)view.findViewById(R.id.contact_phone)));
        this.descriptionText = ((TextView)view.findViewById(R.id.contact_phone_description));
        this.submitButton = (TextView)view.findViewById(R.id.submit_button);
        this.skipButton = ((TextView)view.findViewById(R.id.skip_button));
        // The title view is looked up only for the social layout, where it stands in for the
        // missing action bar title.
        if ((this.bindSource == 2) || (this.bindSource == 3)) {
            this.titleText = (TextView)view.findViewById(R.id.title_text);
            this.titleText.setText(getString(R.string.bind_contact_phone_title));
            this.titleText.setVisibility(View.VISIBLE);
        }

        this.helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Toaster.show(AppContext.getContext(), R.string.login_country_code_tip);
            }

        });

        if (!TextUtils.isEmpty(this.linePhoneNumber)) {
            // Drops the country prefix so the field holds only the local digits: "+86" followed by
            // 11 digits leaves just the 11 digits.
            if (this.linePhoneNumber.startsWith("+86")) {
                this.linePhoneNumber = this.linePhoneNumber.substring("+86".length());
            }
        }

        if (!TextUtils.isEmpty(this.linePhoneNumber)) {
            this.phoneInput.setText(this.linePhoneNumber);
        }
        // Returns false in every case, so the editor's default handling of the action still runs.
        this.phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The checks match the submit button's click
                // handler and must be kept in sync with it.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    phoneNumber = phoneInput.getText().toString();

                    if (TextUtils.isEmpty(phoneNumber)) {
                        Toaster.show(AppContext.getContext(), R.string.login_tips_phone);
                    } else if (!Utils.isMobileNumber(phoneNumber)) {
                        Toaster.show(AppContext.getContext(), R.string.register_invalid_phone);
                    } else {
                        new VerifyMobileRequest(getActivity(), getLoaderManager(), new VerifyMobileCallbacks(BindContactPhoneFragment.this)).
                                perform(phoneNumber);
                    }
                }

                return false;
            }
        });
        // Only the submit button's look changes here; the button stays clickable and its click
        // handler validates the input. The watcher is added after the pre-fill setText, so it is
        // not called for that text, and the check that follows sets the starting look.
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    submitButton.setBackgroundResource(R.drawable.btn_submit_disabled_bg);
                    submitButton.setTextColor(getResources().getColor(R.color.gray_enable));
                } else {
                    submitButton.setBackgroundResource(R.drawable.btn_submit_bg);
                    submitButton.setTextColor(getResources().getColor(R.color.white));
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // 初次判断文本框是否为空
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            submitButton.setBackgroundResource(R.drawable.btn_submit_disabled_bg);
            submitButton.setTextColor(getResources().getColor(R.color.gray_enable));
        } else {
            submitButton.setBackgroundResource(R.drawable.btn_submit_bg);
            submitButton.setTextColor(getResources().getColor(R.color.white));
        }

        // Same checks as the Go action: an empty number and one Utils.isMobileNumber rejects each
        // get their own toast, and only a valid number is sent.
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                phoneNumber = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    Toaster.show(AppContext.getContext(), R.string.login_tips_phone);
                } else if (!Utils.isMobileNumber(phoneNumber)) {
                    Toaster.show(AppContext.getContext(), R.string.register_invalid_phone);
                } else {
                    new VerifyMobileRequest(getActivity(), getLoaderManager(), new VerifyMobileCallbacks(BindContactPhoneFragment.this)).
                            perform(phoneNumber);
                }
            }
        });

        // Sources 1, 4 and 5 never offer a skip.
        if (this.bindSource == 1 || this.bindSource == 4 || this.bindSource == 5) {
            this.skipButton.setVisibility(View.GONE);
        }

        // For source 2 the skip button follows the server constants' skip_qq_bind_on_register
        // flag. If no constants are stored, the button keeps its layout visibility.
        if (this.bindSource == 2) {
            String constantsJson = Preferences.getInstance(AppContext.getContext()).getConstants();
            if (constantsJson != null) {
                if (ApiConstants.parse(constantsJson).getSkip_qq_bind_on_register()) {
                    skipButton.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.GONE);
                }
            }
        }

        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Skipping moves registration on: source 2 goes to RegisterQzoneFragment and
                // source 3 to RegisterRecommendFragment, and any exception from the replacement is
                // ignored. Other sources do nothing here.
                if (bindSource == 2) {
                    try {
                        FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new RegisterQzoneFragment(), null);
                    } catch (Exception e) {
                    }
                } else if (bindSource == 3) {
                    try {
                        FragmentUtils.replaceFragment(getActivity().getSupportFragmentManager(), new RegisterRecommendFragment(), null);
                    } catch (Exception e) {
                    }

                }

            }

        });
        // The description depends on the entry point: the settings text for 1–3, the invite text
        // for 5 and the share text for 4.
        if ((this.bindSource == 1) || (this.bindSource == 2) || (this.bindSource == 3))
            this.descriptionText.setText(AppContext.getContext().getResources().getString(R.string.bind_phone_desc_setting));
        if (this.bindSource == 5)
            this.descriptionText.setText(AppContext.getContext().getResources().getString(R.string.bind_phone_desc_invite));
        if (this.bindSource == 4)
            this.descriptionText.setText(AppContext.getContext().getResources().getString(R.string.bind_phone_desc_share));

        // The base class's view is ignored; this call only lets BaseFragment run its own setup,
        // and the inflated view is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard so it does not stay open while the screen is paused or being
        // replaced.
        hideKeyboard();
    }

    /**
     * The verification code was sent: the code screen comes next, with the number and the source.
     */
    static final class VerifyMobileCallbacks extends AbstractApiCallbacks<String> {
        final BindContactPhoneFragment fragment;

        VerifyMobileCallbacks(BindContactPhoneFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(String response) {
            // The reply can arrive after the fragment has left its activity; the code screen is
            // then not shown.
            if (fragment.getActivity() == null) {
                return;
            }
            Bundle args = new Bundle();
            // The code screen gets the same source and the submitted number so it can continue the
            // same flow.
            args.putInt("bind_source", fragment.bindSource);
            args.putString("phone_number", fragment.phoneNumber);
            FragmentUtils.showFragment(fragment.getActivity().getSupportFragmentManager(), new BindContactCodeFragment(), args);
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response, R.string.request_action_error);
        }
    }
}
