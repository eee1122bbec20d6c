package me.papa.task;

import android.content.Context;

import me.papa.R;
import me.papa.utils.NetworkUtil;
import me.papa.utils.QzoneApiUtils;
import me.papa.utils.Toaster;

/**
 * Opens the Qzone authorization page once a connection is known to be there.
 */
public class QzoneAuthorizationTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final Context context;

    public QzoneAuthorizationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return NetworkUtil.hasConnection();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (connected) {
            QzoneApiUtils.startQzoneAuth(context);
        } else {
            Toaster.toastShort(R.string.error_network_unknown);
        }
    }
}
