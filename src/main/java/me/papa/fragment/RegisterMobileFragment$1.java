package me.papa.fragment;

import android.text.TextUtils;
import android.view.View;

import me.papa.AppContext;
import me.papa.utils.Toaster;

final class RegisterMobileFragment$1 implements View.OnClickListener {

    final RegisterMobileFragment fragment;

    RegisterMobileFragment$1(RegisterMobileFragment registermobilefragment) {
        fragment = registermobilefragment;
    }

    /**
     * Stops at the first failed check with a toast, in this order: avatar chosen, name not blank,
     * name at most 30 characters, description at most 150 characters.
     */
    @Override
    public final void onClick(View v) {
        fragment.username = fragment.usernameInput.getText().toString();
        fragment.description = fragment.descriptionInput.getText().toString();
        // Only the final branch advances the flow. The blank check trims the name, but the
        // 30-character limit counts untrimmed length, so surrounding spaces count.
        if (TextUtils.isEmpty(fragment.avatarPath)) {
            Toaster.show(AppContext.getContext(), 2131558901);
        } else
        if (fragment.username.trim().length() <= 0)
            Toaster.show(AppContext.getContext(), 2131558628);
        else
        if (fragment.username.length() > 30)
            Toaster.show(AppContext.getContext(), 2131558629);
        else
        if (fragment.description.length() > 150)
            Toaster.show(AppContext.getContext(), 2131558630);
        else
            fragment.onInputValid();
    }
}
