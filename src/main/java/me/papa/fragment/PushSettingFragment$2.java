package me.papa.fragment;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.service.PushService;
import me.papa.widget.ActionButton;

/**
 * Result handler for one switch sync. It holds the PushService key and the switch that was tapped.
 */
final class PushSettingFragment$2 extends AbstractApiCallbacks {
    final PushSettingFragment fragment;
    final String key;
    final ActionButton button;
    private final boolean sentChecked;

    PushSettingFragment$2(final PushSettingFragment fragment, final String key, final ActionButton button) {
        super();
        this.fragment = fragment;
        this.key = key;
        this.button = button;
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
        // Undoes the flip made before the request, restoring both the checked state and the icon.
        button.setChecked(!sentChecked);
        button.setImageResource(button.isChecked() ? R.drawable.ic_privacy_on : R.drawable.ic_privacy_off);
    }
}
