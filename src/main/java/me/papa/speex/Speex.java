package me.papa.speex;

import me.papa.jni.NativeBridge;

/**
 * The Speex encoder of one recording, on the native codec behind NativeBridge at
 * JSpeexWriter.SPEEX_QUALITY, mono.
 */
public class Speex {

	public void init() {
		NativeBridge.openSpeex(JSpeexWriter.SPEEX_QUALITY, 1);
	}

	public int getFrameSize() {
		return NativeBridge.getFrameSizeOfSpeex();
	}

	/**
	 * Encodes size samples from samples[offset] into encoded; returns the encoded byte count.
	 */
	public int encode(short[] samples, int offset, byte[] encoded, int size) {
		return NativeBridge.encodeBySpeex(samples, offset, encoded, size);
	}

	public void close() {
		NativeBridge.closeSpeex();
	}
}
