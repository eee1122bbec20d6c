/*
 * Shows a short toast when the report succeeds and hands a failed response to ResponseMessage.show
 * to present; the returned data string is not used.
 */
package me.papa.detail.callbacks;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.http.ResponseMessage;
import me.papa.utils.Toaster;

/**
 * Tells the user whether the report went through.
 */
public class ReportUserCallbacks extends AbstractApiCallbacks<String> {

    @Override
    protected void onSuccess(String data) {
        Toaster.toastShort(R.string.report_ok);
    }

    @Override
    protected void onRequestFail(ApiResponse<String> response) {
        ResponseMessage.show(response);
    }
}
