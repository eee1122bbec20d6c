/*
 * Lets the user edit and share arbitrary text, an optional picture and an optional link to one of
 * four networks through a common server proxy. initBundle reads the type, text, picture URL and
 * link from the arguments, and onCreateView puts the picture and text on screen. The submit button
 * built in the action bar sends a ShareRequest whose proxy path follows shareType3.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.request.ShareRequest;
import me.papa.widget.ActionbarButton;

public class ShareWebFragment extends BaseShareFragment {
    /**
     * Values for the ARGUMENTS_WEB_SHARE_TYPE int argument; each one picks a proxy path in
     * initsubmit.
     */
    public static final int SHARE_TO_SINA = 1;
    public static final int SHARE_TO_QQWEIBO = 2;
    public static final int SHARE_TO_QZONE = 3;
    public static final int SHARE_TO_RENREN = 4;

    public static final String ARGUMENTS_WEB_SHARE_TYPE = "web_share_type";
    public static final String ARGUMENTS_WEB_SHARE_TEXT = "web_share_text";
    public static final String ARGUMENTS_WEB_SHARE_PIC = "web_share_pic";
    public static final String ARGUMENTS_WEB_SHARE_LINK = "web_share_link";

    /**
     * Stays 0 when the type argument is absent, which blocks sending.
     */
    private int shareType3;
    private String shareText;
    private String sharePicUrl;
    private String shareLink;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View customView = inflater.inflate(R.layout.actionbar_text, container);
                // initsubmit relies on submitButton being assigned here first.
                submitButton = (ActionbarButton) customView.findViewById(R.id.actionbar_compose);
                submitButton.setText(R.string.share);
                submitButton.setEnabled(false);
                currentLength = editText.getText().length();
                initLimitText();
                initTextChange();
                initsubmit();
                return customView;
            }

            @Override
            public String getTitle() {
                return getResources().getString(R.string.share);
            }

            @Override
            public boolean showBackButton() {
                return true;
            }
        };
    }

    @Override
    public void initBundle() {
        final Bundle args = getArguments();
        if (args != null) {
            // Each value is read only when its key is present, so missing keys leave the field
            // null or 0.
            if (args.containsKey(ARGUMENTS_WEB_SHARE_TYPE)) {
                shareType3 = args.getInt(ARGUMENTS_WEB_SHARE_TYPE);
            }
            if (args.containsKey(ARGUMENTS_WEB_SHARE_TEXT)) {
                shareText = args.getString(ARGUMENTS_WEB_SHARE_TEXT);
            }
            if (args.containsKey(ARGUMENTS_WEB_SHARE_PIC)) {
                sharePicUrl = args.getString(ARGUMENTS_WEB_SHARE_PIC);
            }
            if (args.containsKey(ARGUMENTS_WEB_SHARE_LINK)) {
                shareLink = args.getString(ARGUMENTS_WEB_SHARE_LINK);
            }
        }
    }

    @Override
    public void initsubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentLength > 0 && currentLength <= maxLength) {
                    // Adds the link after one space only when one was given; for example, text
                    // "hello" with link L gives "hello L".
                    caption = editText.getText().toString() + (shareLink != null ? " " + shareLink : "");
                    // An unset type (0) sends nothing.
                    if (shareType3 != 0) {
                        ShareRequest req = new ShareRequest(getActivity(), getLoaderManager(), new ShareCallbacks()) {
                            @Override
                            protected String getProxyPath() {
                                String url;
                                // Unknown nonzero types fall back to the Sina path.
                                switch (shareType3) {
                                case SHARE_TO_SINA:
                                    url = "proxy/sina/common";
                                    break;
                                case SHARE_TO_QQWEIBO:
                                    url = "proxy/qqweibo/common";
                                    break;
                                case SHARE_TO_QZONE:
                                    url = "proxy/qqspace/common";
                                    break;
                                case SHARE_TO_RENREN:
                                    url = "proxy/renren/common";
                                    break;
                                default:
                                    url = "proxy/sina/common";
                                    break;
                                }
                                return url;
                            }
                        };
                        // The picture URL is sent with the text and stays null when no picture
                        // argument was passed.
                        req.performCommonShare(caption, sharePicUrl);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView so that avatarView and editText exist; a null picture URL
        // or text is passed on as is.
        avatarView.setUrl(sharePicUrl);
        editText.setText(shareText);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the fragment pauses.
        hideKeyboard();
    }
}
