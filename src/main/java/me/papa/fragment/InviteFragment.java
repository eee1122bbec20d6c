/*
 * Composes an invitation post for one social network, chosen by invite type ("sina_weibo",
 * "qq_weibo" or "renren"). initBundle turns the selected users into userId parameters and
 * pre-fills the text from templates. The action bar's right view creates the submit button and
 * wires the length limit and text watching. Submitting sends an InviteRequest to a path picked by
 * type, and a successful submit sets a static flag on InviteListFragment.
 */
package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.request.InviteRequest;
import me.papa.model.InviteInfo;
import me.papa.model.ParamsInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionbarButton;

public class InviteFragment extends BaseShareFragment {
    public final static String INVITE_URL = "INVITE_URL";

    private List<ParamsInfo> inviteParams;
    private String inviteType;

    @Override
    protected void onSubmitSuccess() {
        // A static flag, so the mark is shared across all instances of the list fragment.
        InviteListFragment.sHasInvited = true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater mInflater, ViewGroup container) {
                // Runs when the action bar is built and reads editText's length, so editText must
                // already exist. The button starts disabled with the current text length recorded.
                View view = mInflater.inflate(R.layout.actionbar_text, container);
                submitButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                submitButton.setText(R.string.invite);
                submitButton.setEnabled(false);
                currentLength = editText.getText().length();
                initLimitText();
                initTextChange();
                initsubmit();
                return view;
            }

            @Override
            public String getTitle() {
                return AppContext.getString(R.string.invite_friends);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initBundle() {
        // Both keys must be present; otherwise no parameters are built and the text is left
        // untouched.
        if (arguments.containsKey("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME")
                && arguments.containsKey("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_TYPE")) {
            inviteType = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_TYPE");
            Map<String, InviteInfo> inviteData = (HashMap<String, InviteInfo>) arguments
                    .getSerializable("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME");
            if (!CollectionUtils.isEmpty(inviteData)) {
                inviteParams = new ArrayList<ParamsInfo>();
                for (InviteInfo inviteInfo : inviteData.values()) {
                    // One ParamsInfo keyed "userId" per invited user. The values come from a
                    // HashMap, so their order is unspecified.
                    ParamsInfo paramsInfo = new ParamsInfo("userId", inviteInfo.getId());
                    inviteParams.add(paramsInfo);
                }
            }

            // The image template is stored in title and also loaded as the avatar URL.
            if (getTemplateValue("invite.sina.img") != null) {
                title = getTemplateValue("invite.sina.img");
                avatarView.setUrl(title);
            }
            if (StringUtils.equals(inviteType, "sina_weibo") && getTemplateValue("invite.sina") != null) {
                defaultText = getTemplateValue("invite.sina");
            } else if (StringUtils.equals(inviteType, "qq_weibo") && getTemplateValue("invite.qqweibo") != null) {
                StringBuilder userNames = new StringBuilder();
                if (!CollectionUtils.isEmpty(inviteData)) {
                    for (InviteInfo inviteInfo : inviteData.values()) {
                        userNames.append("@").append(inviteInfo.getName()).append(" ");
                    }
                }
                // The user list fills %s. For example, users a and b give "@a @b " inserted into
                // the template.
                defaultText = String.format(getTemplateValue("invite.qqweibo"), userNames);
            } else if (StringUtils.equals(inviteType, "renren") && getTemplateValue("invite.renren") != null) {
                defaultText = getTemplateValue("invite.renren");
            }

            // Strips any "%s " placeholder left in the chosen text, including text not set by the
            // branches above, before showing it.
            defaultText = defaultText.replaceAll("%s ", "");
            editText.setText(defaultText);
        }
    }

    @Override
    public void initsubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends only when the length is between 1 and maxLength; otherwise the click does
                // nothing.
                if (currentLength > 0 && currentLength <= maxLength) {
                    caption = editText.getText().toString();
                    new InviteRequest(getActivity(), getLoaderManager(), new InviteCallbacks()) {
                        @Override
                        protected String getRequestPath() {
                            // The request path depends on the invite type; an unrecognised type
                            // returns null.
                            if (StringUtils.equals(inviteType, "sina_weibo")) {
                                return "proxy/sina/invite";
                            } else if (StringUtils.equals(inviteType, "qq_weibo")) {
                                return "proxy/qqweibo/invite";
                            } else if (StringUtils.equals(inviteType, "renren")) {
                                return "proxy/renren/invite";
                            }
                            return null;
                        }
                    }.perform(caption, inviteParams);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard when the screen is left.
        hideKeyboard();
    }
}
