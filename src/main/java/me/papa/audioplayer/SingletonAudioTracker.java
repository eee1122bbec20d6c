/*
 * Lazily creates one shared AudioTrack, under a lock, that plays mono audio in the recorder's
 * sample rate and format.
 */
package me.papa.audioplayer;

import android.media.AudioFormat;
import android.media.AudioTrack;

import me.papa.audiorecorder.SingletonAudioRecorder;
import me.papa.AppContext;
import me.papa.service.SensorService;

public class SingletonAudioTracker {
	private static AudioTrack track = null;
	private static final Object lock = new Object();
	
	public static AudioTrack getInstance() {
		synchronized (lock) {
			if (null == track) {
				// Uses the smallest buffer the platform allows for these settings.
				int bufferSize = AudioTrack.getMinBufferSize(SingletonAudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				          SingletonAudioRecorder.audioFormat);
				// The stream type is read only at first creation. Later changes in SensorService do
				// not reach this track.
				track = new AudioTrack(SensorService.getInstance(AppContext.getContext()).getStreamType(), SingletonAudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				          SingletonAudioRecorder.audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		        track.setStereoVolume(1.0F, 1.0F);
		        // The track is started at creation, so callers receive it already in the playing
		        // state.
		        track.play();
			}
			
			return track;
		}
	}
}
