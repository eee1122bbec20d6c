/*
 * Drives an Android camera and its video recorder so that captured video reaches native code. A
 * single instance owns a background HandlerThread on which its Runnable tasks run one at a time.
 * Opening a camera (front or rear) runs getPara, which picks the preview size and frame rate and
 * stores them in shared fields. Preview frames go through MyPrevCallback into PushData once
 * encoding is flagged on, and the first frame after a reset is also kept as a snapshot. Recording
 * either writes one second of H.264 to a cache file that is then fed to the native parser, or
 * streams into a local socket pair whose far end ReadSocketTask reads and pushes to native code.
 */
package com.zalsaza.live.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalsaza.live.YCMedia;
import com.zalsaza.live.utils.YCLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Instances come only from getCameraWrap, because the constructor is private.
 */
public class CameraWrap {
	/**
	 * Shared instance; release clears it so the next getCameraWrap builds a fresh one.
	 */
	private static CameraWrap mCameraWrap = null;

	/**
	 * sender is the server-side end accepted from lss, and MediaRecorder writes to its file
	 * descriptor; receiver is the connecting end that ReadSocketTask reads. StartRecToSocketTask
	 * creates all three and StopRecToSocketTask closes them.
	 */
	private LocalSocket sender, receiver;
	private LocalServerSocket lss;
	private ReadSocketTask mReadSocketTask = null;

	private int anchorNativePointer = 0;
	private Camera mCamera = null;
	private CameraPreview mCameraPrevious = null;
	private MediaRecorder mMediaRecorder = null;
	/**
	 * Volatile because the handler thread writes it while ReadSocketTask's own thread reads it as
	 * its loop condition.
	 */
	private volatile boolean isRecording = false;

	private int mCurrentCam = REAR_CAMERA;

	private boolean mHasFrontCamera = false;
	private boolean mCanTorch = false;

	/**
	 * Every task posted to mHandler runs on this one thread, so tasks never overlap each other.
	 */
	private HandlerThread mHandlerThread = null;

	// Task handler
	private Handler mHandler = null;

	// H264 parse handle
	private int h264HandlerNativePointer = 0;

	private int mAppId = 0;
	/**
	 * Replaced in the constructor by the number of available processors.
	 */
	private int CPU_TYPE = 1;
	/**
	 * Defaults until getPara overwrites them with the chosen preview size; PushData and
	 * getSnapshot read the current values.
	 */
	public int VIDEO_WIDTH = 320;
	public int VIDEO_HEIGHT = 240;
	/**
	 * Set by getPara to the supported preview rate closest to EXPECT_FRAME_RATE from above; the
	 * recorder itself always uses EXPECT_FRAME_RATE.
	 */
	private int FRAME_RATE = 10;
	private static final int EXPECT_FRAME_RATE = 10;

	private OnCameraEventHandler mEventHandler = null;
	/**
	 * Shared with callers through getSnapshot; MyPrevCallback stores a frame into it only while
	 * updated is false.
	 */
	private SnapshotInfo mSnapshotInfo = new SnapshotInfo();

	private boolean mUseFrontFacingCamera = false;
	private OnSurfaceCreatedHandler mSurfaceHandler = null;
	private MyPrevCallback mPrevCallback = new MyPrevCallback();
	/**
	 * Gates MyPrevCallback's PushData call; only startVideoEncoder and stopVideoEncoder change it.
	 */
	private boolean mEncodeStarted = false;
	@SuppressLint("SdCardPath")
	private static final String ANALYSIS_FILE_PATH = "temp.mp4";

	/**
	 * Both the file recorder and ParseStartTask call this, so they always agree on the file in the
	 * app cache directory.
	 */
	private static String analysisFilePath() {
		return new File(YCMedia.getInstance().getAppContext().getCacheDir(),
				ANALYSIS_FILE_PATH).getPath();
	}

