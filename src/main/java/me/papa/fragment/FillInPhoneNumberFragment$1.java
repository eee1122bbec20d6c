package me.papa.fragment;

import android.view.View;

import me.papa.AppContext;
import me.papa.R;
import me.papa.utils.Toaster;

/**
 * Tapping the country code never changes it; it only shows a tip.
 */
final class FillInPhoneNumberFragment$1 implements View.OnClickListener
{
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$1(final FillInPhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        Toaster.show(AppContext.getContext(), R.string.login_country_code_tip);
    }
}
