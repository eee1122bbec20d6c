/*
 * Edits the text of a pending post on a screen built by ShareBaseFragment, showing the post's
 * image beside the editor. onViewReady fills the editor from the arguments and lowers the length
 * limit. When the action bar view is created it reads the current length, binds the text watcher
 * and counter, and wires the back button. That button hands the edited text to the
 * PublisherSubmitFragment found under its class-name tag and goes back, but only when the length
 * is above zero and within the limit.
 */
package me.papa.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.papa.R;
import me.papa.widget.ActionbarButton;

public class PublishTextEditFragment extends ShareBaseFragment {

    private String publishText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewReady() {
        if (arguments != null) {
            publishText = arguments.getString("publish_text");
            int publish_limited_num = arguments.getInt("publish_limited_num");
            // The limit is lowered by publish_limited_num; with a limit of 140 and 20 reserved,
            // 120 characters remain. A missing key reads as 0 and leaves the limit unchanged.
            maxLength -= publish_limited_num;
            // The bitmap is read from getArguments() as well.
            Bitmap bitmap = getArguments().getParcelable(
                    "me.papa.fragment.PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_BITMAP");
            inputEditText.setText(publishText);
            imageView.setImageBitmap(bitmap);
        }
    }

    private void bindClickListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or over-limit text is neither passed on nor closed; the click then does
                // nothing.
                if (currentLength > 0 && currentLength <= maxLength) {
                    String editedText = inputEditText.getText().toString();
                    PublisherSubmitFragment publisherSubmitFragment = (PublisherSubmitFragment) getFragmentManager()
                            .findFragmentByTag(PublisherSubmitFragment.class.getName());
                    publisherSubmitFragment.setPublishText(editedText);
                    getActivity().onBackPressed();
                }
            }
        });

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {
            @Override
            public View createActionBarView(LayoutInflater inflater,
                    ViewGroup container) {

                final View v = inflater.inflate(
                        R.layout.fragment_share_label, container);
                actionButton = (ActionbarButton) v.findViewById(R.id.label_back);
                // The length is read from the editor before the watcher is bound, so updateCounter
                // starts from the text already present.
                currentLength = inputEditText.getText().length();
                bindTextWatcher();
                updateCounter();
                bindClickListeners();
                return v;
            }

            @Override
            public boolean isHomeAsUp() {
                return true;
            }

            @Override
            public boolean hasMenu() {
                return false;
            }

            @Override
            public String getTitle() {
                return getResources().getString(R.string.publisher_text_edit);
            }
        };
    }

}
