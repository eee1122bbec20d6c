package me.papa.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

final class FillInPhoneNumberFragment$4 implements TextView.OnEditorActionListener
{
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$4(final FillInPhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Action 0 also covers Enter pressed on a hardware keyboard.
     */
    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // 2: IME_ACTION_GO, 0: IME_ACTION_UNSPECIFIED
        if (actionId == 2 || actionId == 0) {
            FillInPhoneNumberFragment.submitPhoneNumber(this.fragment);
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }
}
