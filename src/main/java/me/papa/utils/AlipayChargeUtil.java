package me.papa.utils;

import android.app.Activity;

import me.papa.R;

/**
 * Buys the PaBi item with the given id through the Alipay app. The Alipay payment SDK is not part
 * of this build, so this answers as a phone without the Alipay app: nothing is charged, the user
 * is asked to choose another way to pay, and the callback hears of a failure.
 */
public class AlipayChargeUtil {

    public AlipayChargeUtil(Activity activity, String itemId, AlipayCallBack callBack) {
        Toaster.toastShort(R.string.choice_pay_way);
        if (callBack != null) {
            callBack.onFailure();
        }
    }

    public interface AlipayCallBack {
        void onSuccess();

        void onFailure();
    }
}
