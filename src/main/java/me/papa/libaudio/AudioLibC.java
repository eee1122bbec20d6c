/*
 * Opens the native Speex codec for one channel after setting the shared JSpeexWriter.SPEEX_QUALITY
 * to 5 in high-speed record mode, else 10; any Throwable is only printed.
 */
package me.papa.libaudio;

import me.papa.Preferences;
import me.papa.jni.NativeBridge;
import me.papa.speex.JSpeexWriter;

public class AudioLibC {

	private void applySpeexQuality() {
		final Preferences preferences = Preferences.getInstance();
		final boolean highSpeed = preferences.getHighSpeedRecordMode();
		JSpeexWriter.SPEEX_QUALITY = highSpeed ? 5 : 10;
	}
	
	public void init() {
		try {
			applySpeexQuality();
			NativeBridge.openSpeex(JSpeexWriter.SPEEX_QUALITY, 1);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
