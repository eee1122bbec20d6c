/*
 * Wraps a native sound-stretch handle: init opens it, process converts one file to another at the
 * given tempo, pitch and rate, and delete (also run on finalization) closes it once and zeroes the
 * handle.
 */
package me.papa.soundtouch;

import me.papa.jni.NativeBridge;

public class SoundStretch {

	protected boolean opened = false;
	private long handle;

	public void cancel() {
		try {
			NativeBridge.cancelSoundStretch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void delete() {
		if (handle != 0) {
			if (opened) {
				opened = false;
				try {
					NativeBridge.closeSoundStretch(handle);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			handle = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void init() {
		try {
			handle = NativeBridge.openSoundStretch();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Set even if opening threw; delete then still requires a nonzero handle.
		this.opened = true;
	}

	public void process(String inFn, String outFn, float tempo, float pitch,
			float rate) {
		try {
			NativeBridge.executeSoundStretch(handle, this, inFn, outFn, tempo,
					pitch, rate);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
