/*
 * Turns each binary media event from the native layer into a typed event object and forwards a
 * matching payload. onMediaEvent picks the event class by evtType, and decode fills that object
 * from the bytes and logs it. The case then copies the fields it needs into a payload, and send
 * hands the payload with its MsgType to the YCMedia singleton. Every case keeps this order: decode
 * must run before any field is read, because unmarshall is what fills the fields. The class holds
 * no fields, so each event is handled independently.
 */
package com.zalsaza.live;

import com.zalsaza.live.utils.YCLog;

/**
 * Session callback that turns each media event of the native layer into the YCMessage payload of
 * its MsgType and sends it to the message handlers registered with YCMedia. Subclasses add the
 * room callbacks.
 */
public abstract class BaseChannelSessionCallback implements IChannelSessionCallback {

    /**
     * Dispatch uses the evtType argument, not the type header inside the bytes. If the bytes are
     * shorter than the event's fields, ByteBuffer throws BufferUnderflowException out of this
     * method before send, so no message goes out for that event.
     */
    @Override
    public void onMediaEvent(int evtType, byte[] evtData) {
        switch (evtType) {
            // The event's logined value is passed on as the payload's state, along with appId, ip
            // and port.
            case MediaEvent.evtType.MET_VIDEO_LINK_STATUS: {
                MediaEvent.METVideoLinkStatus event = new MediaEvent.METVideoLinkStatus();
                decode(event, evtData);
                YCMessage.VideoLinkInfo info = new YCMessage.VideoLinkInfo();
                info.appId = event.appId;
                info.state = event.logined;
                info.ip = event.ip;
                info.port = event.port;
                send(YCMessage.MsgType.onVideoLinkInfoNotity, info);
                break;
            }
            // Arrived, started and closed streams all go out as onVideoStreamInfoNotify, and a
            // receiver tells them apart only by state (Arrive, Start or Stop).
            case MediaEvent.evtType.MET_VIDEO_STREAM_ARRIVED: {
                MediaEvent.METVideoStreamArrived event = new MediaEvent.METVideoStreamArrived();
                decode(event, evtData);
                YCMessage.VideoStreamInfo info = new YCMessage.VideoStreamInfo();
                info.userGroupId = event.userGroupId;
                info.streamId = event.streamId;
                info.publishId = event.publishId;
                info.streamFlag = event.streamFlag;
                info.state = YCMessage.VideoStreamInfo.Arrive;
                send(YCMessage.MsgType.onVideoStreamInfoNotify, info);
                break;
            }
            // Only the group and stream ids are copied here, and the group id comes from the
            // event's groupId field. publishId and streamFlag keep the initial values of the new
            // VideoStreamInfo.
            case MediaEvent.evtType.MET_VIDEO_STREAM_STARTED: {
                MediaEvent.METVideoStreamStarted event = new MediaEvent.METVideoStreamStarted();
                decode(event, evtData);
                YCMessage.VideoStreamInfo info = new YCMessage.VideoStreamInfo();
                info.userGroupId = event.groupId;
                info.streamId = event.streamId;
                info.state = YCMessage.VideoStreamInfo.Start;
                send(YCMessage.MsgType.onVideoStreamInfoNotify, info);
                break;
            }
            // Same shape as the started case, but it reads userGroupId and sets state to Stop.
            case MediaEvent.evtType.MET_VIDEO_STREAM_CLOSED: {
                MediaEvent.METVideoStreamClosed event = new MediaEvent.METVideoStreamClosed();
                decode(event, evtData);
                YCMessage.VideoStreamInfo info = new YCMessage.VideoStreamInfo();
                info.userGroupId = event.userGroupId;
                info.streamId = event.streamId;
                info.state = YCMessage.VideoStreamInfo.Stop;
                send(YCMessage.MsgType.onVideoStreamInfoNotify, info);
                break;
            }
            case MediaEvent.evtType.MET_VIDEO_RENDER_STATUS: {
                MediaEvent.METVideoRenderStatus event = new MediaEvent.METVideoRenderStatus();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoRenderInfoNotify, new YCMessage.VideoRenderInfo(event.state));
                break;
            }
            case MediaEvent.evtType.MET_VIDEO_DL_LOSS_RATE: {
                MediaEvent.METVideoDLLossRate event = new MediaEvent.METVideoDLLossRate();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoDownlinkPlrNotify, new YCMessage.VideoDownlinkPlrInfo(event.uid, event.plr));
                break;
            }
            // hasVideo is a numeric flag: 0 becomes false, and any other value, such as 1 or 2,
            // becomes true.
            case MediaEvent.evtType.MET_VIDEO_LIVE_NOTIFY: {
                MediaEvent.METVideoLiveNotify event = new MediaEvent.METVideoLiveNotify();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoliveBroadcastNotify, new YCMessage.VideoliveBroadcastInfo(event.hasVideo != 0));
                break;
            }
            case MediaEvent.evtType.MET_VIDEO_CODERATE_LEVELS: {
                MediaEvent.METVideoCodeRateLevels event = new MediaEvent.METVideoCodeRateLevels();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoCodeRateNotify, new YCMessage.VideoCodeRateInfo(event.codeRates));
                break;
            }
            // The rate and the event's result go into the payload constructor positionally, in
            // that order.
            case MediaEvent.evtType.MET_VIDEO_CODERATE_CHANGED: {
                MediaEvent.METVideoCodeRateChanged event = new MediaEvent.METVideoCodeRateChanged();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoCodeRateChange, new YCMessage.VideoCodeRateChange(event.codeRate, event.result));
                break;
            }
            // The metadata, no-video, decode-slow and frame-loss payloads each carry streamId, the
            // same kind of id the stream info messages carry.
            case MediaEvent.evtType.MET_META_DATA: {
                MediaEvent.METMetaData event = new MediaEvent.METMetaData();
                decode(event, evtData);
                YCMessage.VideoMetaInfo info = new YCMessage.VideoMetaInfo();
                info.streamId = event.streamId;
                info.bitRate = event.bitRate;
                info.frameRate = event.frameRate;
                send(YCMessage.MsgType.onVideoMetaInfoNotify, info);
                break;
            }
            case MediaEvent.evtType.MET_NO_VIDEO: {
                MediaEvent.METNoVideo event = new MediaEvent.METNoVideo();
                decode(event, evtData);
                YCMessage.NoVideoInfo info = new YCMessage.NoVideoInfo();
                info.streamId = event.streamId;
                info.reason = event.reason;
                send(YCMessage.MsgType.onNoVideoNotify, info);
                break;
            }
            // All six decoded values are copied one to one; nothing is computed here.
            case MediaEvent.evtType.MET_DECODE_SLOW: {
                MediaEvent.METDecodeSlow event = new MediaEvent.METDecodeSlow();
                decode(event, evtData);
                YCMessage.VideoDecodeSlowInfo info = new YCMessage.VideoDecodeSlowInfo();
                info.streamId = event.streamId;
                info.bitRate = event.bitRate;
                info.frameRate = event.frameRate;
                info.decodeRate = event.decodeRate;
                info.width = event.width;
                info.height = event.height;
                send(YCMessage.MsgType.onVideoDecodeSlowNotify, info);
                break;
            }
            // The frame counts are passed on raw, and no loss ratio is derived from them here.
            case MediaEvent.evtType.MET_VIDEO_FRAME_LOSS: {
                MediaEvent.METVideoFrameLoss event = new MediaEvent.METVideoFrameLoss();
                decode(event, evtData);
                YCMessage.VideoFrameLossInfo info = new YCMessage.VideoFrameLossInfo();
                info.streamId = event.streamId;
                info.duration = event.duration;
                info.frameRate = event.frameRate;
                info.playCnt = event.playCnt;
                info.netLossCnt = event.netLossCnt;
                info.discardCnt = event.discardCnt;
                send(YCMessage.MsgType.onVideoFrameLossNotify, info);
                break;
            }
            // The four values go into the constructor by position, so a change to the payload
            // constructor's parameter order must be matched here.
            case MediaEvent.evtType.MET_VIDEO_CODE_RATE_LEVEL_SUGGEST: {
                MediaEvent.METCodeRateLevelSuggest event = new MediaEvent.METCodeRateLevelSuggest();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoCodeRateLevelSuggest,
                        new YCMessage.VideoCodeRateLevelSuggest(event.recvNum, event.recvRange, event.rtt, event.result));
                break;
            }
            case MediaEvent.evtType.MET_VIDEO_PUBLISH_STATUS: {
                MediaEvent.METVideoPublishStatus event = new MediaEvent.METVideoPublishStatus();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoPublishStatus, new YCMessage.VideoPublishStatus(event.status));
                break;
            }
            case MediaEvent.evtType.MET_VIDEO_UPLINK_LOSS_RATE: {
                MediaEvent.METVideoUplinkLossRate event = new MediaEvent.METVideoUplinkLossRate();
                decode(event, evtData);
                send(YCMessage.MsgType.onVideoUplinkLossRateNotify, new YCMessage.VideoUplinkLossRateInfo(event.lossRate, event.rtt));
                break;
            }
            // Unlike the video link case, no app id is copied; logined becomes state in the same
            // way.
            case MediaEvent.evtType.MET_AUDIO_LINK_STATUS: {
                MediaEvent.METAudioLinkStatus event = new MediaEvent.METAudioLinkStatus();
                decode(event, evtData);
                YCMessage.AudioLinkInfo info = new YCMessage.AudioLinkInfo();
                info.state = event.logined;
                info.ip = event.ip;
                info.port = event.port;
                send(YCMessage.MsgType.onAudioLinkInfoNotity, info);
                break;
            }
            // Started and stopped audio streams share onAudioSpeakerInfoNotity, keyed by the
            // speaker's uid. The Start or Stop constant is the only difference between the two.
            case MediaEvent.evtType.MET_AUDIO_STREAM_STARTED: {
                MediaEvent.METAudioStreamStarted event = new MediaEvent.METAudioStreamStarted();
                decode(event, evtData);
                send(YCMessage.MsgType.onAudioSpeakerInfoNotity, new YCMessage.AudioSpeakerInfo(event.uid, YCMessage.AudioSpeakerInfo.Start));
                break;
            }
            case MediaEvent.evtType.MET_AUDIO_STREAM_STOPPED: {
                MediaEvent.METAudioStreamStopped event = new MediaEvent.METAudioStreamStopped();
                decode(event, evtData);
                send(YCMessage.MsgType.onAudioSpeakerInfoNotity, new YCMessage.AudioSpeakerInfo(event.uid, YCMessage.AudioSpeakerInfo.Stop));
                break;
            }
            // The volume is forwarded per uid exactly as decoded, with no scaling.
            case MediaEvent.evtType.MET_AUDIO_VOLUME: {
                MediaEvent.METAudioVolume event = new MediaEvent.METAudioVolume();
                decode(event, evtData);
                send(YCMessage.MsgType.onAudioStreamVolume, new YCMessage.AudioVolumeInfo(event.uid, event.volume));
                break;
            }
            // The payload carries sid and subSid alongside state, in the constructor's order.
            case MediaEvent.evtType.MET_AUDIO_STATE: {
                MediaEvent.METAudioState event = new MediaEvent.METAudioState();
                decode(event, evtData);
                send(YCMessage.MsgType.onChannelAudioStateNotify, new YCMessage.ChannelAudioStateInfo(event.sid, event.subSid, event.state));
                break;
            }
            // Each field of MEAudioPlayStateNotify is copied to a payload field; m_uSpeakerUid,
            // for example, becomes speakerUid.
            case MediaEvent.evtType.MET_NOTIFY_AUDIO_QUALITY: {
                MediaEvent.MEAudioPlayStateNotify event = new MediaEvent.MEAudioPlayStateNotify();
                decode(event, evtData);
                YCMessage.PlayAudioStateInfo info = new YCMessage.PlayAudioStateInfo();
                info.duration = event.m_uDuration;
                info.playFrameCount = event.m_uPlayFrameCount;
                info.lossFrameCount = event.m_uLossFrameCount;
                info.discardFrameCount = event.m_uDiscardFrameCount;
                info.speakerUid = event.m_uSpeakerUid;
                send(YCMessage.MsgType.onPlayAudioStateNotify, info);
                break;
            }
            // The six statistics go in by position: rtt, uplink sent and received, downlink sent
            // and received, then state.
            case MediaEvent.evtType.MET_AUDIO_LINK_STATICS: {
                MediaEvent.METAudioLinkStatics event = new MediaEvent.METAudioLinkStatics();
                decode(event, evtData);
                send(YCMessage.MsgType.onAudioLinkStatics, new YCMessage.AudioLinkStatics(event.rtt, event.uplinkSent, event.uplinkRecv,
                        event.downlinkSent, event.downlinkRecv, event.state));
                break;
            }
            // The command value is forwarded as decoded, with no interpretation here.
            case MediaEvent.evtType.MET_NOTIFY_INNER_COMMAND: {
                MediaEvent.METMediaInnerCmd event = new MediaEvent.METMediaInnerCmd();
                decode(event, evtData);
                send(YCMessage.MsgType.onMediaInnerCommandNotify, new YCMessage.MediaInnerCommandInfo(event.command));
                break;
            }
            case MediaEvent.evtType.MET_CHAT_TEXT: {
                MediaEvent.METChatText event = new MediaEvent.METChatText();
                decode(event, evtData);
                send(YCMessage.MsgType.onChatTextNotify, new YCMessage.ChatText(event.uid, event.color, event.height, event.text));
                break;
            }
            // Unknown types are never decoded, so their bytes go unread and no handler hears of
            // them. A new native event type needs its own case above before it can reach any
            // handler.
            default:
                YCLog.warn(this, "[callBack] unhandled media event %d", evtType);
                break;
        }
    }

    /**
     * unmarshall wraps the bytes as little-endian and reads the type header before the subclass
     * reads its fields. The logged type is the one read from the bytes, and YCLog writes the line
     * only while debug is on.
     */
    private void decode(MediaBaseEvent event, byte[] evtData) {
        event.unmarshall(evtData);
        YCLog.debug(this, "[callBack] media event %d: %s", event.mEvtType, event);
    }

    /**
     * Every payload goes through the YCMedia singleton, so this class never holds a reference to
     * the handlers.
     */
    private void send(int msgType, Object payload) {
        YCMedia.getInstance().sendMessage(msgType, payload);
    }
}
