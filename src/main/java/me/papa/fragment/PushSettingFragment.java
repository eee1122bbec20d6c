/*
 * Shows switches that turn each push notification type on or off, plus a local message-sound
 * switch and an entry into the friends-post reminder screen. A tap on a push switch flips it and
 * redraws its icon at once. It then sends a SettingSyncRequest whose SyncCallbacks either writes
 * the new flag into PushService on success or puts the switch back on error. onCreateView must run
 * before onClick, because it reads each switch's starting state from PushService or Preferences
 * and registers the fragment as the click listener.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.papa.setting.fragment.FriendsPostRemindFragment;
import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.SettingSyncRequest;
import me.papa.push.PushType;
import me.papa.service.PushService;
import me.papa.utils.FragmentUtils;
import me.papa.widget.ActionButton;

public class PushSettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The five push switches show flags stored in PushService; onClick changes them first, and
     * SyncCallbacks later confirms or reverts the change.
     */
    private ActionButton commentButton;
    private ActionButton atButton;
    private ActionButton likeButton;
    private ActionButton followingButton;
    private ActionButton privateMessageButton;
    private LinearLayout friendsPostRemindLayout;
    /**
     * This switch stays on the device: it is saved in Preferences and never sent to the server.
     */
    private ActionButton playMessageSoundButton;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new PushSettingActionBar(this);
    }

    @Override
    public void onClick(View v) {
        // Every switch and the friends layout share this one listener, so the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.comment_button:
                // The PushType value is the key that SyncCallbacks later writes to PushService;
                // the number is the per-type argument passed with the new state to
                // SettingSyncRequest.perform.
                toggleAndSync(commentButton, PushType.Comment.getValue(), 4);
                break;
            case R.id.at_button:
                toggleAndSync(atButton, PushType.At.getValue(), 2);
                break;
            case R.id.like_button:
                toggleAndSync(likeButton, PushType.Like.getValue(), 3);
                break;
            case R.id.following_button:
                toggleAndSync(followingButton, PushType.Following.getValue(), 5);
                break;
            case R.id.private_message_button:
                toggleAndSync(privateMessageButton, PushType.PrivateMessage.getValue(), 6);
                break;
            case R.id.friends_post_remind_layout:
                FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new FriendsPostRemindFragment(), null);
                break;
            case R.id.play_message_sound_button:
                // The switch is flipped, redrawn from its new state, then saved; no request is
                // sent and there is nothing to roll back.
                playMessageSoundButton.setChecked(!playMessageSoundButton.isChecked());
                playMessageSoundButton.setImageResource(playMessageSoundButton.isChecked() ? R.drawable.ic_privacy_on : R.drawable.ic_privacy_off);
                Preferences.getInstance(getActivity()).savePlayMessageSound(playMessageSoundButton.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_setting_fragment, container, false);

        // Starting states come from the flags PushService has stored, not from the server, so a
        // failed sync leaves the stored flag as it was.
        final boolean commentEnabled = PushService.getInstance(getActivity()).isPushEnabled(PushType.Comment.getValue());
        commentButton = (ActionButton) v.findViewById(R.id.comment_button);
        setButtonState(commentButton, commentEnabled);

        final boolean atEnabled = PushService.getInstance(getActivity()).isPushEnabled(PushType.At.getValue());
        atButton = (ActionButton) v.findViewById(R.id.at_button);
        setButtonState(atButton, atEnabled);

        final boolean likeEnabled = PushService.getInstance(getActivity()).isPushEnabled(PushType.Like.getValue());
        likeButton = (ActionButton) v.findViewById(R.id.like_button);
        setButtonState(likeButton, likeEnabled);

        final boolean followingEnabled = PushService.getInstance(getActivity()).isPushEnabled(PushType.Following.getValue());
        followingButton = (ActionButton) v.findViewById(R.id.following_button);
        setButtonState(followingButton, followingEnabled);

        final boolean privateMessageEnabled = PushService.getInstance(getActivity()).isPushEnabled(PushType.PrivateMessage.getValue());
        privateMessageButton = (ActionButton) v.findViewById(R.id.private_message_button);
        setButtonState(privateMessageButton, privateMessageEnabled);

        friendsPostRemindLayout = (LinearLayout) v.findViewById(R.id.friends_post_remind_layout);
        friendsPostRemindLayout.setOnClickListener(this);
        // The reminder entry is hidden when the deny-friend-post preference is true; the layout
        // still keeps its click listener.
        if (Preferences.getInstance(AppContext.getContext()).getDenyFriendPost()) {
            friendsPostRemindLayout.setVisibility(View.GONE);
        }

        boolean playSound = Preferences.getInstance(getActivity()).getPlayMessageSound();
        playMessageSoundButton = (ActionButton) v.findViewById(R.id.play_message_sound_button);
        setButtonState(playMessageSoundButton, playSound);

        return v;
    }

    @Override
    public void onDestroyView() {
        hideKeyboard();
        super.onDestroyView();
    }

    /**
     * Besides setting the checked flag and its matching icon, this registers the fragment as click
     * listener, so every switch set up here sends its taps to onClick.
     */
    private void setButtonState(ActionButton button, boolean enabled) {
        button.setChecked(enabled);
        button.setNeedLoading(false);
        button.setImageResource(enabled ? R.drawable.ic_privacy_on : R.drawable.ic_privacy_off);
        button.setOnClickListener(this);
    }

    /**
     * The UI changes before the request is sent. For example, an on switch becomes off with the
     * off icon, and perform receives false. SyncCallbacks is built after the flip, so it captures
     * that new state.
     */
    private void toggleAndSync(final ActionButton button, final String key, int syncType) {
        button.setChecked(!button.isChecked());
        button.setImageResource(button.isChecked() ? R.drawable.ic_privacy_on : R.drawable.ic_privacy_off);
        // FIXME 比例如like_button 当请求正在完成的时候，连续点了2次，会导致这里的button.Checked状态错误
        new SettingSyncRequest(getActivity(), getLoaderManager(), new SyncCallbacks(this, key, button))
                .perform(button.isChecked(), syncType);
    }

    static final class PushSettingActionBar extends BaseFragment.StandardActionBar {
        final PushSettingFragment fragment;

        PushSettingActionBar(final PushSettingFragment fragment) {
            // StandardActionBar is an inner class of BaseFragment, so the fragment supplies the
            // enclosing instance.
            fragment.super();
            this.fragment = fragment;
        }

        @Override
        public final boolean isTitleVisible() {
            return true;
        }

        @Override
        public final boolean isHomeUpEnabled() {
            return false;
        }

        @Override
        public final String getTitle() {
            return fragment.getResources().getString(R.string.push_setting_title);
        }
    }

    /**
     * Holds the key and switch of one request, so each tap's result is applied to the flag and
     * button it came from.
     */
    static final class SyncCallbacks extends AbstractApiCallbacks {
        final PushSettingFragment fragment;
        final String key;
        final ActionButton button;
        private final boolean sentChecked;

        SyncCallbacks(final PushSettingFragment fragment, final String key, final ActionButton button) {
            super();
            this.fragment = fragment;
            this.key = key;
            this.button = button;
            // Read when the callbacks are built, after toggleAndSync has flipped the switch, so
            // this is the state the request asked for.
            this.sentChecked = button.isChecked();
        }

        @Override
        protected final void onSuccess(final Object responseData) {
            // Stores the switch's checked state as it was when the request was sent.
            PushService.getInstance(fragment.getActivity()).setPushEnabled(key, sentChecked);
        }

        @Override
        protected final void onError(final ApiResponse apiResponse) {
            super.onError(apiResponse);
            // Sets the switch to the opposite of the requested state, which is its state before
            // the tap. Taps made while the request was running are ignored here.
            button.setChecked(!sentChecked);
            button.setImageResource(button.isChecked() ? R.drawable.ic_privacy_on : R.drawable.ic_privacy_off);
        }
    }
}
