package me.papa.utils;

/**
 * Main-thread error display: ends the loading dialog, then shows the given string resource as a
 * toast.
 */
final class WeiboInfoUtils$2 implements Runnable {
    final WeiboInfoUtils thisUtils;
    final int errorResId;

    WeiboInfoUtils$2(WeiboInfoUtils utils, int errorResId) {
        this.thisUtils = utils;
        this.errorResId = errorResId;
    }

    @Override
    public final void run() {
        LoadingDialog.dismissLoading();
        Toaster.showResource(this.thisUtils.context, this.errorResId);
    }
}
