package me.papa.speex;

import me.papa.recorder.AudioRecorder;

import org.xiph.speex.OggSpeexWriter;

public class JSpeexWriter {
	private OggSpeexWriter writer;
	public static final int SPEEX_ENCODING_MODE = 0;
	public static final boolean vbr = false;
	public static final int nframes = 1;
	public static int SPEEX_QUALITY = 10;
	public static int SPEEX_FRAME_SIZE = 160;
	/**
	 * The frame size under the name the thread writers use; WavFileWriter sets it from its encoder.
	 */
	public static int frameSize = 160;

	/**
	 * If open or the header write fails, the writer is released and an IllegalStateException is thrown.
	 */
	private void openOutput(String filePath) {
		// Ogg Speex writer using the recorder's sample rate and channel count
		writer = new OggSpeexWriter(SPEEX_ENCODING_MODE,
				AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ,
				AudioRecorder.AUDIO_CHANNEL_COUNT, nframes, vbr);
		try {
			writer.open(filePath);
			String user_comments = "Encoded by PaPa";
			writer.writeHeader(user_comments);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				writer.close();
			} catch (Exception ignored) {
			}
			writer = null;
			throw new IllegalStateException(e);
		}
	}

	public static void setSPEEX_FRAME_SIZE(int speex_frame_size) {
		SPEEX_FRAME_SIZE = speex_frame_size;
	}

	public void start(String filePath) {
		openOutput(filePath);
	}

	public void stop() {
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared so stop() can be repeated, and so writeTag() drops packets afterwards.
			writer = null;
		}

	}

	/**
	 * Packets are written only between start() and stop(); otherwise they are silently dropped.
	 */
	public void writeTag(byte[] buffer, int length) {
		try {
			if (writer != null) {
				writer.writePacket(buffer, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * start, writeTag and stop under the names the thread writers use.
	 */
	public void open(String filePath) {
		start(filePath);
	}

	public void writePacket(byte[] buffer, int length) {
		writeTag(buffer, length);
	}

	public void close() {
		stop();
	}
}