	// 相机已经打开
	public static final int PREVIEW_STARTED = 1;
	// 相机停止
	public static final int PREVIEW_STOPPED = 2;
	// 相机可以录制视频了
	public static final int RECORD_READY = 3;
	// 视频开始录制
	public static final int REC_START = 5;
	// 视频停止录制
	public static final int REC_STOP = 6;
	// 相机开启失败
	public static final int BAD_CAMERA = 7;
	// 前置摄像头
	public static final int FRONT_CAMERA = 0;
	// 后置摄像头
	public static final int REAR_CAMERA = 1;

	/**
	 * Receives the bytes read from the socket and forwards them with the current VIDEO_WIDTH and
	 * VIDEO_HEIGHT.
	 */
	private UploadDataHandler mUploadDataHandler = new UploadDataHandler();

	/**
	 * 摄像头事件的回调接口<br>
	 * 有摄像头开启/关闭 ,有视频流编码开始/结束 摄像机的支持能力（前置/后置摄像头，补光灯）
	 * 
	 */
	public interface OnCameraEventHandler {
		void onEvent(int event);

		/**
		 * 摄像头的相关能力
		 * 
		 * @param hasFrontCamera
		 *            摄像头是否有前置设备
		 * @param canTorch
		 *            摄像头能否开启闪光灯
		 */
		void onCapability(boolean hasFrontCamera, boolean canTorch);

	}

	public interface OnSurfaceCreatedHandler {
		void surfaceCreated(CameraPreview obj);
	}

	/**
	 * 当视频流数据可用时，触发此接口
	 * 
	 *
	 */
	private interface RecDataHandler {
		void onData(byte[] data, int length);
	}

	private class UploadDataHandler implements RecDataHandler {
		@Override
		public void
				onData(byte[] data, int length) {
			PushData(data, length, VIDEO_WIDTH, VIDEO_HEIGHT);
		}
	}

	/**
	 * bitRate is a running byte total added by ReadSocketTask, and count is the number of
	 * one-second ticks; for example, 90000 bytes after 3 ticks logs 30000.
	 */
	private int bitRate = 0;
	private int count = 0;
	private CameraWrap.CalcBitRateTask mCalcBitRateTask = new CameraWrap.CalcBitRateTask();

	/**
	 * 统计码率
	 * 
	 * 
	 */
	private class CalcBitRateTask implements Runnable {
		@Override
		public void
				run() {
			// count is raised before dividing, so it is at least 1 at the division, and the task
			// re-posts itself to log once a second.
			count++;
			YCLog.debug(this, "bitRate %d", bitRate / count);
			mHandler.postDelayed(mCalcBitRateTask, 1000);
		}
	}

	private class ReadSocketTask extends Thread {
		private RecDataHandler dataHandler = null;
		private InputStream fis = null;

		public ReadSocketTask(RecDataHandler handler) {
			dataHandler = handler;
		}

