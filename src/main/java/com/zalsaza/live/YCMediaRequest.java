/*
 * Defines one request class per operation, each implementing YCMethodRequest, so a caller can read
 * a numeric method id, a tag and the async flag without knowing the concrete type. Parameters go
 * into the constructor and come back through getters, and YCLogin also has a setter for each
 * field. Only YCStopCamera, YCAddVideoView and YCRemoveVideoView report isAsync false.
 */
package com.zalsaza.live;

import com.zalsaza.live.video.YCVideoView;

import java.util.Map;

public class YCMediaRequest {
  /**
   * Interface fields are implicitly public static final. The ids fall in bands: 1 to 5 session,
   * 101 to 105 audio, 201 to 213 video and camera, 301 chat. 212 and 213 are declared ahead of
   * 201, but their position has no effect on the values.
   */
  public interface YCMethodRequest {

		static final int UNKNOW = 0;
		static final int LOGIN = 1;
		static final int LOGOUT = 2;
		static final int UPDATE_TOKEN = 3;
		static final int SET_CONFIGS = 4;
		/**
		 * A value distinct from UPDATE_TOKEN; YCUpdateToken reports this one, 5.
		 */
		static final int UPDATETOKEN = 5;
		static final int OPEN_MIC = 101;
		static final int CLOSE_MIC = 102;
		static final int MUTE_AUDIO = 103;
		static final int LOUDSPEAKER_STATUS = 104;
		static final int SPEAKER_VOLUME = 105;
	  static final int CHANGE_VIDEO_CODE_RATE = 212;
	  static final int CHANGE_TORCH_MODE = 213;
		static final int START_CAMERA = 201;
		static final int STOP_CAMERA = 202;
		static final int SWITCH_CAMERA = 203;
		static final int START_PUBLISH_VIDEO = 204;
		static final int STOP_PUBLISH_VIDEO = 205;
		static final int START_SUBSCRIBE_VIDEO = 206;
		static final int STOP_SUBSCRIBE_VIDEO = 207;
		static final int ADD_VIDEO_VIEW = 208;
		static final int REMOVE_VIDEO_VIEW = 209;
		static final int START_SERVER_RECORD = 210;
		static final int STOP_SERVER_RECORD = 211;
		static final int SEND_CHAT_TEXT = 301;


		/**
		 * Each implementation returns one fixed constant from above.
		 */
		public int getMethodId();
		/**
		 * Free-text label per class; the strings differ in case and style between classes.
		 */
		public String getTag();
		public boolean isAsync();    //表明请求是异步的还是同步的
  }

  /**
   * Stores the token array reference itself, so later changes the caller makes to that array show
   * through getToken.
   */
  public static class YCLogin implements YCMethodRequest {
  	public YCLogin(int id, int sId, int uid, byte[] token) {
			this.mAppid = id;
			this.mSid = sId;
			this.mUid = uid;
			this.mToken = token;
		}
		private int mAppid = 0;
		private int mSid = 0;
		private int mUid = 0;
		private byte[] mToken = null;
		/**
		 * An instance field, so each request object carries the label that getTag returns.
		 */
		private final String TAG = "Login";
		@Override
		public int getMethodId() {
			return LOGIN;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
		public int getAppid() {
			return mAppid;
		}
		public void setAppid(int mAppid) {
			this.mAppid = mAppid;
		}
		public int getSid() {
			return mSid;
		}
		public void setSid(int mSid) {
			this.mSid = mSid;
		}
		public int getUid() {
			return mUid;
		}
		public void setUid(int mUid) {
			this.mUid = mUid;
		}
		public byte[] getToken() {
			return mToken;
		}
		public void setToken(byte[] token) {
			this.mToken = token;
		}
  }

