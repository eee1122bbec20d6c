package com.zalsaza.live;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Holder for the payload classes that accompany the MsgType codes. Each nested class only carries
 * values and does no checking, so out-of-range codes pass through unchanged.
 */
public class YCMessage {
	/*
	 * video report message
	 * @param appId vid appid
	 * @param state video link status (video_api_link_state)
	 * @param ip video service ip
	 * @param port video service port
	 */
	public static class VideoLinkInfo {
		/** 0 for connecting */
		public final static int Connect			= 0;
		/** 1 for connected */
		public final static int Connected 	= 1;
		/** 2 for disconnect */
		public final static int Disconnected 	= 2;
		
		public int appId 	= 0;
		public int state 	= 0;
		/**
		 * Address packed into one int; its byte order is not fixed here.
		 */
		public int ip 		= 0;
		/**
		 * Java short is signed, so ports above 32767 read as negative; use port & 0xFFFF to get
		 * the real value, e.g. -1 gives 65535.
		 */
		public short port 	= 0;
	}
	
	public static class VideoStreamInfo {
		/** 1 for arrive */
		public final static int Arrive 	= 1;
		/** 2 for start push */
		public final static int Start 	= 2;
		/** 3 for stop push */
		public final static int Stop 	= 3;

		/** sdk should not care this param */
		public long userGroupId = 0;
		/** sdk should not care this param */
		public long streamId 	= 0;
		/** sdk should not care this param */
		public int publishId 	= 0;
		/**
		 * One of Arrive, Start or Stop; the default 0 matches none of them, so an unfilled
		 * instance is recognisable.
		 */
		public int state 		= 0;
		/** 0 for audio and video, 1 for only audio */
		public int streamFlag 	= 0;
	}
	
	public static class VideoRenderInfo {
		/** 0 for start render */
		public final static int Start 	= 0;
		/** 1 for stop render */
		public final static int Stop 	= 1;

		/**
		 * Unlike VideoStreamInfo, the codes start at 0 here, so the default state 0 already means
		 * Start.
		 */
		public int state 		= 0;
		
		public VideoRenderInfo(int state) {
			this.state = state;
		}
	}
		
	public static class VideoDownlinkPlrInfo {
		public int uid 		= 0;
		public float plr 	= 0.0f;
		
		public VideoDownlinkPlrInfo(int uid, float plr) {
			this.uid = uid;
			this.plr = plr;
		}
	}
	
	public static class VideoCodeRateInfo {
		/**
		 * Keeps the caller's list reference as given, so later changes to that list show through
		 * here; null is accepted.
		 */
		public List<Integer> codeRateList;
		
		public VideoCodeRateInfo(List<Integer> codeRateList) {
			this.codeRateList = codeRateList;
		}
	}
	
	/**
	 * @param codeRate  SDK 推流码率
	 * @param result    0 未改变，1 已改变
	 */
	public static class VideoCodeRateChange {
		/**
		 * SDK 推流码率
		 */
		public int codeRate   = 0;
		/**
		 * 结果
		 */
		public int result     = 0;
		
		public static final int unchanged = 0;
		/**
		 * Values for result; any other number is passed through without a check.
		 */
		public static final int changed    = 1;
		
		public VideoCodeRateChange(int codeRate, int result) {
			this.codeRate = codeRate;
			this.result   = result;
		}
	}
	
	/**
	 * @param recvNum  参数值，单位秒
	 * @param recvRange range, 单位为%  例如3%表示3
	 * @param rtt       rtt的范围，单位为ms， 例如20表示20ms
	 * @param result    0 降一档，1 升一档
	 */
	public static class VideoCodeRateLevelSuggest {
		/**
		 * 参数值，单位秒
		 */
		public int recvNum 	  = 0;
		/**
		 * range, 单位为%  例如3%表示3
		 */
		public int recvRange  = 0;
		/**
		 * rtt的范围，单位为ms， 例如20表示20ms
		 */
		public int rtt 		  = 0;
		/**
		 * 结果
		 */
		public int result     = -1;
		
		public static final int decrease = 0;
		/**
		 * The result field starts at -1, which is neither decrease nor increase, so a suggestion
		 * with no result set stays distinguishable.
		 */
		public static final int increase = 1;
		
		public VideoCodeRateLevelSuggest(int recvNum, int recvRange, int rtt, int result) {
			this.recvNum   = recvNum;
			this.recvRange = recvRange;
			this.rtt       = rtt;
			this.result    = result;
		}
	}
	
