package me.papa.audio.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.cache.AudioRangeDownLoadTask;
import me.papa.utils.FileUtils;
import me.papa.utils.Log;

/**
 * 한번에 하나씩만 받기 위한 AudioFetcher Member변수 쓰레드(멤버)를 생성한다.
 */
public class AudioFetcher {
	/**
	 * At most one download runs at a time, and a request for a different url cancels the running
	 * one.
	 */
	private static AudioRangeDownLoadTask currentTask; 
	
	private static String createFilePath(File cacheDir, String url) {
		String p = null;
		try {
			// "*" is stripped before encoding, so "a*b" and "ab" share the file "cache_ab".
			// Encoding makes "/" into "%2F".
			p = cacheDir.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(url.replace("*", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("AudioFetcher", "createFilePath - " + e);
		}
		// Null if encoding fails, and isAudioAlreadyDownload then reports no cached file.
		return p;
	}
	
	/**
	 * 사용하고 있는 Task를 Cancel 시켜준다.
	 */
	public static void cancelTask() {
        if (currentTask != null) {
            if (!currentTask.isCancelled())
                currentTask.cancel(true);
            currentTask = null;
        }
    }
	
	/**
	 * 요청시 이전 쓰레드가 동작중이면 캔슬 시켜주고, 새롭게 쓰레드를 생성하여 실행한다.
	 * @param url - Download Url
	 * @param listener - Download Listener
	 */
	public static void downloadAudioAsync(final String url, final OnDownloadListener listener) {
		if (currentTask != null) {
            if (!currentTask.isCancelled()) {
                // A repeat request for the running url returns here, and this call's listener is
                // never notified.
                if (currentTask.isDownloading(url)) {
                    return;
                } else {
                    currentTask.cancel(true);
                }
            }
            // A task that was already cancelled is dropped even for the same url, so that url is
            // fetched again.
            currentTask = null;
        }
		
		currentTask = new AudioRangeDownLoadTask() {
			@Override
			protected void onPostExecute(String result) {
				if (listener != null) {
					listener.onDownloadComplete(url, result);
				}
			}
		};
		currentTask.execute(url);
	}
	
	/**
	 * Cache Directory 를 얻어 옴
	 * @param uniqueName - cache sub directory name
	 * @return File
	 */
	public static File getDiskCacheDir(String uniqueName) {
		return new File(FileUtils.getCachePath() + File.separator + uniqueName);
	}

	/**
	 * 이전에 다운을 완료 한지 여부 Diskcache에 있으면 해당경로 리턴
	 * @param url - Download Url
	 * @return Disk Cache Path
	 */
	public static String isAudioAlreadyDownload(String url) {
		File dir = getDiskCacheDir("audios");
		
		String p = AudioFetcher.createFilePath(dir, url);
		if (!TextUtils.isEmpty(p) && new File(p).exists()) {
			return p;
		}
		
		return null;
	}
	
	/**
	 * 다운로드 받고 난 뒤 콜백
	 */
	public interface OnDownloadListener {
		void onDownloadComplete(String url, String filePath);
	}
}
