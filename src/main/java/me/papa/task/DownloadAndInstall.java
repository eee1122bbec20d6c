/*
 * Downloads an APK from the URL given as the first execute argument into a fixed file in the app
 * folder while a horizontal progress dialog is shown. On success it launches the system package
 * installer; on failure it deletes the partial file. The background step streams the HTTP body in
 * chunks of up to 8 KB and publishes the running byte count. The UI-thread steps build the dialog
 * before the download, move its bar as bytes arrive and act on the result afterwards. The running
 * flag is cleared by the dialog's cancel listener on the UI thread and read by the download loop.
 */
package me.papa.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import me.papa.R;
import me.papa.thirdparty.CommonHttpClient;
import me.papa.utils.FileUtils;
import me.papa.utils.NetworkUtil;

public class DownloadAndInstall extends BaseAsyncTask<String, Integer, Boolean> {
	private final String apkFileName = "papa.apk";

	private final String apkFilePath;
	private Context context;
	private boolean cancelable;
	private boolean logoutAfterInstall;
	private ProgressDialog progressDialog;// 更新进度条
	/**
	 * Cleared only when the user cancels a cancelable dialog; the download loop checks it before
	 * writing each chunk.
	 */
	private boolean running = Boolean.TRUE;
	/**
	 * Set from the entity before streaming; the library reports -1 when the server sends no
	 * length, and any value at or below zero suppresses progress updates.
	 */
	private int contentLength = 0;

	public DownloadAndInstall(Context context, boolean cancelable,
			boolean logoutAfterInstall) {
		this.context = context;
		this.cancelable = cancelable;
		this.logoutAfterInstall = logoutAfterInstall;
		apkFilePath = FileUtils.getAppFolderPath() + apkFileName;
	}

	public static void installApp(Context context, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the context passed in may not be an activity, and starting an activity
		// from such a context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	protected Boolean downloadApk(String... params) {
		boolean result = false;
		String downloadUrl = params[0];
		FileOutputStream fos = null;

		InputStream is = null;
		try {
			HttpResponse response = CommonHttpClient.getInstance().sendRequest(
					new HttpGet(downloadUrl));
			if (response == null) {
				return false;
			}

			// On an error status the body is consumed, which releases the connection, and no file
			// is written.
			if (NetworkUtil.isResponseError(response)) {
				EntityUtils.consume(response.getEntity());
				return false;
			}

			HttpEntity entity = response.getEntity();
			contentLength = (int) entity.getContentLength();

			is = entity.getContent();
			if (is != null) {
				File file = new File(apkFilePath);

				fos = new FileOutputStream(file);
				// 缓存字节流
				byte[] buffer = new byte[8 * 1024];
				int len = 0;
				int count = 0;
				while ((len = is.read(buffer)) != -1) {
					// Cancelling breaks out with len still holding the last chunk size, so the
					// success check below yields false and onDownloadResult deletes the partial
					// file.
					if (!running) {
						break;
					}
					fos.write(buffer, 0, len);
					count = count + len;
					// Example: with a length of 2,000,000 each read adds up to 8192 bytes, so the
					// dialog might see 8192, then 16384, and so on.
					if (contentLength > 0) {
						publishProgress(count);
					}

				}
				// only a download read to the end counts as success
				result = len == -1;
			} else {
				result = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			// Flushing and closing happen here on the background thread, before onPostExecute
			// hands the file to the installer.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(cancelable);
		if (cancelable) {
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							running = Boolean.FALSE;
						}
					});
		}
		progressDialog.setTitle(R.string.update_download_cancel);
		progressDialog.setMessage(context.getString(R.string.downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		super.onPreExecute();
	}

	protected void onDownloadResult(Boolean result) {
		progressDialog.dismiss();
		if (result) {
			installApp(context, apkFilePath);
			// The logout broadcast goes out only after the installer activity has been started.
			if (logoutAfterInstall) {
				context.sendBroadcast(new Intent(
						"me.papa.intent.action.LOGOUT"));
			}
		} else {
			FileUtils.deleteFile(apkFilePath);
		}
	}

	protected void updateProgress(Integer... values) {
		progressDialog.setProgress(values[0]);
		// The max is set again on each update because the length is known only after the response
		// arrives, which is after the dialog was built.
		progressDialog.setMax(contentLength);
		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return downloadApk(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadResult(result);
	}
}