  /**
   * Carries no parameters; the method id alone identifies the request.
   */
  public static class YCLogout implements YCMethodRequest {
		private final String TAG = "Logout";
		@Override
		public int getMethodId() {
			return LOGOUT;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * Reports UPDATETOKEN (5), not UPDATE_TOKEN (3). The empty-string default is always overwritten
   * by the constructor, so a null argument gives a null token.
   */
  public static class YCUpdateToken implements YCMethodRequest {
		public YCUpdateToken(String token) {
			this.mToken = token;
		}
		private final String TAG = "UpdateToken";
		private String mToken = "";
		@Override
		public int getMethodId() {
			return UPDATETOKEN;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}

		public String getToken() {
			return mToken;
		}

		public void setToken() {
		}


  }

  /**
   * Keeps the given map reference, so later edits by the caller change what getConfigs returns. A
   * null map is stored as it is.
   */
  public static class YCSetConfigs implements YCMethodRequest {
		public YCSetConfigs(int appId, Map<Integer, Integer> configMap) {
			mAppId = appId;
			mConfigs = configMap;
		}

		private int mAppId = 0;
		private final String TAG = "SetConfigs";
		private Map<Integer, Integer> mConfigs;
		@Override
		public int getMethodId() {
			return SET_CONFIGS;
		}
		public int getAppId() {
			return  mAppId;
		}

		public Map<Integer, Integer> getConfigs() {
			return mConfigs;
		}

		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * No parameters; paired with YCCloseMic, ids 101 and 102.
   */
  public static class YCOpenMic implements YCMethodRequest {
		private final String TAG = "OpenMic";
		@Override
		public int getMethodId() {
			return OPEN_MIC;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  public static class YCCloseMic implements YCMethodRequest {
		private final String TAG = "closemic";
		@Override
		public int getMethodId() {
			return CLOSE_MIC;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * The flag is set once in the constructor and read through getEnable.
   */
  public static class YCMuteAudio implements YCMethodRequest {
		public YCMuteAudio(boolean enable) {
			this.mEnable = enable;
		}

		private final String TAG = "MuteAudio";

		private boolean mEnable = false;
		@Override
		public int getMethodId() {
			return MUTE_AUDIO;
		}
		@Override
		public String getTag() {
			return TAG;
		}

		public boolean getEnable() {
			return mEnable;
		}

		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * Stored unchecked; no range or unit is enforced here.
   */
  public static class YCChangeVideoCodeRate implements YCMethodRequest {
    public YCChangeVideoCodeRate(int codeRate) {
      this.mCodeRate = codeRate;
    }

    private int mCodeRate;

    @Override
    public int getMethodId() {
      return CHANGE_VIDEO_CODE_RATE;
    }
    @Override
    public String getTag() {
      return "YCChangeVideoCodeRate";
    }
    @Override
    public boolean  isAsync() {
      return true;
    }

    public int getCodeRate() {
      return mCodeRate;
    }
  }

  /**
   * mOn is package-private and not final, so code in this package can change it after
   * construction.
   */
  public static class YCChangeTorchMode implements YCMethodRequest {

    boolean mOn;
    private final String TAG = "ChangeTorchMode";

    public YCChangeTorchMode(boolean on) {
      this.mOn = on;
    }

    @Override
    public int getMethodId() {
      return CHANGE_TORCH_MODE;
    }
    @Override
    public String getTag() {
      return TAG;
    }
    @Override
    public boolean  isAsync() {
      return true;
    }

    public boolean getTorchMode() {
      return mOn;
    }
  }

  /**
   * No parameters; reports isAsync true, unlike YCStopCamera.
   */
  public static class YCStartCamera implements YCMethodRequest {
		private final String TAG = "StartCamera";

		@Override
		public int getMethodId() {
			return START_CAMERA;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * Reports isAsync false, the only camera request to do so.
   */
  public static class YCStopCamera implements YCMethodRequest {
		private final String TAG = "StopCamera";
		@Override
		public int getMethodId() {
			return STOP_CAMERA;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return false;
		}
  }

  /**
   * The camera type is passed through as an int with no validation.
   */
  public static class YCSwitchCamera implements YCMethodRequest {
		public YCSwitchCamera(int cameraType) {
			this.mCameraType = cameraType;
		}
		private final String TAG = "SwitchCamera";
		private int  mCameraType = 0;
		@Override
		public int getMethodId() {
			return SWITCH_CAMERA;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		public int getCameraType() {
			return mCameraType;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * No parameters; paired with YCStopPublishVideo, ids 204 and 205.
   */
  public static class YCStartPublishVideo implements YCMethodRequest {
		private final String TAG = "StartPublishVideo";

		@Override
		public int getMethodId() {
			return START_PUBLISH_VIDEO;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  public static class YCStopPublishVideo implements YCMethodRequest {
		private final String TAG = "StopPublicVideo";
		@Override
		public int getMethodId() {
			return STOP_PUBLISH_VIDEO;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * Both ids are final longs set once in the constructor; the stop request below carries the same
   * pair.
   */
  public static class YCStartSubscribeVideo implements YCMethodRequest {
		public YCStartSubscribeVideo(long userGroupId, long streamId) {
			this.mUserGroupId = userGroupId;
			this.mStreamId = streamId;
		}

		private final long mUserGroupId;
		private final long mStreamId;

		private final String TAG = "StartSubscribeVideo";

		@Override
		public int getMethodId() {
			return START_SUBSCRIBE_VIDEO;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}

		public long getUserGroupId() {
			return mUserGroupId;
		}

		public long getStreamId() {
			return mStreamId;
		}
  }

  public static class YCStopSubscribeVideo implements YCMethodRequest {
		public YCStopSubscribeVideo(long userGroupId, long streamId) {
			this.mUserGroupId = userGroupId;
			this.mStreamId = streamId;
		}
		private final long mUserGroupId;
		private final long mStreamId;
		private final String TAG = "StopSubscribeVideo";
		@Override
		public int getMethodId() {
			return STOP_SUBSCRIBE_VIDEO;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}

		public long getUserGroupId() {
			return mUserGroupId;
		}

		public long getStreamId() {
			return mStreamId;
		}
  }

  /**
   * Holds a final view reference; isAsync is false here and in YCRemoveVideoView.
   */
  public static class YCAddVideoView implements YCMethodRequest {
		public YCAddVideoView(YCVideoView view) {
			this.mVideoView = view;
		}
		private final String TAG = "AddVideoView";
		private final YCVideoView mVideoView;
		@Override
		public int getMethodId() {
			return ADD_VIDEO_VIEW;
		}
		@Override
		public String getTag() {
			return TAG;
		}

		public YCVideoView getView() {
			return mVideoView;
		}
		@Override
		public boolean  isAsync() {
			return false;
		}
  }

  public static class YCRemoveVideoView implements YCMethodRequest {
		public YCRemoveVideoView(YCVideoView view) {
			this.mVideoView = view;
		}
		private final String TAG = "RemoveVideoView";
		private final YCVideoView mVideoView;
		@Override
		public int getMethodId() {
			return REMOVE_VIDEO_VIEW;
		}
		@Override
		public String getTag() {
			return TAG;
		}

		public YCVideoView getView() {
			return mVideoView;
		}

		@Override
		public boolean  isAsync() {
			return false;
		}
  }

  /**
   * The text is final, and colour and height are set once in the constructor with only getters;
   * none of the three is checked.
   */
  public static class YCSendChatText implements YCMethodRequest {
		public YCSendChatText(String text, int color, int height) {
			this.mText = text;
			this.mColor = color;
			this.mHeight = height;
		}
		private final String TAG = "SendChatText";
		private final String mText;
		private int mColor;
		private int mHeight;
		@Override
		public int getMethodId() {
			return SEND_CHAT_TEXT;
		}
		@Override
		public String getTag() {
			return TAG;
		}
		public int getColor() {
			return mColor;
		}
		public String getText() {
			return mText;
		}
		public int getHeight() {
			return mHeight;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * The program id is stored as given; the tag string differs from the class name.
   */
  public static class YCStartServerRecord implements YCMethodRequest {
		public YCStartServerRecord(String programId) {
			this.mProgramId = programId;
		}
		private final String mProgramId;
		@Override
		public int getMethodId() {
			return START_SERVER_RECORD;
		}
		@Override
		public String getTag() {
			return "YCStartServerAVRecord";
		}
		public String getProgramId(){
			return mProgramId;
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }

  /**
   * No parameters; paired with YCStartServerRecord through ids 210 and 211.
   */
  public static class YCStopServerRecord implements YCMethodRequest {
		@Override
		public int getMethodId() {
			return STOP_SERVER_RECORD;
		}
		@Override
		public String getTag() {
			return "YCStopServerAVRecord";
		}
		@Override
		public boolean  isAsync() {
			return true;
		}
  }
}
