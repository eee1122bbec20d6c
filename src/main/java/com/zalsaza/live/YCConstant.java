/*
 * Integer and string constants plus a scale-mode enum shared across the package; none of it has
 * behaviour.
 */
package com.zalsaza.live;

public final class YCConstant {
	public final static int LOGIN_MODEL_CHANNEL = 0;
	public final static int LOGIN_MODEL_LOWLATE = 1;

	/**
	 * Keys grouped by hundreds: 0 for the login model, 101 to 121 for video, 201 to 203 for audio.
	 * 121 follows 113 with a gap, so the ids are not contiguous and new ones must not collide.
	 */
	public static final class ConfigKey {
		public final static int LOGIN_MODEL = 0;
		public final static int VIDEO_RECORD_QUALITY = 101;//录屏质量
		public final static int VIDEO_ENCODE_WIDTH = 102;//视频录制
		public final static int VIDEO_ENCODE_HEIGHT = 103;
		public final static int VIDEO_ENCODE_FRAMERATE = 104;
		public final static int VIDEO_ENCODE_BITRATE = 105;
		public final static int VIDEO_MIN_BUFFER = 106;
		public final static int VIDEO_DEFAULT_CAMERA = 107;

		public final static int VIDEO_HIGHDEFINITION_OR_LOWLATENCY = 108;//高清或低延时模式
		public final static int VIDEO_RESOLUTION_WIDTH = 109;
		public final static int VIDEO_RESOLUTION_HEIGHT = 110;
		public final static int VIDEO_MIN_CODERATE = 111;
		public final static int VIDEO_MAX_CODERATE = 112;
		public final static int VIDEO_TOTAL_CODERATE = 113;

		public final static int VIDEO_ENCODE_PRESET = 121;
		public final static int AUDIO_RECORD_QUALITY = 201;
		public final static int AUDIO_MIN_BUFFER = 202;
		public final static int AUDIO_VOICE_PROCESSING = 203;
	}

	/**
	 * Quality levels 0 to 4, rising from low to high before the two special values.
	 */
	public final static int MEDIA_QUALITY_LOW     = 0;
	public final static int MEDIA_QUALITY_MEDIUM  = 1;
	public final static int MEDIA_QUALITY_HIGH    = 2;
	public final static int MEDIA_QUALITY_KNOWN   = 3;
	public final static int MEDIA_QUALITY_CUSTOM  = 4;

	/**
	 * Starts with a separator, so the path is absolute as written; the file name is kept separate.
	 */
	public static final String DEFAULT_LOG_PATH = "/ycmedia";
	public static final String DEFAULT_LOG_NAME = "ycmedia-app.txt";

	/**
	 * Ordinals follow declaration order, 0 to 2, so reordering changes any stored ordinal.
	 */
	public static enum ScaleMode{
		FillParent,
		AspectFit,
		ClipToBounds,
	}

}
