/*
 * Copies a recording's raw audio, processed audio and image into new draft files on a background
 * thread, then points the RecordInfo at the copies. doInBackground passes its params to
 * copyRecordToDraft. That method names the three drafts with one timestamp prefix, creates them,
 * copies each source through a FileChannel transfer, and then updates the paths.
 */
package me.papa.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import me.papa.model.RecordInfo;
import me.papa.utils.FileUtils;

public class CopyDraftInfoTask extends BaseAsyncTask {
	/**
	 * Returns the current time in milliseconds as a decimal string; one call per copy gives all
	 * three drafts the same prefix.
	 */
	public String fileName() {
		return System.currentTimeMillis() + "";
	}

	// Returns the copied size, 0 on failure, or -1 if either file is missing.
	private long copyFile(File sourceFile, File targetFile) {
		// The result stays -1 unless both files exist, which is why copyRecordToDraft creates the
		// target files before copying.
		long inChannelSize = -1;
		if (sourceFile.exists() && targetFile.exists()) {
			FileInputStream inputFileStream = null;
			FileOutputStream outFileStream = null;
			FileChannel in = null;
			FileChannel out = null;
			try {
				inputFileStream = new FileInputStream(sourceFile);
				outFileStream = new FileOutputStream(targetFile);
				in = inputFileStream.getChannel();
				out = outFileStream.getChannel();
				inChannelSize = in.size();
				// transferTo copies the whole source, from offset 0, into the target, which
				// FileOutputStream opened truncated.
				in.transferTo(0, in.size(), out);
				in.close();
				out.close();
				return inChannelSize;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			} finally {
				if (inputFileStream != null) {
					try {
						inputFileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outFileStream != null) {
					try {
						outFileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return inChannelSize;
	}

	protected RecordInfo copyRecordToDraft(RecordInfo... params) {
		// Only the first RecordInfo is used; it is changed in place and returned.
		RecordInfo recordInfo = params[0];
		String filePrefix = fileName();
		File rawFile = FileUtils.generateDraftFile(String.valueOf(filePrefix), ".wav");
		File processedFile = FileUtils.generateDraftFile(String.valueOf(filePrefix), ".spx");
		File imageFile = FileUtils.generateDraftFile(String.valueOf(filePrefix), "jpg");
		createFileIfMissing(rawFile);
		createFileIfMissing(processedFile);
		createFileIfMissing(imageFile);
		File recordFile = new File(recordInfo.getRawFilePath());
		copyFile(recordFile, rawFile);

		File processedRecordFile = new File(recordInfo.getProcessedFilePath());
		copyFile(processedRecordFile, processedFile);

		File imageFileCache = new File(recordInfo.getImageFilePath());
		copyFile(imageFileCache, imageFile);
		recordInfo.setRawFilePath(rawFile.getPath());
		recordInfo.setProcessedFilePath(processedFile.getPath());
		// Only the processed file also has its name recorded.
		recordInfo.setProcessedFileName(processedFile.getName());
		recordInfo.setImageFilePath(imageFile.getPath());
		return recordInfo;
	}

	private void createFileIfMissing(File file) {
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast assumes params was created as a RecordInfo array; a plain Object array would
		// throw ClassCastException.
		return copyRecordToDraft((RecordInfo[]) params);
	}

}
