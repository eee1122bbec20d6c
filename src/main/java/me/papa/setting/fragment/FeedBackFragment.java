/*
 * Lets the user type feedback and send it with a diagnostics suffix. The send button lives in the
 * action bar's custom view. Creating that view disables the button and calls bindListeners, which
 * needs editText from onCreateView. A text watcher enables sending only for non-empty text, and a
 * click builds the message and runs FeedbackRequest. FeedbackCallbacks disables the button during
 * the request, toasts the outcome and leaves the screen on success.
 */
package me.papa.setting.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.BaseFragment;
import me.papa.model.Meta;
import me.papa.setting.request.FeedbackRequest;
import me.papa.utils.FileUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;

public class FeedBackFragment extends BaseFragment
{
    private EditText editText;
    private String networkType;

    /**
     * Null until the action bar's custom view is created, so bindListeners and the callbacks
     * depend on that having happened first.
     */
    ActionbarButton sendButton;

    @Override
    public void onPause()
    {
        super.onPause();
        // The keyboard is hidden on both pause and stop; onStop hides it before calling super.
        hideKeyboard();
    }

    @Override
    public void onStop()
    {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // The network name is read once when the activity is created, so the sent feedback reports
        // that moment rather than the moment of sending.
        networkType = NetworkUtil.getNetworkName(NetworkUtil.getNetworkType(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
        editText = (EditText) root.findViewById(R.id.shareEditText);
        return root;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return new StandardActionBar()
        {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup parent)
            {
                // Inflating with a parent attaches the layout to it and returns the parent, so the
                // button is looked up inside the attached tree.
                View view = inflater.inflate(R.layout.actionbar_text, parent);
                sendButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                sendButton.setText(R.string.send);
                // Starts disabled because the field is empty until the user types.
                sendButton.setEnabled(false);
                // editText must already have been set by onCreateView here, because bindListeners
                // attaches a watcher to it.
                bindListeners();
                return view;
            }

            @Override
            public String getTitle()
            {
                return AppContext.getString(R.string.feedback_actionbar_title);
            }
        };
    }

    final void bindListeners()
    {
        editText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Whitespace alone still counts as non-empty, since isEmpty checks only the
                // length.
                if (!TextUtils.isEmpty(s.toString()))
                {
                    sendButton.setEnabled(true);
                }
                else
                {
                    sendButton.setEnabled(false);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The field is checked again on click; an empty field sends nothing.
                if (!TextUtils.isEmpty(editText.getText()))
                {
                    // Free storage is rendered by the platform Formatter as a human-readable size
                    // string with a unit such as KB, MB or GB.
                    String text = Formatter.formatFileSize(AppContext.getContext(),
                            FileUtils.getStorageAvailableSize());
                    // The request receives the typed text followed by a bracketed suffix that
                    // labels the network name, the value of Utils.getUpdateVersion() and the
                    // free-space string.
                    new FeedbackRequest(getActivity(), getLoaderManager(), new FeedbackCallbacks()).perform(editText
                            .getText().toString()
                            + " [当前网络: "
                            + networkType
                            + ", 内部版本:"
                            + Utils.getUpdateVersion()
                            + ",可用空间:"
                            + text
                            + "]");
                }

            }
        });
    }

    private class FeedbackCallbacks extends AbstractApiCallbacks<Meta>
    {

        @Override
        protected void onResponse(ApiResponse<Meta> response)
        {
            // A non-empty error description from the response is shown as is; otherwise a generic
            // failure text is toasted.
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription()))
            {
                Toaster.toastLong(response.getErrorDescription());
            }
            else
            {
                Toaster.toastLong(AppContext.getString(R.string.feedback_toast_err));
            }
        }

        @Override
        protected void onSuccess2(Meta response)
        {
            // new Handler() binds to the calling thread's looper, so the toast and back navigation
            // run after the current callback has returned rather than inside it.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toaster.toastLong(AppContext.getString(R.string.feedback_toast_success));
                    // Going back closes this screen once sending succeeds.
                    getActivity().onBackPressed();
                }
            });
        }

        @Override
        public void onRequestFinished()
        {
            // Finishing re-enables the button whatever the outcome, so the user can retry after a
            // failure.
            sendButton.setEnabled(true);
        }

        @Override
        public void onRequestStart()
        {
            // Disabling the button from the start of the request until it finishes prevents
            // duplicate submissions.
            sendButton.setEnabled(false);
        }
    }

}
