/*
 * Base screen for sharing and inviting that subclasses build on. onCreate parses a saved front-end
 * template into templateMap, which getTemplateValue reads. onCreateView inflates the shared
 * layout, binds the input, image, counter and progress views, stores the arguments and then calls
 * onViewReady. After bindTextWatcher, each edit updates currentLength and calls updateCounter,
 * which shows the remaining characters and enables or locks actionButton. actionButton is never
 * assigned here, so a subclass must set it before the counter runs. InviteCallbacks and
 * ShareCallbacks handle request results by posting toasts and closing the screen through the
 * fragment's handler.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.Meta;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.image.PaImageView;

public class ShareBaseFragment extends BaseFragment {
    public static final String ARGUMENTS_KEY_EXTRA_INVITE_MODE = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_MODE";
    public static final String ARGUMENTS_KEY_EXTRA_INVITE_USERNAME = "me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME";

    /**
     * Starts as an empty map and is replaced only when the saved template parses in onCreate;
     * getTemplateValue reads its values back as Strings.
     */
    public Map templateMap = new HashMap();
    protected ActionbarButton actionButton;
    protected Bundle arguments;
    protected int currentLength;
    protected TextView countTextView;
    protected String extraText = null;
    protected PaImageView imageView;
    protected EditText inputEditText;
    protected boolean isSubmitting;
    /**
     * Character limit for the input, 110 unless a subclass changes it; the counter shows maxLength
     * minus currentLength, which goes negative past the limit.
     */
    protected int maxLength = 110;
    protected ProgressBar progressBar;
    protected String sourceUrl;
    protected String title;
    protected String subtitle;
    protected String shareText;
    protected String message;
    protected String hint = "";

    // 通过前端模板来动态设置文本
    protected final String getTemplateValue(final String keyName) {
        // Yields the mapped value only when the map exists and the value is non-empty; a missing
        // key or an empty value both give null, so callers need their own fallback text.
        String value = null;
        if ((templateMap != null) && !TextUtils.isEmpty((CharSequence)templateMap.get(keyName)))
        {
            value = (String)templateMap.get(keyName);
        }

        return value;
    }

    /**
     * Hook run at the end of onCreateView, after the views are found and arguments is set, so
     * overrides can use both.
     */
    public void onViewReady() {
    }

    protected void onInputReady() {
    }

    /**
     * Adds a new listener on every call, so it should run once, after onCreateView has set
     * inputEditText; afterwards every edit refreshes the counter.
     */
    public final void bindTextWatcher()
    {
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                if (!TextUtils.isEmpty(s.toString()))
                {
                    // The length is the Editable's char count; empty text takes the else branch
                    // and counts as 0.
                    currentLength = s.toString().length();
                }
                else
                {
                    currentLength = 0;
                }

                updateCounter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
    }

    /**
     * Example with maxLength 110: 100 chars shows "10", a dark count and an enabled button; 115
     * chars shows "-5" in red with the button locked; empty input shows "110" with the button
     * locked.
     */
    public final void updateCounter()
    {
        if (currentLength > 0)
        {
            if (maxLength >= currentLength)
            {
                actionButton.setBackgroundResource(R.drawable.btn_actionbar_right_bg);
                actionButton.setImageResource(R.drawable.btn_actionbar_right_enabled);
                actionButton.setMuted(false);
                actionButton.setLocked(false);
                countTextView.setTextColor(getResources().getColor(R.color.button_dark_black));
            }
            else if (maxLength < currentLength)
            {
                styleActionButton();
                countTextView.setTextColor(getResources().getColor(R.color.red));
            }

            countTextView.setText("" + (maxLength - currentLength));
        }
        else
        {
            countTextView.setText("" + maxLength);
            styleActionButton();
        }
    }

    /**
     * Disabled look for the action button: both drawables switch to their disabled forms, and it
     * is also muted and locked.
     */
    private void styleActionButton() {
        actionButton.setBackgroundResource(R.drawable.btn_actionbar_right_disabled_bg);
        actionButton.setImageResource(R.drawable.btn_actionbar_right_disabled);
        actionButton.setMuted(true);
        actionButton.setLocked(true);
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // If the template is empty or fails to parse, the stack trace is printed and templateMap
        // keeps its earlier value.
        String template = Preferences.getInstance(getActivity()).getTemplate();
        if (!TextUtils.isEmpty(template))
        {
            try
            {
                templateMap = CustomObjectMapper.getInstance(AppContext.getContext()).readValue(template, Map.class);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_share_base, container, false);
        inputEditText = (EditText)result.findViewById(R.id.input);
        imageView = (PaImageView)result.findViewById(R.id.image_view);
        countTextView = (TextView)result.findViewById(R.id.count);
        progressBar = (ProgressBar)result.findViewById(R.id.progress_bar);
        // Arguments are cached here, just before onViewReady, so subclass hooks can read them.
        arguments = getArguments();
        onViewReady();
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is hidden on both pause and stop.
        hideKeyboard();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        hideKeyboard();
    }

    /**
     * Handles the result of an invite request. An "OK" meta message toasts success and finishes
     * the host activity; any other success response, or null, shows the invite-failed toast.
     */
    protected class InviteCallbacks extends AbstractApiCallbacks
    {
        final ShareBaseFragment fragment;

        protected InviteCallbacks(ShareBaseFragment theFragment)
        {
            super();
            fragment = theFragment;
        }

        @Override
        protected void onSuccess(Object response)
        {
            final Meta meta = (Meta)response;
            // The UI work is posted through the fragment's handler rather than run directly in the
            // callback.
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                if ((meta != null) && StringUtils.equals(meta.getMsg(), "OK"))
                {
                    Toaster.show(fragment.getActivity(), R.string.invite_success);
                    fragment.getActivity().finish();
                }
                else
                {
                    Toaster.show(fragment.getActivity(), R.string.invite_failed);
                }
                }
            });

        }

        @Override
        protected void onError(final ApiResponse errorResponse)
        {
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                // A non-empty server error message is shown as is; otherwise the generic
                // invite-failed text is shown.
                if ((errorResponse != null) && !TextUtils.isEmpty(errorResponse.getErrorMessage()))
                {
                    Toaster.show(fragment.getActivity(), errorResponse.getErrorMessage());
                }
                else
                {
                    Toaster.show(fragment.getActivity(), fragment.getResources().getString(R.string.invite_failed));
                }
                }
            });
        }
    }

    /**
     * Handles a share request, keeping actionButton disabled from onRequestStart until
     * onRequestFinished so the user cannot submit again while it runs.
     */
    protected class ShareCallbacks extends AbstractApiCallbacks
    {
        final ShareBaseFragment fragment;

        protected ShareCallbacks(ShareBaseFragment theFragment)
        {
            super();
            fragment = theFragment;
        }

        @Override
        public void onRequestStart()
        {
            super.onRequestStart();
            fragment.actionButton.setEnabled(false);
        }

        @Override
        protected void onSuccess(Object response)
        {
            final Meta meta = (Meta)response;
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((meta != null) && StringUtils.equals(meta.getMsg(), "OK"))
                    {
                        Toaster.show(fragment.getActivity(), R.string.share_success);
                        // On success the screen leaves through onBackPressed, whereas invites call
                        // finish on the activity.
                        fragment.getActivity().onBackPressed();
                    }
                    else
                    {
                        Toaster.show(fragment.getActivity(), R.string.share_toast_err);
                    }
                }
            });
        }

        @Override
        protected void onError(final ApiResponse errorResponse)
        {
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                if ((errorResponse != null) && !TextUtils.isEmpty(errorResponse.getErrorMessage()))
                {
                    Toaster.show(fragment.getActivity(), errorResponse.getErrorMessage());
                }
                else
                {
                    Toaster.show(fragment.getActivity(), fragment.getResources().getString(R.string.share_toast_err));
                }
                }
            });
        }

        @Override
        public void onRequestFinished()
        {
            super.onRequestFinished();
            // Re-enables the button that onRequestStart disabled; this is done directly, not
            // through the handler.
            fragment.actionButton.setEnabled(true);
        }
    }
}
