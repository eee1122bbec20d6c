/*
 * Collects free-text feedback and sends it to the server with the current network name and an
 * internal version appended. The submit button lives in the action bar. SubmitActionBar creates it
 * and wires SubmitWatcher, which greys the button out whenever the input is empty, and
 * SubmitClickListener, which builds the request. createActionBarView reads inputView, so it must
 * run after onCreateView has set that field. FeedbackCallbacks reports the outcome and closes the
 * screen on success.
 */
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
import me.papa.api.request.FeedbackRequest;
import me.papa.utils.Utils;
import android.text.Editable;
import android.text.TextWatcher;

public class FeedBackFragment extends BaseFragment {

    /**
     * Name of the network type found in onActivityCreated; until then it is null, which string
     * concatenation writes as "null".
     */
    String networkInfo;
    EditText inputView;
    ActionbarButton submitButton;

    public final void setupTextWatcher() {
        inputView.addTextChangedListener(new SubmitWatcher(this));
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new SubmitActionBar(this, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once when the Activity is created, so the report names the network at that moment,
        // not at send time.
        networkInfo = NetworkUtil.getNetworkName(NetworkUtil.getNetworkType(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_input, container, false);
        inputView = (EditText) rootView.findViewById(R.id.feedback_input);
        return rootView;
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard before the screen stops.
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
            // Prefers the server's error description; a null response or an empty description
            // falls back to the generic error string.
            if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                Toaster.toastLong(response.getErrorDescription());
            } else {
                Toaster.toastLong(AppContext.getString(R.string.feedback_toast_err));
            }
        }

        @Override
        protected void onSuccess2(Meta response) {
            Toaster.toastLong(AppContext.getString(R.string.feedback_toast_success));
            // Goes back through the Activity only while the fragment is still attached.
            if (fragment.getActivity() != null) {
                fragment.getActivity().onBackPressed();
            }
        }

        @Override
        public void onRequestStart() {
            // Null checks are needed because the button exists only once the action bar view has
            // been created.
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

    static final class SubmitActionBar extends BaseFragment.StandardActionBar {


    	@Override
    	public final boolean isHomeEnabled() {
            return true;
        }


    	@Override
    	public final boolean hasBackButton() {
            return false;
        }


    	@Override
    	public final String getTitle() {
            return outerFragment.getResources().getString(R.string.feedback_actionbar_title);
        }


    	@Override
    	public final View createActionBarView(LayoutInflater inflater, ViewGroup container) {
            View view = inflater.inflate(R.layout.actionbar_feedback_submit, container);
            // Stored on the fragment so the watcher and the callbacks can change the button's
            // state later.
            outerFragment.submitButton = (ActionbarButton) view.findViewById(R.id.finish_button);
            outerFragment.submitButton.setResource(R.string.send);
            outerFragment.submitButton.setBackgroundResource(R.drawable.btn_actionbar_right_disabled_bg);
            // The initial state follows the text already in inputView; an empty input starts
            // greyed and disabled.
            if(TextUtils.isEmpty(outerFragment.inputView.getText().toString())){
            	outerFragment.submitButton.setImageResource(R.drawable.btn_actionbar_right_disabled);
            	outerFragment.submitButton.setGrayed(true);
            	outerFragment.submitButton.setDisabled(true);
            } else {
            	outerFragment.submitButton.setGrayed(false);
            	outerFragment.submitButton.setDisabled(false);
            }
            // The watcher is attached only after submitButton is assigned, because
            // afterTextChanged uses the button without a null check.
            outerFragment.setupTextWatcher();
            outerFragment.submitButton.setOnClickListener(new SubmitClickListener(this));
            return view;
        }

    	final FeedBackFragment outerFragment;

    	SubmitActionBar(FeedBackFragment outerFragment, BaseFragment baseFragment) {
    		baseFragment.super();
    		this.outerFragment = outerFragment;
    	}
    }

    static final class SubmitClickListener implements View.OnClickListener {

    	@Override
    	public final void onClick(View view) {
            // Empty input sends nothing.
            if (!TextUtils.isEmpty(outerActionBar.outerFragment.inputView.getText())) {
                // Each click builds a new request and new callbacks. The input is sent followed by
                // the network name and Utils.getUpdateVersion(): "hi" on a network named WIFI
                // becomes "hi [当前网络: WIFI, 内部版本:" plus the version and "]".
                new FeedbackRequest(outerActionBar.outerFragment.getActivity(), outerActionBar.outerFragment.getLoaderManager(),
                        new FeedBackFragment.FeedbackCallbacks(outerActionBar.outerFragment)).submitContent(outerActionBar.outerFragment.inputView.getText()
                        .toString() + " [当前网络: " + outerActionBar.outerFragment.networkInfo + ", 内部版本:"
                        + Utils.getUpdateVersion() + "]");
            }

    	}

    	final SubmitActionBar outerActionBar;

    	SubmitClickListener(SubmitActionBar outerActionBar) {
    		super();
    		this.outerActionBar = outerActionBar;
    	}
    }

    static final class SubmitWatcher implements TextWatcher {

    	@Override
    	public final void afterTextChanged(Editable s) {
    		// Non-empty text switches the button to its enabled images and state; empty text
    		// restores the disabled ones.
    		if (!TextUtils.isEmpty(s.toString())) {
    	        outerFragment.submitButton.setBackgroundResource(R.drawable.btn_actionbar_right_bg);
    	        outerFragment.submitButton.setImageResource(R.drawable.btn_actionbar_right_enabled);
    	        outerFragment.submitButton.setGrayed(false);
    	        outerFragment.submitButton.setDisabled(false);
    	    } else {
    	        outerFragment.submitButton.setBackgroundResource(R.drawable.btn_actionbar_right_disabled_bg);
    	        outerFragment.submitButton.setImageResource(R.drawable.btn_actionbar_right_disabled);
    	        outerFragment.submitButton.setGrayed(true);
    	        outerFragment.submitButton.setDisabled(true);
    	    }

    	}

    	@Override
    	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    	}

    	@Override
    	public final void onTextChanged(CharSequence s, int start, int before, int count) {

    	}

    	final FeedBackFragment outerFragment;

    	SubmitWatcher(FeedBackFragment outerFragment) {
    		super();
    		this.outerFragment = outerFragment;
    	}
    }
}
