/*
 * Lets the user type a numeric invite code and, once it passes local checks, fetches the matching
 * co-publish template and opens CoPublishActivity. A TextWatcher stores the trimmed text in
 * inviteCode on every edit, and the next button runs onSubmit, which validates the code and calls
 * requestTemplate. The request reports back through RequestCallbacks, whose start and finish hooks
 * flip the shared loading flag so a second request cannot start while one runs. On success the
 * template is stored under the code, the new activity is opened and the current one finishes.
 */
package me.papa.copublish.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.CoPublishActivity;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.copublish.request.FetchInviteeTemplateRequest;
import me.papa.fragment.BaseFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class CoPublishCodeFragment extends BaseFragment {

    /**
     * Created on the first request and reused for every later code; each perform call passes the
     * current inviteCode.
     */
    private FetchInviteeTemplateRequest inviteeRequest;
    private RequestCallbacks callbacks;
    private TextView doNextButton;
    private EditText codeInput;
    /**
     * Holds the trimmed field text and is updated on every edit; it stays null until the first
     * edit, which onSubmit treats as empty.
     */
    private String inviteCode;
    /**
     * Blocks overlapping requests in requestTemplate; it is changed only through toggleLoading
     * from the request callbacks.
     */
    private boolean loading;
    private TextView backButton;

    private FetchInviteeTemplateRequest createRequest(AbstractApiCallbacks<CoPublishTemplateInfo> callbacks) {
        return new FetchInviteeTemplateRequest(this, callbacks);
    }

    /**
     * After a 300 ms delay on the fragment's handler, makes the field focusable, focuses it,
     * raises the keyboard and puts the caret at the end, e.g. after the fourth character for the
     * text "4821"; with empty text, setSelection is skipped.
     */
    private void focusInput(final EditText editTxt) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editTxt.setFocusable(true);
                editTxt.setFocusableInTouchMode(true);
                editTxt.requestFocus();
                showKeyboard();

                int length = editTxt.getText().toString().length();
                if (length > 0) {
                    editTxt.setSelection(length);
                }
            }
        }, 300);

    }

    /**
     * Only the invite code and an invitee flag of true go into the intent, because onSuccess2
     * stores the template before this call. Finishing the hosting activity takes this screen off
     * the back stack.
     */
    private void openResult(CoPublishTemplateInfo result) {
        Intent intent = new Intent();
        intent.putExtra("me.papa.CoPublishCodeFragment.ARGUMENTS_KEY_EXTRA_CODE", this.inviteCode);
        intent.putExtra("CoPublishActivity.INTENT_EXTRA_INVITEE", true);
        CoPublishActivity.show(this.getActivity(), intent);
        this.getActivity().finish();
    }

    /**
     * Checks run in order: a detached fragment only logs, a missing connection shows a network
     * toast, and a request already in flight only logs. Only when all three pass are the callbacks
     * and request built (once each) and the code sent.
     */
    private void requestTemplate() {
        if (getActivity() == null) {
            Log.d("CoPublishCodeFragment", "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.error_network_unknown);
        } else if (this.loading) {
            Log.d("CoPublishCodeFragment", "Is loading already set, not performing request");
        } else {
            if (this.callbacks == null) {
                this.callbacks = this.createCallbacks();
            }
            if (this.inviteeRequest == null) {
                this.inviteeRequest = createRequest(this.callbacks);
            }
            this.inviteeRequest.perform(this.inviteCode);
        }
    }

    private RequestCallbacks createCallbacks() {
        return new RequestCallbacks();
    }

    private void bindListeners() {
        this.backButton.setOnClickListener(this);
        this.doNextButton.setOnClickListener(this);
        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming stores "  1234 " as "1234"; spaces inside the code are kept, so that
                // code then fails the digit check.
                inviteCode = editable.toString().trim();
            }
        });
    }

    /**
     * An empty or null code gets the input prompt, and a code with any non-digit, e.g. "12a4",
     * gets the digits-only toast. Only all-digit codes such as "0123" reach the request, and the
     * keyboard is hidden after it is sent.
     */
    private void onSubmit() {
        if (TextUtils.isEmpty(this.inviteCode)) {
            Toaster.toastShort(R.string.input_invite_code);
        } else if (!TextUtils.isDigitsOnly(this.inviteCode)) {
            Toaster.toastShort(R.string.input_only_digits);
        } else {
            this.requestTemplate();
            this.hideKeyboard();
        }
    }

    /**
     * Flips loading instead of setting a fixed value, so the flag is right only while each
     * onRequestStart is paired with exactly one onRequestFinished.
     */
    private void toggleLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_co_publish_code;
    }

    @Override
    public void hideKeyboard() {

        // Skipped when the fragment has no view, because hiding needs the input's window token.
        if (getView() != null) {
            InputMethodManager inputManager = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.do_next: {
                this.onSubmit();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view inflated here is the one returned; the value returned by super.onCreateView is
        // ignored.
        View v = inflater.inflate(getLayoutResource(), container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        this.doNextButton = (TextView) v.findViewById(R.id.do_next);
        this.codeInput = (EditText) v.findViewById(R.id.co_publish_code);
        this.backButton = (TextView) v.findViewById(R.id.back);
        this.backButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // Underline
        // Listeners are bound only after all three views are found, because bindListeners
        // dereferences each of them.
        this.bindListeners();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hiding on pause keeps the keyboard from staying open when the fragment leaves the
        // screen, e.g. after openResult starts CoPublishActivity.
        this.hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume focuses the field again and reopens the keyboard after the delay in
        // focusInput.
        this.focusInput(this.codeInput);
    }

    @Override
    public void showKeyboard() {
        if (this.codeInput != null) {
            this.codeInput.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
    }

    /**
     * Ties the request lifecycle to the fragment: start and finish flip loading, onResponse shows
     * the server message, and onSuccess2 stores the template under the current invite code before
     * leaving the screen.
     */
    protected class RequestCallbacks extends AbstractApiCallbacks<CoPublishTemplateInfo> {

        @Override
        protected void onResponse(ApiResponse<CoPublishTemplateInfo> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess2(CoPublishTemplateInfo response) {
            // Stored before openResult, so the template is already saved under the code when the
            // next activity starts.
            CoPublishTemplateInfo.serializeTemplate(CoPublishCodeFragment.this.inviteCode, response);
            CoPublishCodeFragment.this.openResult(response);
        }

        @Override
        public void onRequestFinished() {
            CoPublishCodeFragment.this.toggleLoading();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }
}
