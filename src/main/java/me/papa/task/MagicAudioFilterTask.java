package me.papa.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.AppContext;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.MagicAudioInfo;
import me.papa.utils.LoadingDialog;

/**
 * Sends a recording (params[0]) to the server's "audio/filter" with the filter's parameter
 * (params[1]) and gets back the filtered audio. A loading dialog with the tip shows meanwhile;
 * backing out of it cancels the task. onDecodeResult gets the answer: its url and id on success,
 * error and the server's message otherwise, null when there was no answer.
 */
public class MagicAudioFilterTask extends BaseAsyncTask<String, Void, Object> {
    private final Context context;
    private final String title;
    private final String loadingTip;
    private Dialog loadingDialog;

    public MagicAudioFilterTask(Context context, String title, String loadingTip) {
        this.context = context;
        this.title = title;
        this.loadingTip = loadingTip;
    }

    @Override
    protected void onPreExecute() {
        try {
            loadingDialog = LoadingDialog.showLoading(context, TextUtils.isEmpty(loadingTip) ? title : loadingTip);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancelLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        String audioPath = params[0];
        if (TextUtils.isEmpty(audioPath) || !new File(audioPath).isFile()) {
            return null;
        }
        RequestParams requestParams = new RequestParams();
        if (params.length > 1 && params[1] != null) {
            requestParams.put("param", params[1]);
        }
        Map<String, String> files = new HashMap<String, String>();
        files.put("audio", audioPath);
        HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext())
                .uploadBigFile(ApiUrlHelper.expandPath("audio/filter"), requestParams, files);
        if (response == null || response.getEntity() == null || isCancelled()) {
            return null;
        }
        MagicAudioInfo info = new MagicAudioInfo();
        try {
            JsonNode root = new ObjectMapper().readTree(EntityUtils.toString(response.getEntity(), "UTF-8"));
            JsonNode result = root.get("response");
            boolean ok = response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK && result != null && !result.isNull();
            info.setSuccess(ok);
            info.setError(!ok);
            if (root.hasNonNull("msg")) {
                info.setMessage(root.get("msg").asText());
            }
            if (ok) {
                info.setAudioUrl(result.path("url").asText(null));
                info.setAudioId(result.path("id").asText(null));
                info.setAudioLength(result.path("length").asLong());
            }
        } catch (Exception e) {
            e.printStackTrace();
            info.setError(true);
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        onDecodeResult((MagicAudioInfo) result);
    }

    protected void onDecodeResult(MagicAudioInfo audioInfo) {
        dismissLoading();
    }

    public void onCancelLoading() {
        cancel(true);
        dismissLoading();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            LoadingDialog.dismissLoading();
            loadingDialog = null;
        }
    }
}
