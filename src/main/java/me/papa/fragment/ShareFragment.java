/*
 * Fills a share screen for one post with prefilled text and, on submit, sends the edited text to a
 * server proxy for Sina Weibo, QQ Weibo or QQ Space. initBundle sets the shared fields from the
 * fragment arguments and maps the share type string to shareType2. onCreateView shows the spinner
 * and starts a profile request, whose callbacks build defaultText for the chosen network and post
 * it into editText. The action bar's right view wires the submit button, and initsubmit sends a
 * ShareRequest whose proxy path follows shareType2. A shareType2 of 0 or 4 leaves defaultText
 * unchanged in the callbacks and sends no request.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.ProfileRequest;
import me.papa.api.request.ShareRequest;
import me.papa.model.ProfileInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionbarButton;

public class ShareFragment extends BaseShareFragment {

    /**
     * Stays 0 when the share type argument matches none of the four strings in initBundle; both 0
     * and 4 skip the share request in initsubmit.
     */
    private int shareType2;// 1:新浪;2:QQ微博;3:QQ空间;4:人人

    /**
     * Only hides the spinner when postUrl is null, so neither profile callback runs and the template text is
     * never filled in.
     */
    protected void loadProfile() {
        // With a postUrl the spinner stays visible until onRequestFinished hides it.
        if (postUrl != null) {
            ProfileRequest req = new ProfileRequest(getActivity(), getLoaderManager(), new ProfileCallbacks());
            req.perform(postUrl);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for the profile request. handleResponse fills defaultText from server templates
     * using authorName, onSuccess2 rebuilds it from the returned user's linked account name, and
     * onRequestFinished hides the spinner. Each of them touches views only through handler.
     */
    private class ProfileCallbacks extends AbstractApiCallbacks<ProfileInfo> {

        @Override
        protected void handleResponse(ApiResponse<ProfileInfo> response) {
            // Keeps the full caption, because the cases below shorten imageUrl in place to fit the
            // template.
            final String fullImageUrl = imageUrl;
            switch (shareType2) {
            case 1:
                // For each network the caption template is tried first, but only when there is a
                // caption (imageUrl) and that template exists. Otherwise the plain template with
                // just the author name is used, and if neither template exists defaultText keeps
                // its earlier value.
                if (noAudio) {
                    if (imageUrl != null && getTemplateValue("share.sina.caption.noaudio") != null) {
                        // The caption is cut to fit 76 minus the author name length. With a
                        // 10-char name the limit is 66, so an 80-char caption becomes its first 62
                        // chars plus "...", 65 chars in total.
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.sina.caption.noaudio"),
                                authorName, imageUrl);
                    } else if (getTemplateValue("share.sina.noaudio") != null) {
                        defaultText = String.format(getTemplateValue("share.sina.noaudio"), authorName);
                    }
                } else {
                    // Same choice for posts that have audio, using the templates without the
                    // noaudio suffix.
                    if (imageUrl != null && getTemplateValue("share.sina.caption") != null) {
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.sina.caption"), authorName,
                                imageUrl);
                    } else if (getTemplateValue("share.sina") != null) {
                        defaultText = String.format(getTemplateValue("share.sina"), authorName);
                    }
                }
                break;
            // QQ Weibo uses the same 76-char rule and fallbacks with its own template keys.
            case 2:
                if (noAudio) {
                    if (imageUrl != null && getTemplateValue("share.qqweibo.caption.noaudio") != null) {
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.qqweibo.caption.noaudio"),
                                authorName, imageUrl);
                    } else if (getTemplateValue("share.qqweibo.noaudio") != null) {
                        defaultText = String.format(getTemplateValue("share.qqweibo.noaudio"), authorName);
                    }
                } else {
                    if (imageUrl != null && getTemplateValue("share.qqweibo.caption") != null) {
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.qqweibo.caption"), authorName,
                                imageUrl);
                    } else if (getTemplateValue("share.qqweibo") != null) {
                        defaultText = String.format(getTemplateValue("share.qqweibo"), authorName);
                    }
                }
                break;
            // QQ Space uses the same 76-char rule and fallbacks with its own template keys.
            case 3:
                if (noAudio) {
                    if (imageUrl != null && getTemplateValue("share.qqspace.caption.noaudio") != null) {
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.qqspace.caption.noaudio"),
                                authorName, imageUrl);
                    } else if (getTemplateValue("share.qqspace.noaudio") != null) {
                        defaultText = String.format(getTemplateValue("share.qqspace.noaudio"), authorName);
                    }
                } else {
                    if (imageUrl != null && getTemplateValue("share.qqspace.caption") != null) {
                        if (imageUrl.length() > 76 - authorName.length()) {
                            imageUrl = imageUrl.substring(0, 76 - authorName.length() - 3 - 1) + "...";
                        }
                        defaultText = String.format(getTemplateValue("share.qqspace.caption"), authorName,
                                imageUrl);
                    } else if (getTemplateValue("share.qqspace") != null) {
                        defaultText = String.format(getTemplateValue("share.qqspace"), authorName);
                    }
                }
                break;
            // Renren (4) and an unmatched type (0) leave defaultText untouched, though it is still
            // posted into editText below.
            default:
                break;
            }
            // Restores the full caption so that onSuccess2's builders truncate from the original
            // text, not from this shortened copy.
            imageUrl = fullImageUrl;
            // editText is changed through handler rather than directly from the callback.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    editText.setText(defaultText);
                }
            });
            // Base handling runs only after the template text has been queued.
            super.handleResponse(response);
        }

        @Override
        protected void onSuccess2(ProfileInfo info) {
            // Overwrites defaultText with text built from the profile's user; type 4 or 0 keeps
            // whatever defaultText already held.
            switch (shareType2) {
            case 1:
                buildSinaCaption(info.getUser());
                break;
            case 2:
                buildQqWeiboCaption(info.getUser());
                break;
            case 3:
                buildQqSpaceCaption(info.getUser());
                break;
            default:
                break;
            }
            // The rebuilt text is posted again, so whichever queued post runs last decides what
            // editText shows.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    editText.setText(defaultText);
                }
            });
        }

        @Override
        public void onRequestFinished() {
            // Hides the spinner shown by onCreateView through handler, then lets the base class
            // finish.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            super.onRequestFinished();
        }
    }

    /**
     * Returns the user's linked Sina Weibo info, or null when the user, its extra or the weibo
     * entry is missing, so callers need only one null check.
     */
    private WeiboInfo getWeiboInfo(UserInfo user) {
        return (user != null && user.getExtra() != null && user.getExtra().getWeibo() != null) ? user.getExtra()
                .getWeibo() : null;
    }

    /**
     * Same null-tolerant lookup for the qqweibo entry; both QQ builders use it.
     */
    private QQInfo getQQWeiboInfo(UserInfo user) {
        return (user != null && user.getExtra() != null && user.getExtra().getQqweibo() != null) ? user.getExtra()
                .getQqweibo() : null;
    }

    /**
     * Builds the Sina text as a title, then a bracketed post/caption part, then the trailing post
     * URL string. It ignores the server templates and noAudio.
     */
    private void buildSinaCaption(UserInfo user) {
        WeiboInfo weiboInfo = getWeiboInfo(user);

        // The title uses the linked Weibo name when that name is non-empty, else authorName.
        defaultText = AppContext.getString(R.string.share_sina_post_title, ((weiboInfo != null && !TextUtils
                .isEmpty(weiboInfo.getName())) ? weiboInfo.getName() : authorName));
        final boolean postIdEmpty = TextUtils.isEmpty(postId);
        final boolean imageUrlEmpty = TextUtils.isEmpty(imageUrl);
        if (!postIdEmpty || !imageUrlEmpty) {
            // Joins postId and imageUrl with one space only when both are present; for example,
            // postId "abc" and caption "hi" give 「abc hi」. When one is empty, the brackets hold
            // just the other.
            final String linkText = "「" + (postIdEmpty ? "" : postId) + (imageUrlEmpty ? "" : (postIdEmpty ? imageUrl : " " + imageUrl)) + "」";
            // keep the whole post text within 110 characters
            final String captionText = linkText.length() + defaultText.length() > 110 ? linkText.substring(0, 110
                    - defaultText.length() - 4 - 1)
                    + "…" : linkText;
            // When title plus bracketed part exceed 110 chars, the part is cut to 110 minus title
            // length minus 5 chars, plus "…". With a 20-char title and a 100-char part, 120 > 110,
            // so 85 chars plus "…" remain, 106 in total.
            defaultText += captionText;
        }
        // The post URL string is appended even when postId and imageUrl are both empty.
        defaultText += AppContext.getString(R.string.share_sina_post_url);
    }

    /**
     * Builds QQ Weibo text from templates, preferring "@" plus the linked QQ name over authorName,
     * with an 86-char base for the caption cap instead of 76.
     */
    private void buildQqWeiboCaption(UserInfo user) {
        QQInfo qqInfo = getQQWeiboInfo(user);

        if (noAudio) {
            if (imageUrl != null && getTemplateValue("share.qqweibo.caption.noaudio") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    // The limit counts the bare name without "@". A 6-char name allows 80 chars,
                    // and a longer caption becomes 76 chars plus "...", 79 in total.
                    if (imageUrl.length() > 86 - qqInfo.getName().length()) {
                        // imageUrl itself is shortened here and is not restored within this
                        // method, so the field keeps the cut text afterwards.
                        imageUrl = imageUrl.substring(0, 86 - qqInfo.getName().length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqweibo.caption.noaudio"), "@"
                            + qqInfo.getName(), imageUrl);
                } else {
                    if (imageUrl.length() > 86 - authorName.length()) {
                        imageUrl = imageUrl.substring(0, 86 - authorName.length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqweibo.caption.noaudio"),
                            authorName, imageUrl);
                }
            } else if (getTemplateValue("share.qqweibo.noaudio") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    defaultText = String.format(getTemplateValue("share.qqweibo.noaudio"), "@"
                            + qqInfo.getName());
                } else {
                    defaultText = String.format(getTemplateValue("share.qqweibo.noaudio"), authorName);
                }
            }
        } else {
            // Same branches for posts with audio, using the templates without the noaudio suffix.
            if (imageUrl != null && getTemplateValue("share.qqweibo.caption") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    if (imageUrl.length() > 86 - qqInfo.getName().length()) {
                        imageUrl = imageUrl.substring(0, 86 - qqInfo.getName().length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqweibo.caption"),
                            "@" + qqInfo.getName(), imageUrl);
                } else {
                    if (imageUrl.length() > 86 - authorName.length()) {
                        imageUrl = imageUrl.substring(0, 86 - authorName.length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqweibo.caption"), authorName,
                            imageUrl);
                }
            } else {
                if (getTemplateValue("share.qqweibo") != null) {
                    if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                        defaultText = String.format(getTemplateValue("share.qqweibo"),
                                "@" + qqInfo.getName());
                    } else {
                        defaultText = String.format(getTemplateValue("share.qqweibo"), authorName);
                    }
                }
            }
        }
    }

    /**
     * QQ Space text mirrors buildQqWeiboCaption with the qqspace template keys, and also takes the
     * name from the user's qqweibo entry.
     */
    private void buildQqSpaceCaption(UserInfo user) {
        QQInfo qqInfo = getQQWeiboInfo(user);

        if (noAudio) {
            if (imageUrl != null && getTemplateValue("share.qqspace.caption.noaudio") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    // Same 86-char cap as for QQ Weibo; for example, a 6-char name leaves room for
                    // 80 caption chars.
                    if (imageUrl.length() > 86 - qqInfo.getName().length()) {
                        imageUrl = imageUrl.substring(0, 86 - qqInfo.getName().length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqspace.caption.noaudio"), "@"
                            + qqInfo.getName(), imageUrl);
                } else {
                    if (imageUrl.length() > 86 - authorName.length()) {
                        imageUrl = imageUrl.substring(0, 86 - authorName.length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqspace.caption.noaudio"),
                            authorName, imageUrl);
                }
            } else if (getTemplateValue("share.qqspace.noaudio") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    defaultText = String.format(getTemplateValue("share.qqspace.noaudio"), "@"
                            + qqInfo.getName());
                } else {
                    defaultText = String.format(getTemplateValue("share.qqspace.noaudio"), authorName);
                }
            }
        } else {
            if (imageUrl != null && getTemplateValue("share.qqspace.caption") != null) {
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                    if (imageUrl.length() > 86 - qqInfo.getName().length()) {
                        imageUrl = imageUrl.substring(0, 86 - qqInfo.getName().length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqspace.caption"),
                            "@" + qqInfo.getName(), imageUrl);
                } else {
                    if (imageUrl.length() > 86 - authorName.length()) {
                        imageUrl = imageUrl.substring(0, 86 - authorName.length() - 3 - 1) + "...";
                    }
                    defaultText = String.format(getTemplateValue("share.qqspace.caption"), authorName,
                            imageUrl);
                }
            } else {

                if (getTemplateValue("share.qqspace") != null) {
                    if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getName())) {
                        defaultText = String.format(getTemplateValue("share.qqspace"),
                                "@" + qqInfo.getName());
                    } else {
                        defaultText = String.format(getTemplateValue("share.qqspace"), authorName);
                    }
                }
            }
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                // Inflates the right-side view into the action bar container and keeps its button
                // as submitButton, which initsubmit needs set before it attaches the listener.
                View customView = inflater.inflate(R.layout.actionbar_text, container);
                submitButton = (ActionbarButton) customView.findViewById(R.id.actionbar_compose);
                submitButton.setText(R.string.share);
                // Starts disabled; the length-limit and text-change setup takes over from here,
                // with currentLength seeded from the text already in editText.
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
        // Without arguments every field keeps its default and shareType2 stays 0, so no request is
        // sent.
        if (arguments != null) {
            shareType = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_POSTID");
            postUrl = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_USER_ID");
            authorName = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PAPAUSER");
            title = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_ARGUMENTS_KEY_EXTRA_SHARE_PHOTOURL");
            // The avatar URL is taken from title as soon as it is read, so avatarView must already
            // exist when initBundle runs.
            avatarView.setUrl(title);
            noAudio = arguments.getBoolean("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO");
            // The four checks run in order on the same argument; at most one can match, and an
            // unmatched value leaves shareType2 at 0.
            if (StringUtils.equals(arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE"), "sina_weibo"))
                shareType2 = 1;
            if (StringUtils.equals(arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE"), "qq_weibo"))
                shareType2 = 2;
            if (StringUtils.equals(arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE"), "qq_space"))
                shareType2 = 3;
            if (StringUtils.equals(arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TYPE"), "renren"))
                shareType2 = 4;
            postId = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_TITLE");
            imageUrl = arguments.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON");
        }
    }

    @Override
    public void initsubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends only when the text is non-empty and within maxLength; otherwise the click
                // does nothing.
                if (currentLength > 0 && currentLength <= maxLength) {
                    // Appends the post link ending in shareType to the edited text.
                    caption = editText.getText().toString() + " http://app.example/post/" + shareType;
                    // Renren (4) and unset (0) have no share proxy here, so nothing is sent for
                    // them.
                    if (shareType2 != 0 && shareType2 != 4) {
                        ShareRequest req = new ShareRequest(getActivity(), getLoaderManager(), new ShareCallbacks()) {
                            @Override
                            protected String getProxyPath() {
                                String url;
                                switch (shareType2) {
                                case 1:
                                    url = "proxy/sina/share";
                                    break;
                                case 2:
                                    url = "proxy/qqweibo/share";
                                    break;
                                case 3:
                                    url = "proxy/qqspace/share";
                                    break;
                                default:
                                    url = "proxy/sina/share";
                                    break;
                                }
                                return url;
                            }
                        };
                        // shareType and the built caption go to the request, and ShareCallbacks
                        // receives the result.
                        req.perform(shareType, caption);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view creation runs first, so progressBar and editText exist before the spinner
        // is shown and the profile load starts.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        progressBar.setVisibility(View.VISIBLE);
        loadProfile();
        return view;
    }

}
