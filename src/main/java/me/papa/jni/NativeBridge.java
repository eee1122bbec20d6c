/*
 * Static entry points implemented in native code for audio work. They cover MP3-to-PCM decoding
 * with its own cancel call, and a SoundStretch session opened to a long handle that
 * executeSoundStretch and closeSoundStretch then take. They also cover a Speex codec set up by
 * openSpeex and released by closeSpeex, with frame-size, encode and decode calls, plus a string
 * lookup.
 */
package me.papa.jni;

import me.papa.soundtouch.SoundStretch;

public class NativeBridge {

	public static native int mp3ToPcmByMad(String mp3Path, int nChannels,
			String pcmPath, int nSampleRate, int nBitRate);

	public static final native void cancelSoundStretch();

	public static final native void closeSoundStretch(long handle);

	public static final native void executeSoundStretch(long handle,
			SoundStretch ss, String input, String output, float tempo,
			float rate, float pitch);

	public static native int cancelMP3ToPcmByMad();

	public static final native long openSoundStretch();

	public static native int openSpeex(int quality, int nChannels);

	public static native void closeSpeex();

	public static native int getFrameSizeOfSpeex();

	public static native String getPapaString(String strActivity);

	public static native int encodeBySpeex(short[] lin, int offset, byte[] encoded, int size);
	
	public static native int decodeBySpeex(byte[] encoded, short[] lin, int size);
}
