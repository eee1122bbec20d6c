package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.Meta;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;

/**
 * Feedback form. The submit button in the action bar is enabled only while the input has text.
 */
public class FeedBackFragment extends BaseFragment {

    String networkInfo;
    EditText inputView;
    ActionbarButton submitButton;

    /**
     * Call only after submitButton is assigned, because the watcher updates that button.
     */
    public final void setupTextWatcher() {
        inputView.addTextChangedListener(new FeedBackFragment$2(this));
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new FeedBackFragment$1(this, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The network name is read once, here, and appended to every submission.
        networkInfo = NetworkUtil.getNetworkName(NetworkUtil.getNetworkType(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2130903078, container, false);
        inputView = (EditText) rootView.findViewById(R.id.feedback_input);
        return rootView;
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before stopping so it does not stay open after leaving.
        hideKeyboard();
        super.onStop();
    }

    /**
     * Result of the feedback request: a toast either way, and on success the screen closes. The
     * submit button is off while the request runs.
     */
    static final class FeedbackCallbacks extends AbstractApiCallbacks<Meta> {

        final FeedBackFragment fragment;

        FeedbackCallbacks(FeedBackFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onResponse(ApiResponse<Meta> response) {
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(AppContext.getString(R.string.feedback_toast_err));
            }
        }

        @Override
        protected void onSuccess2(Meta response) {
            Toaster.toastLong(AppContext.getString(R.string.feedback_toast_success));
            if (fragment.getActivity() != null) {
                fragment.getActivity().onBackPressed();
            }
        }

        @Override
        public void onRequestStart() {
            if (fragment.submitButton != null) {
                fragment.submitButton.setEnabled(false);
            }
        }

        @Override
        public void onRequestFinished() {
            if (fragment.submitButton != null) {
                fragment.submitButton.setEnabled(true);
            }
        }
    }
}
