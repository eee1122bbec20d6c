/*
 * Lazily builds one shared AudioRecord for 16 kHz mono 16-bit microphone capture and hands it out
 * under a lock. The public static fields hold the capture settings. If sampleRate has been changed
 * away from 16000 by the time getInstance runs, the held recorder is released and rebuilt at
 * 16000.
 */
package me.papa.audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import me.papa.AppContext;
import me.papa.Preferences;

public class SingletonAudioRecorder {

	public static int audioSource = MediaRecorder.AudioSource.MIC;
	
	public static int channelConfigAlt = AudioFormat.CHANNEL_IN_MONO;

	public static int sampleRate = 16000;
	
	public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	public static int bufferSize = 1024;

	private static final Object lock = new Object();

	private static AudioRecord instance = null;
	
	public static AudioRecord getInstance() {
		synchronized(lock) {
			Preferences.getInstance(AppContext.getContext()).getHighSpeedRecordMode();
			
			if(instance != null && sampleRate != 16000 ) {
				instance.release();
				instance  = null;				
			}
			
			if(instance == null) {
				sampleRate = 16000;
				// Overwrites the 1024 default with the platform's minimum buffer for these
				// settings.
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				instance  = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
			}
			
			return instance;
		}
	}
}