	public static class VideoPublishStatus {
		/**
		 * 发送失败
		 */
		public final static int kVideoPublishFailed = 0;
		/**
		 * 发送成功
		 */
		public final static int kVideoPublishSucceed = 1;

		/**
		 * The default 0 equals kVideoPublishFailed, so an unset status reads as a failure.
		 */
		public int status 				= 0;
		
		public VideoPublishStatus(int status) {
			this.status = status;
		}
	}

	public static class VideoUplinkLossRateInfo {
		public int lossRate = 0;
		public int rtt 		= 0;
		
		public VideoUplinkLossRateInfo(int lossRate, int rtt) {
			this.lossRate = lossRate;
			this.rtt 	  = rtt;
		}
	}

	public static class VideoMetaInfo {
		public long streamId 		= 0;
		public int bitRate			= 0;
		public int frameRate 		= 0;
	}
	
	public static class VideoliveBroadcastInfo {
		public boolean hasVideo = false;
		
		public VideoliveBroadcastInfo(boolean hasVideo) {
			this.hasVideo = hasVideo;
		}		
	}
	
	public static class NoVideoInfo {
		/** 正常播放 */
	    public static final int HAS_VIDEO_PLAY = 0;
		/** 未订阅 */
	    public static final int NO_VIDEO_SUBSCRIBE = 1;
		/** 收不到视频包 */
	    public static final int NO_VIDEO_PACKET = 2;
		/** 没有收到视频帧，流断流了 */
	    public static final int NO_VIDEO_FRAME = 3;
		/** 帧没有被扔进decoder */
	    public static final int NO_VIDEO_PUSH_TO_DECODE = 4;
		/** 没有收到解码回调 */
	    public static final int NO_VIDEO_ON_PLAY = 5;
		/** 解码回调错误 */
	    public static final int VIDEO_DECODE_ERROR = 6;

	    public static final int NOT_SUBSCRIBE_BY_PLUGIN = 7;
		/** 非I帧 */
	    public static final int NO_VIDEO_I_FRAME = 8;
		/** NO_VIDEO_VIEW */
	    public static final int NO_VIDEO_VIEW = 9;
		/** NO_FETCH_VIDEO_PROXY */
	    public static final int NO_FETCH_VIDEO_PROXY = 10;
		/** NO_VIDEO_LIVE */
	    public static final int NO_VIDEO_LIVE = 11;
	    /** TCP_LOGIN_FAILED */
	    public static final int TCP_LOGIN_FAILED = 12;
	    /** NO_RECV_STREAM_ID */
	    public static final int NO_RECV_STREAM_ID = 13;
	    
	    public long streamId = 0;
	    /**
	     * Holds one of the codes above; the default 0 is HAS_VIDEO_PLAY, meaning no problem.
	     */
	    public int reason 	 = 0;		
	}
	
	public static class VideoFrameLossInfo {
		public long streamId 	= 0;
		public int frameRate 	= 0;
		public int duration 	= 0;
		public int discardCnt 	= 0;
		public int netLossCnt 	= 0;
		public int playCnt 		= 0;
	}
	
	public static class VideoDecodeSlowInfo {
		public long streamId 	= 0;
		public int decodeRate 	= 0;
		public int frameRate 	= 0;
		public int bitRate 		= 0;
		public int height 		= 0;
		public int width 		= 0;
	}
	
	public static class VideoFrameStatus {
		/**
		 * 解码
		 */
		public final static int kVideoDecoded = 1;
		/**
		 * Surface 渲染
		 */
		public final static int kVideoRendered = 2;
	}
	

	/*
	 * audio report message
	 */
	public static class AudioLinkInfo {
		/** 0 for connecting */
		public final static int Connect			= 0;
		/** 1 for connected */
		public final static int Connected 	= 1;
		/** 2 for disconnect */
		public final static int Disconnected 	= 2;

		public int state 	= 0;
		public int ip 		= 0;
		public short port 	= 0;
	}
	
	public static class AudioConfigKey {
		/**
		 * 101 is also VCK_MIN_BUFFER and MsgType.onVideoLinkInfoNotity; the key sets are separate
		 * number spaces, so the class a value comes from decides its meaning.
		 */
		public final static int ACK_MIN_BUFFER = 101;
	}
	
	public static class AudioSpeakerInfo {
		/** 1 for start speak */
		public final static int Start 	= 1;
		/** 2 for stop speak */
		public final static int Stop 	= 2;

