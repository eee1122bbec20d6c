package me.papa.http;

import android.content.Context;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiResponse;
import me.papa.utils.Toaster;

/**
 * Tells the user why an API call failed: the server's message when the response carries one,
 * else the text given, else a network or generic error.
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
        boolean noAnswer = response == null || response.getStatusCode() == 0;
        show(context, response, noAnswer ? R.string.network_error_message : R.string.error_default);
    }

    public static void show(ApiResponse<?> response, int messageResId) {
        show(AppContext.getContext(), response, messageResId);
    }

    public static void show(Context context, ApiResponse<?> response, int messageResId) {
        if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.show(context, response.getErrorDescription());
        } else {
            Toaster.show(context, messageResId);
        }
    }
}
