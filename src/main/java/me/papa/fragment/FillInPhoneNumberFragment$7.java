package me.papa.fragment;

import me.papa.AppContext;
import me.papa.R;

/**
 * Action bar for every source except 2 and 3: back button shown, no right button.
 */
final class FillInPhoneNumberFragment$7 extends BaseFragment.StandardActionBar {
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$7(final FillInPhoneNumberFragment fragment, final BaseFragment baseFragment) {
        baseFragment.super();
        this.fragment = fragment;
    }

    @Override
    public final boolean isShowBackButton() {
        return true;
    }

    @Override
    public final boolean isShowRightButton() {
        return false;
    }

    @Override
    public final String getTitle() {
        // Source 7 shows the bind title and 9 the forgot-password title. All others use the
        // generic fill-in title, which is read through the fragment and needs it attached.
        if (fragment.bindSource == 7) {
            return AppContext.getContext().getString(R.string.bind_phone_title);
        }
        if (fragment.bindSource == 9) {
            return AppContext.getContext().getString(R.string.forget_password_title);
        }
        return fragment.getString(R.string.login_fill_in_phone_number_title);
    }
}