		@Override
		public void
				run() {
			YCLog.debug(this, "ReadSocketThread run");

			try {
				fis = receiver.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The loop ends when isRecording turns false or when a read reports end of stream
			// (-1); zero-byte reads are counted but not forwarded.
			while (isRecording) {
				try {
					// A new array sized to the receive buffer (500000 bytes as set in
					// StartRecToSocketTask) is made for every read, so the array handed to onData
					// is never reused by the next read.
					byte[] buf = new byte[receiver.getReceiveBufferSize()];
					int recv = fis.read(buf);
					if (recv < 0) {
						break;
					}
					if (dataHandler != null && recv != 0) {
						dataHandler.onData(buf, recv);
					}
					bitRate += recv;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			YCLog.debug(this, "ReadingThread quit");
		}
	}

	/**
	 * 设置预览的监听事件
	 * 
	 * @param handler
	 *            监听回调实现类
	 */
	public void setSurfaceHandler(OnSurfaceCreatedHandler handler) {
		mSurfaceHandler = handler;
	}

	/**
	 * 初始化本地的编码模块
	 */
	private native void InitJNI(Object obj);

	/**
	 * 释放本地编码模块
	 */
	private native void DeinitJNI();

	/**
	 * 上传视频数据
	 * 
	 * @param pdata
	 * @param size
	 * @param video_width
	 * @param video_height
	 */
	private native void PushData(byte[] pdata, int size, int video_width,
			int video_height);

	/**
	 * 创建H.264的分析对象
	 * 
	 * @return 0 成功 -1 失败
	 */
	private native int CreateH264ParseHandle();

	/**
	 * 销毁H.264的分析对象
	 * 
	 * @return 0 成功 -1 失败
	 */
	private native int DestoryH264ParseHandle();

	/**
	 * 
	 * 获取视频的帧率 宽 高
	 * 
	 * @return 0 成功 -1 失败
	 */
	private native int GetH264Param();

	private native int ParseH264Data(byte[] buffer, int len);

	/**
	 * 停止摄像头录制视频
	 * 
	 * 
	 */
	private class StopRecToSocketTask implements Runnable {
		@Override
		public void
				run() {
			YCLog.debug(this, "Stop Rec Task");
			// MediaRecorder.stop is only legal while recording, hence the guard; closing the
			// sockets after isRecording is cleared lets a read blocked in ReadSocketTask return so
			// its loop can see the flag and quit.
			if (isRecording) {
				mMediaRecorder.stop();
				releaseMediaRecorder();
			}
			isRecording = false;
			try {
				lss.close();
				receiver.close();
				sender.close();
			} catch (Exception e) {
				YCLog.debug(this, "Stop Rec Task failed: " + e.getMessage());
			}

			YCLog.debug(this, "Stop Rec Task done");
		}
	}

	/**
	 * 开始录制视频到本地文件
	 * 
	 *
	 */
	private class StartRecordToFileTask implements Runnable {
		private int width;
		private int height;
		private int frameRate;

		public StartRecordToFileTask(int width, int height, int frameRate) {
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
		}

		public void
				run() {
			// Three cases: surface ready and camera started records; surface ready without a
			// camera reports BAD_CAMERA; surface not ready retries this task with the same size
			// and rate one second later.
			if (mCameraPrevious.mOnSurfaceChanged == true
					&& mCameraPrevious.mCameraStarted == true) {
				if (prepareVideoRecorder(width, height, frameRate, true)) {
					isRecording = true;
					mMediaRecorder.start();
					// The file recording lasts about 1000 ms before StopRecordToFileTask stops it
					// and starts parsing.
					mHandler.postDelayed(new StopRecordToFileTask(), 1000);
					YCLog.debug(this, "Start REC to file");
				} else {
					YCLog.debug(this, "preprareVideoRecorder Error");
					releaseMediaRecorder();
				}
			} else if (mCameraPrevious.mOnSurfaceChanged == true
					&& mCameraPrevious.mCameraStarted == false) {
				YCLog.debug(this,
						"Surface ready but camera not started, error");
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
			} else if (mCameraPrevious.mOnSurfaceChanged == false) {
				YCLog.debug(this, "Surface not ready, wait 1s");
				mHandler.postDelayed(new StartRecordToFileTask(width, height,
						frameRate), 1000);
			}

		}
	}

	/**
	 * 停止录制并将视频文件解析
	 * 
	 *
	 */
	private class StopRecordToFileTask implements Runnable {

		public void
				run() {
			YCLog.debug(this, "Stop Rec Task");

			if (isRecording) {
				mMediaRecorder.stop();
				releaseMediaRecorder();
				isRecording = false;
				// Posted rather than called, so parsing runs as its own task after this one
				// returns, still on the handler thread.
				mHandler.post(new ParseStartTask());
			}
		}
	}

	/**
	 * 解析视频文件 并从中获取H.264的数据
	 * 
	 *
	 */
	private class ParseStartTask implements Runnable {

		public void
				run() {
			YCLog.debug(this, "ParseStart Task run");
			// The cache file is fed to the native parser in 1024-byte chunks; a 2500-byte file
			// gives calls with 1024, 1024 and 452 bytes. GetH264Param runs only after all data has
			// been fed.
			CreateH264ParseHandle();
			File fin = new File(analysisFilePath());
			InputStream fis;
			try {
				fis = new FileInputStream(fin);
				byte[] buffer = new byte[1024];
				int readRet = 0;
				while ((readRet = fis.read(buffer)) != -1) {
					ParseH264Data(buffer, readRet);
				}
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			GetH264Param();
			DestoryH264ParseHandle();
			// RECORD_READY is sent even when the file could not be opened or read, because those
			// exceptions are only printed.
			if (mEventHandler != null) {
				mEventHandler.onEvent(RECORD_READY);
			}
			YCLog.debug(this, "ParseTask done");
		}
	}

	/**
	 * 开始录制视频到本地socket
	 * 
	 *
	 */
	private class StartRecToSocketTask implements Runnable {
		private int width;
		private int height;
		private int frameRate;

		public StartRecToSocketTask(int width, int height, int frameRate) {
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
		}

		public void
				run() {
			// The receiver connects to the server socket before accept is called; the pending
			// connection waits in the server's queue, and accept then returns the matching
			// server-side end as sender.
			receiver = new LocalSocket();
			try {
				lss = new LocalServerSocket("VideoCamera");
				receiver.connect(new LocalSocketAddress("VideoCamera"));
				receiver.setReceiveBufferSize(500000);
				receiver.setSendBufferSize(500000);
				sender = lss.accept();
				sender.setReceiveBufferSize(500000);
				sender.setSendBufferSize(500000);

			} catch (IOException ex) {
				ex.printStackTrace();
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
				return;
			}

			if (prepareVideoRecorder(width, height, frameRate, false)) {
				// isRecording must be true before ReadSocketTask starts, or its loop would exit at
				// once.
				isRecording = true;
				mMediaRecorder.start();
				mReadSocketTask = new ReadSocketTask(mUploadDataHandler);
				mReadSocketTask.start();
				YCLog.debug(this, "REC Start");
			} else {
				YCLog.debug(this, "preprareVideoRecorder Error");
				releaseMediaRecorder();
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
			}
		}
	}

	boolean isAvailableSprintFFC = true;
	boolean useFront = true;

	private void
			checkForCamera() {
		try {
			// Probes only whether a vendor front-camera class exists; any exception, including
			// ClassNotFoundException, leaves the flag false.
			Class.forName("android.hardware.HtcFrontFacingCamera");
			isAvailableSprintFFC = true;
		} catch (Exception e) {
			isAvailableSprintFFC = false;
		}
	}

	private CameraWrap() {
		// Native state is initialised with this object first. The thread is started before the
		// Handler is built, because getLooper waits for the started thread's looper.
		InitJNI(this);
		YCLog.debug(this, "CameraWrap created");
		mHandlerThread = new HandlerThread("CameraWrap HandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		CPU_TYPE = Runtime.getRuntime().availableProcessors();
		YCLog.debug(this, "CPU number %d", CPU_TYPE);
	}

	/**
	 * 获取摄像头控制对象
	 * 
	 * @return cameraWrap
	 */
	public static CameraWrap
			getCameraWrap() {
		// Created on first call; every later call returns the same instance until release().
		if (mCameraWrap == null) {
			mCameraWrap = new CameraWrap();
		}
		return mCameraWrap;
	}

	/**
	 * 释放
	 */
	public void
			release() {
		// Native state is freed and the looper quit, which drops any tasks still queued; the
		// camera and recorder are not released here.
		DeinitJNI();

		mHandlerThread.quit();
		if (mHandler != null) {
			mHandler = null;
		}
		mCameraWrap = null;
		YCLog.debug(this, "CameraWrap released");
	}

	/**
	 * 获取摄像头的能力
	 * 
	 * @param para
	 *            摄像头的属性
	 * @return 属性值
	 */
	private Camera.Size getPara(Camera.Parameters para) {
		// Chooses 320x240 if the camera supports it, otherwise the size with the smallest width;
		// for example [640x480, 176x144, 352x288] without 320x240 gives 176x144.
		List<Size> sizeList = para.getSupportedPreviewSizes();
		YCLog.debug(this, ">>Supported Previous Size");
		Size selectSize = null;
		boolean getTarget = false;
		int minWidth = Integer.MAX_VALUE;
		int minIdx = 0;
		for (int i = 0; i < sizeList.size(); ++i) {
			if (sizeList.get(i).width < minWidth) {
				minWidth = sizeList.get(i).width;
				minIdx = i;
			}

			if (sizeList.get(i).width == 320 && sizeList.get(i).height == 240) {
				getTarget = true;
				selectSize = sizeList.get(i);
			}
		}

		if (getTarget == false) {
			selectSize = sizeList.get(minIdx);
		}

		List<Integer> formatList = para.getSupportedPreviewFormats();

		for (int i = 0; i < formatList.size(); ++i) {
		}

		// Picks the smallest supported rate at or above 10; [7, 15, 30] gives 15. When no rate
		// reaches 10, fpsIdx stays 0 and the first listed rate is used, so [5, 8] gives 5.
		List<Integer> supportedPreviewFrameRates = para.getSupportedPreviewFrameRates();
		int fpsIdx = 0;
		int fpsMinDiff = Integer.MAX_VALUE;
		for (int i = 0; i < supportedPreviewFrameRates.size(); ++i) {
			int fps = supportedPreviewFrameRates.get(i);
			if (fps >= EXPECT_FRAME_RATE && fps - EXPECT_FRAME_RATE < fpsMinDiff) {
				fpsMinDiff = fps - EXPECT_FRAME_RATE;
				fpsIdx = i;
			}
		}
		FRAME_RATE = supportedPreviewFrameRates.get(fpsIdx);
		YCLog.debug(this, "Find Target FrameRate %d", FRAME_RATE);
		// Torch counts as supported when any flash mode name contains "torch"; a null list (no
		// flash) throws inside the try and leaves mCanTorch false.
		List<String> supportFlashModes = para.getSupportedFlashModes();
		try {
			mCanTorch = false;
			for (int i = 0; i < supportFlashModes.size(); ++i) {
				if (supportFlashModes.get(i).contains(new StringBuffer("torch"))) {
					YCLog.debug(this, "Support TorchMode");
					mCanTorch = true;
					break;
				}
			}
		} catch (Exception e) {
			mCanTorch = false;
		}

		// Side effect: the chosen size becomes the stream size used by PushData and getSnapshot.
		VIDEO_WIDTH = selectSize.width;
		VIDEO_HEIGHT = selectSize.height;
		YCLog.debug(this, "width %d height %d", VIDEO_WIDTH, VIDEO_HEIGHT);

		return selectSize;
	}

	/**
	 * 回调 包括属性 和每一帧的数据
	 */
	private class MyPrevCallback implements Camera.PreviewCallback {
		@Override
		public void
				onPreviewFrame(byte[] data, Camera c) {
			if (data == null) {
				YCLog.debug(this, "Empty preview frame data");
				return;
			}
			// Only the first frame after updated is cleared is stored, so the snapshot array stays
			// put until startVideoEncoder, stopVideoEncoder or a caller holding the public field
			// clears the flag.
			if (mSnapshotInfo.updated == false) {
				mSnapshotInfo.data = data;
				mSnapshotInfo.updated = true;
			}

			if (mEncodeStarted) {
				// Frames arrive in NV21, the format set when the camera was opened, and carry the
				// size chosen by getPara.
				PushData(data, data.length, VIDEO_WIDTH, VIDEO_HEIGHT);
			}
		}
	}

	/**
	 * 打开前置摄像头
	 */
	@SuppressWarnings("unchecked")
	private void
			openFrontFacingCamera() {

		int cameraCount = 0;
		Camera cam = null;

		try {

			// Camera count, CameraInfo and its facing field are all reached by reflection; a
			// failure at any step is caught below and only logged.
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Method getNumberOfCameras = cameraClass.getMethod("getNumberOfCameras");
			if (getNumberOfCameras != null) {
				cameraCount = (Integer) getNumberOfCameras.invoke(null, (Object[]) null);
			}

			Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			Object cameraInfo = null;
			if (cameraInfoClass != null) {
				cameraInfo = cameraInfoClass.newInstance();
			}

			Field facing = null;
			if (cameraInfo != null) {
				facing = cameraInfo.getClass().getField("facing");
			}

			Method getCameraInfo = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);
			if (getCameraInfo != null && cameraInfoClass != null && facing != null) {
				// Opens the first camera reporting CAMERA_FACING_FRONT that opens and applies the
				// chosen size, FRAME_RATE and NV21 format.
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					// getCameraInfo fills the same reused CameraInfo object for each index before
					// its facing value is read.
					getCameraInfo.invoke(null, camIdx, cameraInfo);
					int facingVal = facing.getInt(cameraInfo);
					if (facingVal == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						try {
							Method open = cameraClass.getMethod("open",
									Integer.TYPE);
							if (open != null) {
								cam = (Camera) open.invoke(null, camIdx);
								mCamera = cam;
								Parameters camPara = cam.getParameters();
								Size selectSize = getPara(camPara);
								mSnapshotInfo.dataWidth = selectSize.width;
								mSnapshotInfo.dataHeight = selectSize.height;
								camPara.setPreviewSize(selectSize.width,
										selectSize.height);
								camPara.setPreviewFrameRate(FRAME_RATE);
								camPara.setPreviewFormat(ImageFormat.NV21);
								cam.setParameters(camPara);
							}
						} catch (RuntimeException ex) {
							YCLog.debug(this, "Camera failed to open: "
									+ ex.getLocalizedMessage());
						}
						if (cam != null) {
							break;
						}
					}
				}
			}

		} catch (ClassNotFoundException e) {
			YCLog.debug(this, "ClassNotFoundException"
					+ e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			YCLog.debug(this, "NoSuchMethodException"
					+ e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			YCLog.debug(this, "NoSuchFieldException"
					+ e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			YCLog.debug(this, "IllegalAccessException"
					+ e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			YCLog.debug(this, "InvocationTargetException"
					+ e.getLocalizedMessage());
		} catch (InstantiationException e) {
			YCLog.debug(this, "InstantiationException"
					+ e.getLocalizedMessage());
		} catch (SecurityException e) {
			YCLog.debug(this, "SecurityException"
					+ e.getLocalizedMessage());
		}
		// The rear camera is tried only when no camera ended up in mCamera.
		if (mCamera == null) {
			YCLog.debug(this, "Open Front Camera fail, fallback to open rear camera");
			openRearCamera();
		}

	}

	private void
			openRearCamera() {
		YCLog.debug(this, "getCameraInstance");
		Camera c = null;

		// Any camera already held is released first; on API 8 and later reconnect re-takes the
		// lock that prepareVideoRecorder's unlock gave up.
		if (mCamera != null) {
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				try {
					mCamera.reconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mCamera.release();
			mCamera = null;
		}
		try {
			// Camera.open with no argument opens the first rear-facing camera; size, rate and NV21
			// format are then applied as in the front path.
			c = Camera.open(); // attempt to get a Camera instance
			Parameters camPara = c.getParameters();
			Size selectSize = getPara(camPara);
			mSnapshotInfo.dataWidth = selectSize.width;
			mSnapshotInfo.dataHeight = selectSize.height;
			camPara.setPreviewSize(selectSize.width, selectSize.height);
			camPara.setPreviewFrameRate(FRAME_RATE);
			camPara.setPreviewFormat(ImageFormat.NV21);

			c.setParameters(camPara);
		} catch (Exception e) {
			e.printStackTrace();
			// Camera is not available (in use or does not exist)
			if (mEventHandler != null) {
				mEventHandler.onEvent(BAD_CAMERA);
			}
		}
		// Assigned even after a failure, so mCamera is null when Camera.open itself threw.
		mCamera = c;

	}

	/**
	 * 相机服务创建成功之后，新建一个实例
	 * 
	 * @param width
	 *            raw data
	 * @param height
	 *            raw data
	 * @param framRate
	 *            帧率
	 * @param encodeToFile
	 *            true 保存到本地；false 传到远端
	 * @return
	 */
	private boolean
			prepareVideoRecorder(int width, int height, int framRate, boolean encodeToFile) {
		YCLog.debug(this, "prepare VideoRecorder %d %d %d", width, height,
				framRate);
		// An existing recorder is reset and reused; otherwise a new one is created.
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}

		// The camera must be unlocked before MediaRecorder can use it, and the setter order that
		// follows (camera, source, output format, output file, size, encoder, rate, prepare)
		// matches the order MediaRecorder's state machine accepts.
		mCamera.unlock();

		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		if (encodeToFile) {
			mMediaRecorder.setOutputFile(analysisFilePath());
		} else {
			// The socket path needs sender already accepted, so StartRecToSocketTask sets up the
			// sockets before calling this.
			mMediaRecorder.setOutputFile(sender.getFileDescriptor());
		}
		mMediaRecorder.setVideoSize(width, height);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// The recorder always gets EXPECT_FRAME_RATE; the framRate argument is only logged.
		mMediaRecorder.setVideoFrameRate(EXPECT_FRAME_RATE);

		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			YCLog.debug(this, "IllegalStateException preparing MediaRecorder: "
					+ e.getMessage());
			// On a prepare failure the recorder is released and set to null, so the next call
			// creates a new one.
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			YCLog.debug(this, "IOException preparing MediaRecorder: "
					+ e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	// 释放
	private void
			releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// reset clears the configuration before release frees the native recorder.
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
		}
	}

	private boolean mTorchMode = false;

	private void
			setTorch(boolean on) {
		// Does nothing without a camera or torch support; mTorchMode changes only after
		// setParameters succeeds.
		if (mCamera == null || mCanTorch == false) {
			return;
		}
		try {
			Parameters p = mCamera.getParameters();
			if (on) {
				p.setFlashMode(Parameters.FLASH_MODE_TORCH);
			} else {
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
			}
			mCamera.setParameters(p);
			mTorchMode = on;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束摄像机
	 */
	private void
			stopCamera() {
		YCLog.debug(this, "Stop Camera");
		if (mCamera != null) {
			// reconnect takes back the lock given to the recorder before the preview is stopped
			// and the camera released.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				try {
					mCamera.reconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		// PREVIEW_STOPPED is sent even when no camera was open.
		if (mEventHandler != null) {
			mEventHandler.onEvent(PREVIEW_STOPPED);
		}
	}

	/**
	 * 开启摄像机
	 */
	private void
			startCamera() {
		YCLog.debug(this, "Start camera");
		if (!mUseFrontFacingCamera) {
			openRearCamera();
		} else {
			openFrontFacingCamera();
		}
		Context context = YCMedia.getInstance().getAppContext();
		// The preview is built with whatever mCamera holds, which is null if both open attempts
		// failed; the surface handler receives it so it can be attached to a view.
		mCameraPrevious = new CameraPreview(context, mCamera, mEventHandler, this);

		if (mSurfaceHandler != null) {
			mSurfaceHandler.surfaceCreated(mCameraPrevious);
		}
	}

	/**
	 * 停止编码
	 */
	private void
			stopVideoEncoder() {
		YCLog.debug(this, "Stop Video Encoder");
		mEncodeStarted = false;
		mSnapshotInfo.updated = false;
		if (mEventHandler != null) {
			mEventHandler.onEvent(REC_STOP);
		}
	}

	/**
	 * 开始编码
	 * 
	 * @param width
	 * @param height
	 * @param frameRate
	 */
	private void
			startVideoEncoder(int width, int height, int frameRate) {
		YCLog.debug(this, "Start Video Encoder");
		// Encoding is flagged on only when a camera exists, but REC_START is sent either way; the
		// size and rate arguments are not used here.
		if (mCamera != null) {
			mSnapshotInfo.updated = false;
			mEncodeStarted = true;
		} else {
			YCLog.debug(this, "Camera empty");
		}
		if (mEventHandler != null) {
			mEventHandler.onEvent(REC_START);
		}
	}

	/**
	 * 切换摄像头
	 * 
	 * @param type
	 * @return
	 */
	private boolean
			switchCamera(int type) {

		YCLog.debug(this, "Switch Camera to %d", type);
		// Only records the choice, which takes effect the next time startCamera opens a camera;
		// any type other than FRONT_CAMERA selects the rear camera.
		if (type == FRONT_CAMERA) {
			mUseFrontFacingCamera = true;
		} else {
			mUseFrontFacingCamera = false;
		}

		return true;
	}

	/**
	 * 设置编码过程的录制工具类
	 * 
	 * @param eventHandler
	 */
	public void setEventHandler(OnCameraEventHandler eventHandler) {
		mEventHandler = eventHandler;
	}

	/**
	 * 静态图 包括原始数据 和是否更新
	 * 
	 * 
	 */
	public static class SnapshotInfo {
		public byte[] data;// 本图片的数据
		public int dataWidth;// 本图片的宽度
		public int dataHeight;// 本图片的高度
		public int width;// 本流要被展示图片的宽度
		public int height;// 本流要被展示图片的高度
		public boolean updated;// 图片是否更新

		public boolean
				isValid() {
			// Checks the display size fields, which getSnapshot fills, not dataWidth and
			// dataHeight.
			return data != null && width != 0 && height != 0;
		}

		public String
				toString() {
			return String.format("%d %d", dataWidth, dataHeight);
		}
	}

	/**
	 * 获取图片 包含图片的原始数据 和是否更新
	 * 
	 * @return SnapshotInfo 裸图片
	 */
	public SnapshotInfo
			getSnapshot() {
		// Returns the shared object, not a copy, with the display size refreshed from the current
		// stream size on each call.
		mSnapshotInfo.width = VIDEO_WIDTH;
		mSnapshotInfo.height = VIDEO_HEIGHT;
		return mSnapshotInfo;
	}

	/**
	 * 判断摄像设备是否拥有前置设备
	 * 
	 * @return true 拥有 false 不拥有
	 */
	public boolean
			hasFrontCamera() {
		boolean ret = false;
		try {
			// getNumberOfCameras is looked up by reflection; if the lookup or any camera query
			// throws, the result is false.
			Class<?> claz = Class.forName("android.hardware.Camera");
			Method method = claz.getMethod("getNumberOfCameras", new Class[] {});
			YCLog.debug(this, "Got method");

			Integer num = (Integer) method.invoke(null, new Object[] {});
			YCLog.debug(this, "has %d camera", num);
			// Reports a front camera when one of the cameras faces the front.
			for (int camIdx = 0; camIdx < num; camIdx++) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			YCLog.debug(this, "Failed");
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 判断是否开始了自动补光
	 * 
	 * @return true 开启自动补光 false 没有开启自动补光
	 */
	public boolean
			isTorchModeOn() {
		return mTorchMode;
	}

	/**
	 * 是否使用前置摄像头
	 * 
	 * @param v
	 *            true 启用 false 不启用
	 */
	public void
			useFrontFacingCamera(boolean v) {
		mUseFrontFacingCamera = v;
	}

	/**
	 * Get camera preview data
	 */
	public void
			setPreviewCallback() {
		YCLog.debug(this, "Set CamerPrev func");
		// Needs a camera already opened by startCamera; from then on every preview frame reaches
		// MyPrevCallback.
		mCamera.setPreviewCallback(mPrevCallback);
	}
}
