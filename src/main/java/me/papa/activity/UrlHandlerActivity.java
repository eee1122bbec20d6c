package me.papa.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.fragment.InviteContactsFragment;
import me.papa.login.fragment.FillInPhoneNumberFragment;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

/**
 * Opens links of the app inside the app. A link names its target by its path: post/ID (the post's
 * detail), profile/ID (a user), invite (invite contacts) and bindmobile (bind the mobile number),
 * also in the forms papamarryme://invite and http://papa.me/marryme/invite that the web pages
 * use. Any other http link opens in the web view. Started with a link (ACTION_VIEW), the activity
 * opens it and closes; started with something shared to the app (ACTION_SEND), it keeps the
 * shared intent for the main screen, which imports it for publishing, and opens that screen.
 */
public class UrlHandlerActivity extends BaseFragmentActivity {

    public static void handleUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        List<String> parts = new ArrayList<String>();
        if (StringUtils.equalsIgnoreCase(uri.getScheme(), "papamarryme")) {
            if (!TextUtils.isEmpty(uri.getHost())) {
                parts.add(uri.getHost());
            }
        }
        parts.addAll(uri.getPathSegments());
        if (!parts.isEmpty() && StringUtils.equals(parts.get(0), "marryme")) {
            parts.remove(0);
        }
        String target = parts.isEmpty() ? null : parts.get(0);
        String id = parts.size() > 1 ? parts.get(1) : null;

        if (StringUtils.equals(target, "post") && !TextUtils.isEmpty(id)) {
            Bundle args = new Bundle();
            args.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", id);
            args.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE", FeedType.Post.getValue());
            FragmentUtils.navigateToPostActivity(context, new FeedDetailFragment(), args);
        } else if (StringUtils.equals(target, "profile") && !TextUtils.isEmpty(id)) {
            Bundle args = new Bundle();
            args.putString(ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID, id);
            FragmentUtils.navigateToInNewActivity(context, new ProfileFragment(), args);
        } else if (StringUtils.equals(target, "invite")) {
            FragmentUtils.navigateToInNewActivity(context, new InviteContactsFragment(), null);
        } else if (StringUtils.equals(target, "bindmobile")) {
            if (StringUtils.equalsIgnoreCase(Variables.getBindMobileStatus(), "Binded")) {
                Toaster.toastShort(R.string.already_bound_mobile);
            } else {
                Bundle args = new Bundle();
                args.putInt("bind_source", 1);
                FragmentUtils.navigateToInNewActivity(context, new FillInPhoneNumberFragment(), args);
            }
        } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "http")
                || StringUtils.equalsIgnoreCase(uri.getScheme(), "https")) {
            Bundle args = new Bundle();
            args.putString(CommonWebViewFragment.ARGUMENTS_KEY_WEB_URL, url);
            FragmentUtils.navigateToInNewActivity(context, new CommonWebViewFragment(), args);
        }
    }

    @Override
    protected BaseFragment getDefaultFragment() {
        Intent intent = getIntent();
        if (intent != null) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Preferences.getInstance().saveShareActionIntent(intent);
                MainFragmentActivity.launchDefault(this);
            } else if (intent.getData() != null) {
                handleUrl(this, intent.getData().toString());
            }
        }
        finish();
        return null;
    }
}
