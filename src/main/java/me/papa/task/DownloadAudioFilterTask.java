/*
 * Downloads an MP3 from the URL passed as the first argument and decodes it to a WAV file through
 * a native decoder, returning the WAV path or null. Both file names come from the MD5 of the URL,
 * so repeated calls for one URL use the same paths. The MP3 is temporary and is removed once
 * decoding ends, whether it succeeded or not. A spinner dialog is shown meanwhile. Its cancel
 * actions clear the shared running flag, which stops the download loop, and also ask the native
 * side to abort decoding.
 */
package me.papa.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.audio.utils.AudioUtil;
import me.papa.jni.NativeBridge;
import me.papa.utils.FileUtils;
import me.papa.utils.NetworkUtil;

public class DownloadAudioFilterTask extends BaseAsyncTask<String, Void, String> {
	private Context context;
	private ProgressDialog progressDialog;
	private String message;
	private boolean running = Boolean.TRUE;

	public DownloadAudioFilterTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	protected String downloadAndDecode(String... params) {
		boolean result = false;
		String filePathUrl = params[0];
		String key = AudioUtil.getMd5(filePathUrl);
		String mp3FilePath = FileUtils.getAudioFilePath(this.context, key,
				".mp3");
		String wavFilePath = FileUtils.getAudioFilePath(this.context, key,
				".wav");
		File mp3File = new File(mp3FilePath);
		File wavFile = new File(wavFilePath);

		// Removing leftovers from an earlier run means the download and the decoder start from
		// fresh files.
		if (mp3File.exists()) {
			mp3File.delete();
		}
		if (wavFile.exists()) {
			wavFile.delete();
		}

		BufferedInputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpResponse response = ApiHttpClient.getInstance().get(
					filePathUrl);
			if (response == null) {
				return null;
			}

			// On an error status the body is consumed and result stays false, so decoding is
			// skipped and null is returned.
			if (NetworkUtil.isResponseError(response)) {
				EntityUtils.consume(response.getEntity());
			} else {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return null;
				}
				is = new BufferedInputStream(entity.getContent());
				if (is != null) {
					fos = new FileOutputStream(mp3FilePath);
					// 缓存字节流
					byte[] buffer = new byte[8 * 1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						if (!running) {
							break;
						}
						fos.write(buffer, 0, len);
					}
					// only a download read to the end counts as success
					result = len == -1;
				} else {
					result = true;
				}
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				// A failure while closing either stream also marks the download failed, so a
				// possibly truncated MP3 is not decoded.
				result = false;
				ex.printStackTrace();
			}

			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}
		}

		if (result) {
			// Reset so that only a positive return from the native decoder marks success.
			result = false;
			RandomAccessFile os = null;
			try {
				os = new RandomAccessFile(wavFile, "rw");

				// A header is written first and then rewritten by writeBackToHeader with the
				// native return value once decoding finishes.
				AudioUtil.writeWaveHeader(os);

				// Each path is passed together with its Java string length.
				int result2 = NativeBridge.mp3ToPcmByMad(mp3FilePath,
						mp3FilePath.length(), wavFilePath,
						wavFilePath.length(), 0);
				if (result2 >= 1) {
					AudioUtil.writeBackToHeader(os, result2, false);
					result = true;
				}

			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (os != null)
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		if (mp3File.exists()) {
			mp3File.delete();
		}

		// If running was cleared during decoding, even a finished WAV is discarded here and
		// deleted below.
		if (result && running) {
			return wavFile.getPath();
		}
		if (wavFile.exists()) {
			wavFile.delete();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						running = Boolean.FALSE;
						NativeBridge.cancelMP3ToPcmByMad();
					}
				});

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						running = Boolean.FALSE;
						NativeBridge.cancelMP3ToPcmByMad();
					}
				});
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog
				.setMessage(TextUtils.isEmpty(message) ? context
						.getString(R.string.download_audio_filter) : message);
		// This later call overrides the setCancelable(true) above, so the back key cannot dismiss
		// the dialog and the Cancel button is the way the user stops the task.
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	protected void onDecodeResult(String result) {
		// The parent's onPostExecute runs before the dialog is dismissed.
		super.onPostExecute(result);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return downloadAndDecode(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onDecodeResult(result);
	}
}
