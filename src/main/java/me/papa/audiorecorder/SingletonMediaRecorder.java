/*
 * Holds an optional shared MediaRecorder; release frees it and nulls the field, so repeat calls do
 * nothing.
 */
package me.papa.audiorecorder;

import android.media.MediaRecorder;

public class SingletonMediaRecorder {
	private static final Object lock = new Object();

	private static MediaRecorder recorder = null;
	
	public static void release() {
		if(recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