		public int uid 		= 0;
		public int state 	= 0;
		
		public AudioSpeakerInfo(int uid, int state) {
			this.uid 	= uid;
			this.state 	= state;
		}
	}
		
	public static class AudioVolumeInfo {
		public int uid 		= 0;
		public int volume 	= 0;
		
		public AudioVolumeInfo(int uid, int volume) {
			this.uid 	  = uid;
			this.volume   = volume;
		}
	}
	
	public static class ChannelAudioStateInfo {
		/** 无人讲话 */
		public final static int NoAudio 		= 1;
		/** 接收到音频包 */
		public final static int RecvAudio 	= 2;
		/** 没接收到音频包 */
		public final static int RecvNoAudio 	= 3;
		
		public int sid 		= 0;
		public int subSid 	= 0;
		public int state	= 0;
		
		public ChannelAudioStateInfo(int sid, int subSid, int state) {
			this.sid 	  = sid;
			this.subSid   = subSid;
			this.state    = state;
		}
	}

	/*
	 * video and audio report message
	 */
	public static class AudioLinkStatics {
		/**
		 * the rtt is to high for audio. all people are unable to talk each other
		 */
		public static final int kRttBad = 1 << 0;
		/**
		 * the uplink local pkt loss rate has exceeded 20pct recently ,uplink local data is unable to been send
		 */
		public static final int kUplinkLoss = 1 << 1;
		/**
		 * the downlink pkt loss rate has exceeded 20pct recently , the voice you listen is not stable and clear
		 */
		public static final int kDownLinkLoss = 1 << 2;

		/**
		 * link statics
		 * @rtt uplink rtt in milliseconds;
		 * @upSendNum	the sent pkts number of uplink.
		 * @upRecvNum  the received pkts feedback responses number for the sent pkts .
		 * @downSendNum the sent pkts number of downlink
		 * @downRecvNum the received pkts number of downlink.
		 */
		public int rtt;
		/**
		 * state is a bit set built from the flags above and several may be set at once; test each
		 * with &, e.g. state 5 = kRttBad | kDownLinkLoss.
		 */
		public int upSendNum;
		public int upRecvNum;
		public int downSendNum;
		public int downRecvNum;
		
		/**
		 * link statue
		 */
		public int state;

		public AudioLinkStatics(int rtt,int upSendNum,int upRecvNum,int downSendNum,int downRecvNum,int state)
		{
			this.rtt = rtt;
			this.upSendNum = upSendNum;
			this.upRecvNum = upRecvNum;
			this.downSendNum = downSendNum;
			this.downRecvNum = downRecvNum;
			this.state = state;
		}
	}


	public static class MicStateInfo {
		/** 1 for open mic */
		public final static int Open 	= 1;
		/** 2 for close mic */
		public final static int Close 	= 2;

		public int state 	= 0;
		
		public MicStateInfo(int state) {
			this.state = state;
		}
	}
	
	public static class MsgType {
		/**
		 * Codes are grouped by hundreds: 1xx video, 2xx audio, 3xx other. The names keep their
		 * spelling, so look them up exactly as written.
		 */
		public final static int onVideoLinkInfoNotity			= 101;
		public final static int onVideoStreamInfoNotify			= 102;
		public final static int onVideoRenderInfoNotify			= 103;
		public final static int onVideoDownlinkPlrNotify		= 104;
		public final static int onVideoliveBroadcastNotify 		= 105;
		public final static int onVideoCodeRateNotify			= 106;
		public final static int onVideoCodeRateChange			= 107;
		public final static int onVideoMetaInfoNotify 			= 108;
		public final static int onNoVideoNotify					= 109;
		public final static int onVideoDecodeSlowNotify			= 110;
		public final static int onVideoFrameLossNotify			= 111;
		public final static int onVideoCodeRateLevelSuggest		= 112;
		public final static int onVideoPublishStatus            = 113;
		public final static int onVideoUplinkLossRateNotify     = 114;

		public final static int onAudioLinkInfoNotity 			= 201;
		public final static int onAudioSpeakerInfoNotity 		= 202;
		public final static int onMicStateInfoNotify 			= 203;
		public final static int onAudioStreamVolume 			= 204;
		public final static int onChannelAudioStateNotify		= 205;
		public final static int onPlayAudioStateNotify 			= 206;
		public final static int onAudioLinkStatics				= 207;

