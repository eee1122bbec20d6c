package me.papa.fragment;

import android.view.View;

/**
 * The next button runs the same checks and submit path as the keyboard action.
 */
final class FillInPhoneNumberFragment$2 implements View.OnClickListener {
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$2(final FillInPhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        FillInPhoneNumberFragment.submitPhoneNumber(fragment);
    }
}
