package me.papa.fragment;

import android.view.View;

import me.papa.R;

/**
 * While the number has focus, both fields switch to the attached backgrounds so they look joined.
 * They go back to plain backgrounds when focus leaves.
 */
final class FillInPhoneNumberFragment$3 implements View.OnFocusChangeListener
{
    final FillInPhoneNumberFragment fragment;
    private final int horizontalPadding;
    private final int verticalPadding;

    FillInPhoneNumberFragment$3(final FillInPhoneNumberFragment fragment, final int horizontalPadding, final int verticalPadding) {
        this.fragment = fragment;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            this.fragment.countryCodeView.setBackgroundResource(R.drawable.bg_input_left_attach);
            this.fragment.phoneNumberInput.setBackgroundResource(R.drawable.bg_input_attach);
            this.fragment.onInputFocused();
        }
        else {
            this.fragment.countryCodeView.setBackgroundResource(R.drawable.bg_input_left);
            this.fragment.phoneNumberInput.setBackgroundResource(R.drawable.bg_input);
        }
        // Padding is set again after setBackgroundResource, because a new background can replace
        // the view's padding with the drawable's own.
        this.fragment.phoneNumberInput.setPadding(this.horizontalPadding, 0, this.horizontalPadding, this.verticalPadding);
        this.fragment.countryCodeView.setPadding(this.horizontalPadding, 0, this.horizontalPadding, this.verticalPadding);
    }
}
