package me.papa.http;

import android.content.Context;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiResponse;
import me.papa.utils.Toaster;

/**
 * Tells the user why an API call failed: the server's message when the response carries one,
 * else a network or generic error.
 */
public class ResponseMessage {

    public static void show(ApiResponse<?> response) {
        show(AppContext.getContext(), response);
    }

    /**
     * For an action the user may try again: the same message.
     */
    public static void showRetry(ApiResponse<?> response) {
        show(AppContext.getContext(), response);
    }

    public static void show(Context context, ApiResponse<?> response) {
        if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.show(context, response.getErrorDescription());
        } else if (response == null || response.getStatusCode() == 0) {
            Toaster.show(context, R.string.network_error_message);
        } else {
            Toaster.show(context, R.string.error_default);
        }
    }
}
