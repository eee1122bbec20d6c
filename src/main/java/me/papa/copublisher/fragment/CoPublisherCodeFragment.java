/*
 * A screen where the user types a numeric invite code to join a co-published post. A text watcher
 * keeps the trimmed code in inviteCode, and the next button validates it before running one
 * FetchInviteeTemplateRequest. The request and its callbacks are created on first use and then
 * reused for later codes. The callbacks flip the loading flag at start and finish so that a second
 * tap is ignored while a request runs. On success the fetched template is stored under the code,
 * CoPublisherActivity is opened with the code and an invitee flag, and the current activity
 * finishes.
 */
package me.papa.copublisher.fragment;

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
import me.papa.activity.CoPublisherActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.copublisher.request.FetchInviteeTemplateRequest;
import me.papa.fragment.BaseFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class CoPublisherCodeFragment extends BaseFragment {

    private TextView nextButton;
    private TextView backButton;
    private EditText codeInput;

    /**
     * Null until the user first edits the field; otherwise the field's text with surrounding
     * whitespace removed.
     */
    private String inviteCode;

    /**
     * True between onRequestStart and onRequestFinished; performRequest refuses to start another
     * request while it is set.
     */
    private boolean loading;

    private FetchInviteeTemplateRequest request;
    private RequestCallbacks callbacks;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_co_publisher_code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        // The base class's returned view is ignored; the view inflated above is the one returned.
        super.onCreateView(inflater, container, savedInstanceState);

        nextButton = (TextView) view.findViewById(R.id.do_next);
        codeInput = (EditText) view.findViewById(R.id.co_publish_code);
        backButton = (TextView) view.findViewById(R.id.back);
        // setFlags replaces all of the paint's flags with only the underline flag, so the back
        // link draws underlined.
        backButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        initListeners();
        return view;
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inviteCode = s.toString().trim();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        focusEditText(codeInput);
    }

    private void focusEditText(final EditText editText) {
        // Focus and keyboard are applied 300 ms later on the handler, not during onResume itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();

                showKeyboard();

                // Moves the cursor to the end of any existing text, for example after position 4
                // for "1234"; an empty field is left as is.
                int position = editText.getText().toString().length();
                if (position > 0) {
                    editText.setSelection(position);
                }
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void showKeyboard() {
        if (codeInput != null) {
            codeInput.requestFocus();
            final InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open even though focus came from code and not from a touch.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void hideKeyboard() {
        // Returns without action once the view is gone, since the window token comes from
        // codeInput.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.do_next:
                submitCode();
                break;
        }
    }

    /**
     * The empty check must come before isDigitsOnly, which accepts an empty string. A null or
     * blank code shows input_invite_code, "12a4" shows input_only_digits, and "1234" is sent.
     */
    private void submitCode() {
        if (TextUtils.isEmpty(inviteCode)) {
            Toaster.toastShort(R.string.input_invite_code);
        } else if (!TextUtils.isDigitsOnly(inviteCode)) {
            Toaster.toastShort(R.string.input_only_digits);
        } else {
            performRequest();
            hideKeyboard();
        }
    }

    private void performRequest() {
        if (getActivity() == null) {
            Log.d("CoPublisherCodeFragment", "Fragment not attached to Activity");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.error_network_unkown);
            return;
        }

        // Drops taps while a request is in flight, for example a double tap on next.
        if (loading) {
            Log.d("CoPublisherCodeFragment", "Is loading already set, not performing request");
            return;
        }

        if (callbacks == null) {
            callbacks = createCallbacks();
        }
        // Created once and reused; the code is passed on each perform call, so a later retry sends
        // the newly typed code.
        if (request == null) {
            request = createRequest(callbacks);
        }

        request.perform(inviteCode);
    }

    private RequestCallbacks createCallbacks() {
        return new RequestCallbacks();
    }

    private FetchInviteeTemplateRequest createRequest(AbstractApiCallbacks<CoPublishTemplateInfo> callbacks) {
        return new FetchInviteeTemplateRequest(this, callbacks);
    }


    /**
     * Flips the flag, so it stays correct only if each start is followed by exactly one finish.
     */
    private void toggleLoading() {
        if (!loading) {
            loading = true;
        } else {
            loading = false;
        }
    }

    protected class RequestCallbacks extends AbstractApiCallbacks<CoPublishTemplateInfo> {

        @Override
        protected void onResponse(ApiResponse<CoPublishTemplateInfo> response) {
            // Shows any message carried in the response, on success or failure.
            ResponseMessage.show(AppContext.getContext(), response);
        }

        @Override
        protected void onSuccess2(CoPublishTemplateInfo templates) {
            // Saves the template under the invite code before leaving, so the next screen can use
            // it without fetching again.
            CoPublishTemplateInfo.serializeTemplate(inviteCode, templates);
            returnInviteeResult(templates);
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
        }
    }

    private void returnInviteeResult(CoPublishTemplateInfo preloadTemplate) {
        Intent intent = new Intent();
        // The receiving activity reads the code and a true invitee flag from these extras.
        intent.putExtra("me.papa.CoPublisherCodeFragment.ARGUMENTS_KEY_EXTRA_CODE", inviteCode);
        intent.putExtra("CoPublisherActivity.INTENT_EXTRA_INVITEE", true);
        CoPublisherActivity.show(getActivity(), intent);
        // Finishes this activity so that back from the co-publisher screen does not return to code
        // entry.
        getActivity().finish();
    }

}
