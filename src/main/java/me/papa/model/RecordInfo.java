package me.papa.model;

import android.text.TextUtils;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * 录制语音信息.
 */
public class RecordInfo {
	/**
	 * The record states under the names the record buttons and older publish pages use. Each is
	 * the enumeration.RecordState that getRecordState returns.
	 */
	public static final class RecordState {
		public static final me.papa.enumeration.RecordState Recording = me.papa.enumeration.RecordState.Recording;
		public static final me.papa.enumeration.RecordState RecordPause = me.papa.enumeration.RecordState.Pause;
		public static final me.papa.enumeration.RecordState RecordStop = me.papa.enumeration.RecordState.Stop;
		public static final me.papa.enumeration.RecordState RecordLoading = me.papa.enumeration.RecordState.Loading;

		private RecordState() {
		}
	}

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
	private me.papa.enumeration.RecordState recordState;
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
	/** The photo of the draft the recording belongs to. */
	@Getter
	@Setter
	private String imageFilePath;

	public RecordInfo() {
	}

	/**
	 * The raw recording's path under the name the older record pages use: rawAudioFilePath.
	 */
	public String getRawFilePath() {
		return rawAudioFilePath;
	}

	public void setRawFilePath(String rawFilePath) {
		this.rawAudioFilePath = rawFilePath;
	}

	/**
	 * Recording, or Stop when the recording ends.
	 */
	public void setRecording(boolean recording) {
		recordState = recording ? me.papa.enumeration.RecordState.Recording : me.papa.enumeration.RecordState.Stop;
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
		recordState = me.papa.enumeration.RecordState.Stop;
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
		return recordState == me.papa.enumeration.RecordState.Recording;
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
