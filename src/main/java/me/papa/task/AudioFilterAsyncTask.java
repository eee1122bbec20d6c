/*
 * Runs an audio filter in the background from a source file into a freshly recreated target file
 * and reports the resulting duration to the play controller. If cancelFiltering flags the filter
 * during a run, the worker thread blocks after that run until notifyWaitSync wakes it, then
 * repeats the whole run with whatever paths reset has set meanwhile.
 */
package me.papa.task;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import me.papa.controller.WavPlayController;
import me.papa.filter.PaPaAudioFilter;

public class AudioFilterAsyncTask extends BaseAsyncTask {
	private String sourcePath;
	private String targetPath;
	private String filterName;
	private PaPaAudioFilter filter;
	private boolean filtering = false;
	private final byte[] lock = new byte[0];
	private int cancelCount = 0;

	public AudioFilterAsyncTask(String sourcePath, String targetPath,
			String filterName) {
		reset(sourcePath, targetPath, filterName);
	}

	// After a cancelled run, block until notifyWaitSync() is called
	private void waitForCancel() {
		synchronized (lock) {
			try {
				if (filter != null && filter.getNeedCancel()) {
					cancelCount++;
					// A notifyWaitSync that arrived early leaves the count at -1, so the increment
					// yields 0 and the thread skips waiting.
					if (cancelCount > 0) {
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void prepareOutputFile() {
		if (!TextUtils.isEmpty(targetPath)) {
			File file = new File(targetPath);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// An existing target is deleted and recreated so a rerun starts from an empty
				// file.
				try {
					file.delete();
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		onPrepare();
	}

	private PaPaAudioFilter prepareFilter() {
		if (filter == null) {
			filter = new PaPaAudioFilter(filterName);
		} else {
			filter.setFilterName(filterName);
		}
		// Clearing the flag before each run means only a cancel during this run causes a repeat.
		filter.setNeedCancel(false);
		return filter;
	}

	protected Void filterAudio(Void... params) {
		do {
			filtering = true;
			prepareOutputFile();
			int duration = (int) prepareFilter()
					.filter(sourcePath, targetPath);
			WavPlayController.getInstance().setDuration(duration);
			waitForCancel();
			filtering = false;
		} while (filter != null && filter.getNeedCancel());
		return null;
	}

	protected void onPrepare() {

	}

	public void cancelFiltering() {
		if (filter != null) {
			filter.setNeedCancel(true);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return filterAudio((Void[]) params);
	}

	public boolean isFiltering() {
		return filtering;
	}

	public void notifyWaitSync() {
		synchronized (lock) {
			cancelCount--;
			lock.notify();
		}
	}

	public void reset(String sourcePath, String targetPath, String filterName) {
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.filterName = filterName;
	}

}
