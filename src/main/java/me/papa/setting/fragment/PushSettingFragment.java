/*
 * Shows push notification switches, setting each from PushService and sending each toggle to the
 * server through SettingSyncRequest. onCreateView reads every switch's stored state and points
 * both click and touch listeners at this fragment; onClick and onTouch both lead to
 * handleSwitchClick, which flips the button, checks connectivity and calls syncPushSetting with
 * the type code tied to that switch. A successful sync saves the new value into PushService, while
 * a failure reverts the button and shows the response message. A separate row opens
 * FriendsPostRemindFragment in a new activity unless Preferences denies friend posts.
 */
package me.papa.setting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.SettingSyncRequest;
import me.papa.fragment.BaseFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.Meta;
import me.papa.service.PushService;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.PaSwitchButton;

public class PushSettingFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    private final long delayMillis = 1000;
    public final static String ACTION_BAR_BACK_CLICK = "me.papa.fragment.ACTION_BAR_BACK_CLICK";

    /**
     * The switch fields are what handleSwitchClick passes to syncPushSetting, so its failure
     * callback reverts the matching switch.
     */
    private PaSwitchButton likeSwitch;
    private PaSwitchButton commentSwitch;
    private PaSwitchButton atSwitch;
    private PaSwitchButton followSwitch;
    private PaSwitchButton privateSwitch;
    private PaSwitchButton giftSwitch;
    private PaSwitchButton eventSwitch;
    private PaSwitchButton coPublishSwitch;
    private ViewGroup remindRow;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new PushSettingActionBar(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_push_setting;
    }

    @Override
    public void onClick(View v) {
        // Only the friend-post-remind row navigates; a switch falls through to handleSwitchClick
        // below because it is a CompoundButton.
        switch (v.getId()) {
            case R.id.friend_post_remind:
                FragmentUtils.navigateToInNewActivity(getActivity(), new FriendsPostRemindFragment(), null);
                break;
            default:
                break;
        }

        if (v instanceof CompoundButton) {
            handleSwitchClick((CompoundButton) v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getLayoutResource(), container, false);

        // The type code read for each switch is the same one handleSwitchClick later sends for it,
        // e.g. 4 for the comment switch, so the shown state and the synced state use one stored
        // value.
        boolean commentPush = PushService.getInstance().getPushSwitcher(4);
        commentSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_comment);
        setupSwitch(commentSwitch, commentPush);

        boolean atPush = PushService.getInstance().getPushSwitcher(2);
        atSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_at);
        setupSwitch(atSwitch, atPush);

        boolean likePush = PushService.getInstance().getPushSwitcher(3);
        likeSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_like);
        setupSwitch(likeSwitch, likePush);

        boolean followPush = PushService.getInstance().getPushSwitcher(5);
        followSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_follow);
        setupSwitch(followSwitch, followPush);

        boolean coPublishPush = PushService.getInstance().getPushSwitcher(9);
        coPublishSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_co_publish);
        setupSwitch(coPublishSwitch, coPublishPush);

        boolean privatePush = PushService.getInstance().getPushSwitcher(6);
        privateSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_private);
        setupSwitch(privateSwitch, privatePush);

        boolean giftPush = PushService.getInstance().getPushSwitcher(7);
        giftSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_gift);
        setupSwitch(giftSwitch, giftPush);

        boolean eventPush = PushService.getInstance().getPushSwitcher(8);
        eventSwitch = (PaSwitchButton) fragmentView.findViewById(R.id.setting_push_event);
        setupSwitch(eventSwitch, eventPush);

        remindRow = (ViewGroup) fragmentView.findViewById(R.id.friend_post_remind);
        remindRow.setOnClickListener(this);

        // The remind row keeps its listener but is hidden when Preferences denies friend posts.
        if (Preferences.getInstance().getDenyFriendPost()) {
            remindRow.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes only ACTION_UP on a switch and treats it as a toggle; every other event returns
        // false and is passed on.
        boolean result = true;
        if (v instanceof CompoundButton) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                handleSwitchClick((CompoundButton) v);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    private void handleSwitchClick(final CompoundButton button) {
        // Reads the current checked state, flips the button, then asks the server to store the
        // flipped value; e.g. a switch showing on (checked true) is turned off and syncPushSetting
        // receives enabled false.
        int id = button.getId();
        final boolean checked = button.isChecked();

        button.setChecked(!checked);

        // With no connection the flip is undone after delayMillis by flipping the button again,
        // and nothing is sent.
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.network_error_message);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setChecked(!button.isChecked());
                }
            }, delayMillis);

            return;
        }

        switch (id) {
            case R.id.setting_push_at:
                syncPushSetting(atSwitch, !checked, R.id.setting_push_at, 2);
                break;
            case R.id.setting_push_like:
                syncPushSetting(likeSwitch, !checked, R.id.setting_push_like, 3);
                // button.isChecked() is read after the flip, so the logged event names the value
                // being sent.
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, button.isChecked() ? "c_liked" : "c_cancel_liked");
                break;
            case R.id.setting_push_comment:
                syncPushSetting(commentSwitch, !checked, R.id.setting_push_comment, 4);
                break;
            case R.id.setting_push_follow:
                syncPushSetting(followSwitch, !checked, R.id.setting_push_follow, 5);
                break;
            case R.id.setting_push_co_publish:
                syncPushSetting(coPublishSwitch, !checked, R.id.setting_push_co_publish, 9);
                break;
            case R.id.setting_push_private:
                syncPushSetting(privateSwitch, !checked, R.id.setting_push_private, 6);
                break;
            case R.id.setting_push_gift:
                syncPushSetting(giftSwitch, !checked, R.id.setting_push_gift, 7);
                break;
            case R.id.setting_push_event:
                syncPushSetting(eventSwitch, !checked, R.id.setting_push_event, 8);
                break;
            default:
                break;
        }
    }

    private void setupSwitch(PaSwitchButton switchButton, boolean checked) {
        // Sound effects are off and both listeners point at this fragment, so a tap can arrive
        // through onClick or onTouch.
        switchButton.setChecked(checked);
        switchButton.setSoundEffectsEnabled(false);
        switchButton.setOnClickListener(this);
        switchButton.setOnTouchListener(this);
    }

    private void syncPushSetting(final PaSwitchButton switchButton, final boolean enabled, int loaderId, final int pushType) {
        // The view id serves as the loader id, giving each switch its own request. PushService is
        // updated only on success; failure sets the button back to !enabled and shows the server
        // message.
        new SettingSyncRequest(getActivity(), getLoaderManager(), loaderId, new AbstractApiCallbacks<Meta>() {
            @Override
            protected void onSuccess(Meta meta) {
                PushService.getInstance().savePushSwitcher(pushType, enabled);
            }

            @Override
            protected void onRequestFail(ApiResponse<Meta> response) {
                switchButton.setChecked(!enabled);
                ResponseMessage.show(response);
            }
        }).perform(enabled, pushType);
    }
}
