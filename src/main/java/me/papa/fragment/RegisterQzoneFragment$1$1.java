package me.papa.fragment;

import android.os.Bundle;

import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;

final class RegisterQzoneFragment$1$1 implements Runnable {

    final RegisterQzoneFragment$1 task;

    RegisterQzoneFragment$1$1(RegisterQzoneFragment$1 uploadTask) {
        task = uploadTask;
    }

    @Override
    public final void run() {
        LoadingDialog.dismissLoading();
        Bundle bundle = new Bundle();
        // The source "qqweibo" makes RegisterRecommendFragment run the QQ registration, using the
        // token from registerValueTwo and the open id from registerValueThree.
        bundle.putString("register_source", "qqweibo");
        bundle.putString("qzone_access_token", task.fragment.registerValueTwo);
        bundle.putString("qzone_open_id", task.fragment.registerValueThree);
        FragmentUtils.navigateToInNewActivity(task.fragment.getActivity(), new RegisterRecommendFragment(), bundle);
        task.fragment.getActivity().finish();
    }
}
