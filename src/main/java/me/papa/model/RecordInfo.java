package me.papa.model;

import android.text.TextUtils;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import me.papa.enumeration.RecordState;

/**
 * 录制语音信息.
 */
public class RecordInfo {
	/** 录制异常结果代码 */
	@Getter
	@Setter
	private int errorCode;
	/** 录制语音时长 */
	@Getter
	@Setter
	private long duration;
	/** 录制状态 */
	@Getter
	@Setter
	private RecordState recordState;
	/** 原始的录制文件路径 */
	@Getter
	@Setter
	private String rawAudioFilePath;
	/** 处理后的文件名 */
	@Getter
	@Setter
	private String processedFileName;
	/** 处理后的文件路径 */
	@Getter
	@Setter
	private String processedFilePath;
	/** 语音试听文件 */
	@Getter
	@Setter
	private String previewAudioPath;

	public RecordInfo() {
	}

	/**
	 * 没有时长或没有处理后的文件路径时为空.
	 */
	public boolean isEmpty() {
		// Either a zero duration or a missing processed path counts as empty; the file itself is
		// not checked here.
		return duration == 0 || TextUtils.isEmpty(processedFilePath);
	}

	/**
	 * reset:(重置次信息)<br/>
	 */
	public void reset() {
		duration = 0;
		errorCode = 0;
		rawAudioFilePath = null;
		processedFileName = null;
		processedFilePath = null;
		previewAudioPath = null;
		// State becomes Stop, not null, so isRecording is false after a reset.
		recordState = RecordState.Stop;
	}

	public boolean isRecordFileExist() {
		if (TextUtils.isEmpty(processedFilePath)) {
			return false;
		}
		File file = new File(processedFilePath);
		// Only the processed file is checked, never the raw recording.
		return file.exists();
	}

	public boolean isRecording() {
		return recordState == RecordState.Recording;
	}

	@Override
	public String toString() {
		return "RecordInfo [mErrorCode=" + errorCode + ", mDuration="
				+ duration + ", mRecordState=" + recordState
				+ ", mRawAudioFilePath=" + rawAudioFilePath
				+ ", mProcessedFileName=" + processedFileName
				+ ", mProcessedFilePath=" + processedFilePath
				+ ", mPreviewAudioPath=" + previewAudioPath + "]";
	}

}
