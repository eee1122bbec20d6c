package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import me.papa.utils.FragmentUtils;

/**
 * Acts only while resumed. phoneNumber is whatever the last submit stored, or null if there was
 * none.
 */
final class FillInPhoneNumberFragment$6 implements View.OnClickListener {
    final FillInPhoneNumberFragment fragment;

    FillInPhoneNumberFragment$6(final FillInPhoneNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        if (fragment.isResumed()) {
            final Bundle bundle = new Bundle();
            bundle.putInt("bind_source", fragment.bindSource);
            bundle.putString("phone_number", fragment.phoneNumber);
            if (!TextUtils.isEmpty(fragment.username)) {
                bundle.putString("username", fragment.username);
            }
            if (!TextUtils.isEmpty(fragment.avatarUrl)) {
                bundle.putString("avatar", fragment.avatarUrl);
            }
            if (!TextUtils.isEmpty(fragment.description)) {
                bundle.putString("description", fragment.description);
            }
            // Only sources 2 and 3 navigate, replacing this screen with the matching registration
            // screen. For any other source the tap does nothing.
            if (fragment.bindSource == 2) {
                FragmentUtils.replaceFragment(fragment.getActivity().getSupportFragmentManager(), new RegisterQzoneFragment(), bundle);
            } else if (fragment.bindSource == 3) {
                FragmentUtils.replaceFragment(fragment.getActivity().getSupportFragmentManager(), new RegisterSinaFragment(), bundle);
            }
        }
    }
}
