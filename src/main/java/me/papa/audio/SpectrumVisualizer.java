/*
 * Attaches an Android Visualizer to an audio session and turns its FFT captures into up to four
 * log-scaled byte values handed to a registered callback. start releases any earlier visualizer,
 * sets the capture size to the maximum, and enables FFT-only capture at half the maximum rate.
 * disabled and destory release it, and destory also clears the shared instance.
 */
package me.papa.audio;

import android.media.audiofx.Visualizer;

import me.papa.utils.Log;

public class SpectrumVisualizer {

	public static SpectrumVisualizer mSpectrumVisualizer = null;
	String TAG = "SpectrumVisualizer";
	/**
	 * start sets this to a quarter of the minimum capture size; captures shorter than four times
	 * this value are ignored.
	 */
	private int sampleCount = 128;

	private Visualizer visualizer;

	private Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
		// Moves the read offset through the FFT buffer in steps of 10 bytes: 0 on the first
		// capture, then cycling 1 to 10.
		private int index = 0;

		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
				int samplingRate) {
		}

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
				int samplingRate) {

			if (callBack == null || bytes == null
					|| bytes.length < sampleCount * 4) {
				return;
			}
			// If the capture range were 128..1024, sampleCount would be 32 and a 1024-byte capture
			// would give count 32; the loop still stops after 4 values.
			int count = bytes.length / sampleCount;
			for (int i = 0; i < count && i < 4; i++) {
				byte rfk = bytes[i * 2 + index * 10];
				byte ifk = bytes[i * 2 + 1 + index * 10];
				// The squared magnitude of a real/imaginary pair becomes 20·log10 of its power. A
				// pair (3, 4) gives 25, and 10·log10(25)·2 ≈ 27.96, truncated to 27. A zero pair
				// gives negative infinity, whose int and then byte cast is 0.
				float magnitude = rfk * rfk + ifk * ifk;
				int dbValue = (int) ((10 * Math.log10(magnitude)) * 2);
				fftData[i] = (byte) dbValue;
			}
			if (callBack != null) {

				callBack.onBackFFT(count, fftData);
			}

			index %= 10;
			index++;
		}
	};

	private byte[] fftData = new byte[4];

	/**
	 * release() is called only when the visualizer is enabled; in either case the reference is
	 * cleared.
	 */
	private synchronized void releaseVisualizer(boolean istemp) {
		try {
			if (visualizer != null) {
				if (visualizer.getEnabled()) {
					visualizer.setEnabled(false);
					visualizer.release();
				}
			}
			visualizer = null;
		} catch (Exception e) {
			Log.e(TAG, "release error " + e.getMessage());
			e.printStackTrace();
		}
	}

	public interface SpectrumCallBack {
		public void onBackFFT(int count, byte[] values);
	}

	public static SpectrumVisualizer getInstance() {
		if (mSpectrumVisualizer == null) {
			mSpectrumVisualizer = new SpectrumVisualizer();
		}
		return mSpectrumVisualizer;
	}

	public static boolean isEnable() {
		return false;
	}

	public synchronized void destory() {
		releaseVisualizer(true);
		mSpectrumVisualizer = null;
	}

	public synchronized void disabled() {
		releaseVisualizer(false);
	}

	/**
	 * The bound uses the same scale as the capture: 10·log10(32258) ≈ 45.09 is truncated to 45
	 * before doubling, giving 90.
	 */
	public int getMaxValue() {
		return (int) (10 * Math.log10(32258.0f)) * 2;
	}

	private SpectrumCallBack callBack;

	public void setOnSpectrumCallBack(SpectrumCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * A session id of 0 or below only releases the old visualizer. Exceptions from creating or
	 * configuring a new one are logged and swallowed.
	 */
	public synchronized void start(int sessionId) {
		try {
			releaseVisualizer(false);
			if (sessionId > 0) {
				visualizer = new Visualizer(sessionId);
				sampleCount = Visualizer.getCaptureSizeRange()[0] / 4;
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				// The two flags turn off waveform capture and turn on FFT capture, so only
				// onFftDataCapture receives data.
				visualizer.setDataCaptureListener(captureListener,
						Visualizer.getMaxCaptureRate() / 2, false, true);
				Log.i(TAG, "start  ===" + sessionId + "   "
						+ visualizer.getEnabled());
				visualizer.setEnabled(true);
			}

		} catch (Exception e) {
			Log.e(TAG, "start error " + e.getMessage());
			e.printStackTrace();
		}
	}
}
