package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import me.papa.utils.FragmentUtils;

/**
 * Runs from the handler after a request succeeds. It builds the next screen's arguments from the
 * fields stored at submit time.
 */
final class FillInPhoneNumberFragment$5 implements Runnable
{
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$5(final FillInPhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final Bundle bundle = new Bundle();
        bundle.putInt("bind_source", this.fragment.bindSource);
        bundle.putString("phone_number", this.fragment.phoneNumber);
        // Sources 7 and 9 go to the password screen with only the source and the number. All other
        // sources go to code entry with the profile fields as well.
        if (this.fragment.bindSource == 7 || this.fragment.bindSource == 9) {
            FragmentUtils.showFragment(this.fragment.getActivity().getSupportFragmentManager(), new FillInPasswordFragment(), bundle);
        }
        else {
            // Empty profile strings are left out, so the next screen sees the key as absent.
            if (!TextUtils.isEmpty(this.fragment.username)) {
                bundle.putString("username", this.fragment.username);
            }
            if (!TextUtils.isEmpty(this.fragment.avatarUrl)) {
                bundle.putString("avatar", this.fragment.avatarUrl);
            }
            if (!TextUtils.isEmpty(this.fragment.description)) {
                bundle.putString("description", this.fragment.description);
            }
            FragmentUtils.showFragment(this.fragment.getActivity().getSupportFragmentManager(), new BindContactCodeFragment(), bundle);
        }
    }
}