		public final static int onMediaInnerCommandNotify		= 300;
		public final static int onChatTextNotify				= 301;
 	}

	public static class NetState {
		public final static int SYSNET_WIFI				= 0x00;
		public final static int SYSNET_MOBILE			= 0x01;
		public final static int SYSNET_DISCONNECT		= 0x02;
		public final static int SYSNET_2G				= 0x03;
		public final static int SYSNET_3G				= 0x04;
		public final static int SYSNET_4G				= 0x05;
		/**
		 * Sits apart from the sequential codes 0x00 to 0x05, so a range check on those codes does
		 * not cover it.
		 */
		public final static int SYSNET_UNKNOWN			= 0x7f;
	}
	
	public static class PlayAudioStateInfo {
		public int duration 		= 0;
		public int playFrameCount 	= 0;
		/** count for lack of audio frames */
		public int lossFrameCount 	= 0;
		/** count for too many audio frames */
		public int discardFrameCount 	= 0;
		/** only speaker's own audio no support */
		public int speakerUid = 0;
	}


	/*
	 * browser message
	 */
	public static class VideoConfigKey {
		public final static int VCK_MIN_BUFFER = 101;
	}

	/*
	 * other streaming used message
	 */
	public static class MediaInnerCommandInfo {
		/** 1 operation for stop video, the macs is very old, unable for streaming*/
		public final static int kCommandStopVideo 	= 1;
		/** 2 operation for stop audio */
		public final static int kCommandStopAudio 	= 2;
		public int command 	= 0;
		
		public MediaInnerCommandInfo(int command) {
			this.command = command;
		}
	}
	
	public static class CommonConfigKey {
		/**
		 * The 3xx keys are a separate group from the 101 keys in AudioConfigKey and
		 * VideoConfigKey.
		 */
		public final static int CCK_PREFER_BITRATE = 301;
		public final static int CCK_HARDWARE_DECODE = 302;
		public final static int CCK_ENABLE_FASTPLAY_HIGHT_QUALITY_MODE = 303;
	}

	public static class ApplicationsType {
		public final static int huya = 1;
		public final static int mobileYY = 2;
	}

	public static class ChatText {
		public int uid 			= 0;
		public int color 		= 0;
		public int height 		= 0;
		public String text;				// UTF-16LE
		
		public ChatText(int uid, int color, int height, byte[] text) {
			this.uid 	 = uid;
			this.color 	 = color;
			this.height  = height;
			// UTF-16LE is a charset every Java platform must support, so the catch is not expected
			// to run; if it did, text would stay null. A null array throws NullPointerException,
			// which is not caught here. A trailing odd byte decodes to a replacement character.
			try {
				this.text = new String(text, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * room message
	 */
	public static class SystemNotifyInfo {
		/**
		 * Filled by the native layer, which hands it to the session callback.
		 */
		public int code 		= 0;
		public String content;

		public int getCode() {
			return code;
		}

		public String getContent() {
			return content;
		}
	}

	public static class SwitchVideoView {
		/**
		 * Stream ids of the views to swap, as the session callback received them.
		 */
		public String[] streamIds;

		public SwitchVideoView(String[] streamIds) {
			this.streamIds = streamIds;
		}
	}

	public static class ServerRecordInfo {
		public String fileName;
		public String fileUrl;

		public ServerRecordInfo(String fileName, String fileUrl) {
			this.fileName = fileName;
			this.fileUrl  = fileUrl;
		}
	}

	public static class TranscodeInfo {
		public int retcode 	= 0;

		public TranscodeInfo(int retcode) {
			this.retcode = retcode;
		}
	}

	public static class StartSubcribeVideoInfo {
		public int msgID 			= 0;
		public int requestId 		= 0;
		public int resultCode 		= 0;
		public String errorMessage;
		public int videoWidth 		= 0;
		public int videoHeight 		= 0;

		public StartSubcribeVideoInfo(int msgID, int requestId, int resultCode, String errorMessage, int videoWidth, int videoHeight) {
			this.msgID 			= msgID;
			this.requestId 		= requestId;
			this.resultCode 	= resultCode;
			this.errorMessage 	= errorMessage;
			this.videoWidth 	= videoWidth;
			this.videoHeight 	= videoHeight;
		}
	}

	public static class ChatMemberCount {
		public int memberCount 	= 0;

		public ChatMemberCount(int memberCount) {
			this.memberCount = memberCount;
		}
	}
}
