/*
 * Defines the typed media events that are decoded from byte arrays, with one nested subclass of
 * MediaBaseEvent per event kind. Each subclass constructor stamps mEvtType with a code from
 * evtType. Each subclass's unmarshall first hands the array to the base class unmarshall, then
 * pops its own fields in a fixed order with popInt, popInt64, popShort or popBytes32. That pop
 * order is the wire layout, so reordering or skipping a read shifts every later value. Fields keep
 * their constructor defaults, mostly zero, until unmarshall fills them, and toString gives a
 * one-line text form.
 */
package com.zalsaza.live;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder class only: it has no instance members, and every event type is a public static nested
 * class, so an event is created as new MediaEvent.METNoVideo() without any MediaEvent object.
 */
public class MediaEvent {

    /**
     * Link-state values; the METAudioLinkStatus and METVideoLinkStatus constructors set logined to
     * MET_CONNECT before unmarshall replaces it with the decoded int. They are not final, so
     * reassigning one changes the default that every later constructor uses.
     */
    public static int MET_CONNECT = 0; // 正在连接
    public static int MET_CONNECTED = 1; // 已连接
    public static int MET_DISCONNECTED = 2; // 断开连接

    /**
     * Decodes a 64-bit stream id followed by an int reason; reason is stored as read and is not
     * checked against any set of codes here.
     */
    public static class METNoVideo extends MediaBaseEvent {
        public long streamId;
        public int reason;

        public METNoVideo() {
            mEvtType = evtType.MET_NO_VIDEO;
            streamId = 0;
            reason = 0;
        }

        @Override
        public String toString() {
            return "streamId: " + streamId + " reason: " + reason;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            // popInt results are assigned to int fields without a cast in METVideoFrameLoss and
            // METChatText, so the casts here and in the other classes leave the values unchanged.
            streamId = (long) popInt64();
            reason = (int) popInt();
        }
    }

    /**
     * Stream id, then bit rate, then frame rate; the ints are stored as received, with no unit
     * conversion.
     */
    public static class METMetaData extends MediaBaseEvent {
        public long streamId;
        public int bitRate;
        public int frameRate;

        public METMetaData() {
            mEvtType = evtType.MET_META_DATA;
            streamId = 0;
            bitRate = 0;
            frameRate = 0;
        }

        @Override
        public String toString() {
            return "streamId: " + streamId + " bitRate: " + bitRate + " frameRate: " + frameRate;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            streamId = (long) popInt64();
            bitRate = (int) popInt();
            frameRate = (int) popInt();
        }
    }

    /**
     * Decode-speed report for one stream: after the stream id come five ints in the order bit
     * rate, frame rate, decode rate, width, height, which is also the order toString prints them.
     */
    public static class METDecodeSlow extends MediaBaseEvent {
        public long streamId;
        public int bitRate;
        public int frameRate;
        public int decodeRate;
        public int width;
        public int height;

        public METDecodeSlow() {
            mEvtType = evtType.MET_DECODE_SLOW;
            streamId = 0;
            bitRate = 0;
            frameRate = 0;
            decodeRate = 0;
            width = 0;
            height = 0;
        }

        @Override
        public String toString() {
            return "streamId: " + streamId + " bitRate: " + bitRate + " frameRate: " + frameRate + " decodeRate: " + decodeRate + " width " + width + " height " + height;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            streamId = (long) popInt64();
            bitRate = (int) popInt();
            frameRate = (int) popInt();
            decodeRate = (int) popInt();
            width = (int) popInt();
            height = (int) popInt();
        }
    }

    /**
     * Frame counts for one stream: duration and frame rate, then played, network-lost and
     * discarded frame counts. toString leaves duration out, so log lines show only the other
     * values.
     */
    public static class METVideoFrameLoss extends MediaBaseEvent {
        public long streamId;
        public int duration;
        public int frameRate;
        public int playCnt;
        public int netLossCnt;
        public int discardCnt;

        public METVideoFrameLoss() {
            mEvtType = evtType.MET_VIDEO_FRAME_LOSS;
            streamId = 0;
            duration = 0;
            frameRate = 0;
            playCnt = 0;
            netLossCnt = 0;
            discardCnt = 0;
        }

        @Override
        public String toString() {
            return "streamId: " + streamId + " frameRate " + frameRate + " playCnt: " + playCnt + " lossCnt: " + netLossCnt + " discardCnt " + discardCnt;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            streamId = (long) popInt64();
            duration = popInt();
            frameRate = popInt();
            playCnt = (int) popInt();
            netLossCnt = (int) popInt();
            discardCnt = (int) popInt();
        }
    }

    /**
     * Audio link statistics with no stream id: round-trip time, sent and received counts for
     * uplink and downlink, and a state code. The constructor is package-private, so only code in
     * com.zalsaza.live can create it, like the other events here without a public constructor.
     */
    public static class METAudioLinkStatics extends MediaBaseEvent {
        METAudioLinkStatics() {
            mEvtType = evtType.MET_AUDIO_LINK_STATICS;
            rtt = 0;
            uplinkSent = 0;
            uplinkRecv = 0;
            downlinkSent = 0;
            downlinkRecv = 0;
            state = kAudioNormal;
        }

        /**
         * The non-zero state codes are distinct powers of two (1, 2, 4), so they combine with
         * bitwise OR without overlap; 1 | 4 gives 5, from which both kAudioRttBad and
         * kAudioDownlinkLoss can be tested with &. unmarshall stores state exactly as read.
         */
        static final int kAudioNormal = 0;
        static final int kAudioRttBad = 1;
        static final int kAudioUpLinkLoss = 2;
        static final int kAudioDownlinkLoss = 4;
        public int rtt;
        public int uplinkSent;
        public int uplinkRecv;
        public int downlinkSent;
        public int downlinkRecv;
        public int state;

        @Override
        public String toString() {
            return "rtt: " + rtt + " uplinkSent: " + uplinkSent + " uplinkRecv: " + uplinkRecv + " downlinkSent: " + downlinkSent + " downlinkRecv: " + downlinkRecv
                    + " state: " + state;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            rtt = (int) popInt();
            uplinkSent = (int) popInt();
            uplinkRecv = (int) popInt();
            downlinkSent = (int) popInt();
            downlinkRecv = (int) popInt();
            state = (int) popInt();
        }
    }

    /**
     * Per-speaker audio playback counters, typed MET_NOTIFY_AUDIO_QUALITY. The constructor sets no
     * fields, so all seven start at Java's default of 0 until unmarshall reads them in declaration
     * order.
     */
    public static class MEAudioPlayStateNotify extends MediaBaseEvent {
        //频道id
        public int m_uSid;
        //子频道号
        public int m_uSubSid;
        //发言人UID
        public int m_uSpeakerUid;
        //已播放帧数（本次回调期间）
        public int m_uPlayFrameCount;
        //丢包帧数（本次回调期间）
        public int m_uLossFrameCount;
        //丢弃帧数（本次回调期间）
        public int m_uDiscardFrameCount;
        //音频播放器的缓冲中的总时长（毫秒）
        public int m_uDuration;

        public MEAudioPlayStateNotify() {
            mEvtType = evtType.MET_NOTIFY_AUDIO_QUALITY;
        }

        @Override
        public String toString() {
            return "m_uSid: " + m_uSid
                    + " m_uSubSid " + m_uSubSid
                    + " m_uSpeakerUid: " + m_uSpeakerUid
                    + " m_uPlayFrameCount: " + m_uPlayFrameCount
                    + " m_uLossFrameCount " + m_uLossFrameCount
                    + " m_uDiscardFrameCount " + m_uDiscardFrameCount
                    + " m_uDuration " + m_uDuration;
        }

        @Override
        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            m_uSid = (int) popInt();
            m_uSubSid = (int) popInt();
            m_uSpeakerUid = (int) popInt();
            m_uPlayFrameCount = (int) popInt();
            m_uLossFrameCount = (int) popInt();
            m_uDiscardFrameCount = (int) popInt();
            m_uDuration = (int) popInt();
        }
    }


    /**
     * Audio link connection state plus server address, decoded as logined, ip, then port.
     */
    public static class METAudioLinkStatus extends MediaBaseEvent {
        METAudioLinkStatus() {
            mEvtType = evtType.MET_AUDIO_LINK_STATUS;
            logined = MET_CONNECT;
            ip = 0;
            port = 0;
        }

        public int logined;
        /**
         * ip is one int, so toString prints it as a signed decimal number, not in dotted form.
         */
        public int ip;
        /**
         * port is held as a signed short, so any value above 32767 shows as negative; 40000 is
         * stored as -25536, and port & 0xFFFF gives back 40000.
         */
        public short port;

        public String toString() {
            return "logined: " + logined + " ip: " + ip + " port: " + port;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            logined = (int) popInt();
            ip = (int) popInt();
            port = (short) popShort();
        }
    }

    /**
     * Start and stop notices share the same layout, a single uid int; only the type code set in
     * the constructor tells the two classes apart.
     */
    public static class METAudioStreamStarted extends MediaBaseEvent {
        public int uid;

        METAudioStreamStarted() {
            mEvtType = evtType.MET_AUDIO_STREAM_STARTED;
            uid = 0;
        }

        public String toString() {
            return "uid: " + uid;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            uid = (int) popInt();
        }
    }

    /**
     * Same single-uid layout as METAudioStreamStarted, with MET_AUDIO_STREAM_STOPPED as its type.
     */
    public static class METAudioStreamStopped extends MediaBaseEvent {
        public int uid;

        METAudioStreamStopped() {
            mEvtType = evtType.MET_AUDIO_STREAM_STOPPED;
            uid = 0;
        }

        public String toString() {
            return "uid: " + uid;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            uid = (int) popInt();
        }
    }

    /**
     * uid then volume; no range is enforced on volume.
     */
    public static class METAudioVolume extends MediaBaseEvent {
        public int uid;
        public int volume;

        METAudioVolume() {
            mEvtType = evtType.MET_AUDIO_VOLUME;
            uid = 0;
            volume = 0;
        }

        public String toString() {
            return "uid: " + uid + " volume: " + volume;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            uid = (int) popInt();
            volume = (int) popInt();
        }
    }

    /**
     * Same layout as METAudioLinkStatus with an appId int read first, so the order is appId,
     * logined, ip, then a short port with the same sign behaviour.
     */
    public static class METVideoLinkStatus extends MediaBaseEvent {
        METVideoLinkStatus() {
            mEvtType = evtType.MET_VIDEO_LINK_STATUS;
            appId = 0;
            logined = MET_CONNECT;
            ip = 0;
            port = 0;
        }

        public int appId;
        public int logined;
        public int ip;
        public short port;

        public String toString() {
            return "appId: " + appId + " logined: " + logined + " ip: " + ip + " port: " + port;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            logined = (int) popInt();
            ip = (int) popInt();
            port = (short) popShort();
        }
    }

    /**
     * Announces a video stream: two 64-bit ids, then publishId and streamFlag ints. streamFlag is
     * not set in the constructor and keeps Java's default 0 until unmarshall.
     */
    public static class METVideoStreamArrived extends MediaBaseEvent {
        METVideoStreamArrived() {
            mEvtType = evtType.MET_VIDEO_STREAM_ARRIVED;
            userGroupId = 0;
            streamId = 0;
            publishId = 0;
        }

        public long userGroupId;
        public long streamId;
        public int publishId;
        public int streamFlag;

        public String toString() {
            return "userGroupId: " + userGroupId + " streamId: " + streamId + " publishId: " + publishId + " streamFlag: " + streamFlag;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            userGroupId = (long) popInt64();
            streamId = (long) popInt64();
            publishId = (int) popInt();
            streamFlag = (int) popInt();
        }
    }

    /**
     * Carries only the two 64-bit ids, userGroupId then streamId, read in the same order as in
     * METVideoStreamArrived.
     */
    public static class METVideoStreamClosed extends MediaBaseEvent {
        METVideoStreamClosed() {
            mEvtType = evtType.MET_VIDEO_STREAM_CLOSED;
            userGroupId = 0;
            streamId = 0;
        }

        public long userGroupId;
        public long streamId;

        public String toString() {
            return "userGroupId: " + userGroupId + " streamId: " + streamId;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            userGroupId = (long) popInt64();
            streamId = (long) popInt64();
        }
    }

    /**
     * Downlink loss report as appId, uid and plr ints; plr is kept as the integer read, with no
     * scaling to a fraction here.
     */
    public static class METVideoDLLossRate extends MediaBaseEvent {
        METVideoDLLossRate() {
            mEvtType = evtType.MET_VIDEO_DL_LOSS_RATE;
            appId = 0;
            uid = 0;
            plr = 0;
        }

        public int appId;
        public int uid;
        public int plr;

        public String toString() {
            return "appId: " + appId + " uid: " + uid + " plr: " + plr;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            uid = (int) popInt();
            plr = (int) popInt();
        }
    }

    /**
     * hasVideo is an int rather than a boolean, so it holds whatever value was decoded, not just 0
     * or 1.
     */
    public static class METVideoLiveNotify extends MediaBaseEvent {
        METVideoLiveNotify() {
            mEvtType = evtType.MET_VIDEO_LIVE_NOTIFY;
            appId = 0;
            subSid = 0;
            hasVideo = 0;
        }

        public int appId;
        public int subSid;
        public int hasVideo;

        public String toString() {
            return "appId: " + appId + " subSid: " + subSid + " hasVideo: " + hasVideo;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            subSid = (int) popInt();
            hasVideo = (int) popInt();
        }
    }

    /**
     * The only event here whose body has variable length: after appId comes a count, then that
     * many code-rate ints.
     */
    public static class METVideoCodeRateLevels extends MediaBaseEvent {
        METVideoCodeRateLevels() {
            mEvtType = evtType.MET_VIDEO_CODERATE_LEVELS;
            appId = 0;
        }

        public int appId;
        /**
         * Package-private and null until unmarshall creates the list.
         */
        List<Integer> codeRates;

        public String toString() {
            return "appId: " + appId + " codeRateSize " + codeRates.size();
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            // A fresh list is built on each call, so decoding into the same object again replaces
            // the rates instead of appending to them.
            codeRates = new ArrayList<Integer>();
            // The count is read before the values and bounds the loop; with values 3, 500, 800,
            // 1200 the list becomes [500, 800, 1200], and a count of 0 or any negative number
            // yields an empty list.
            int size = (int) popInt();
            for (int i = 0; i < size; i++) {
                codeRates.add((int) popInt());
            }
        }
    }

    /**
     * Result of a code-rate switch: appId, the code rate and a result int, in that order.
     */
    public static class METVideoCodeRateChanged extends MediaBaseEvent {
        METVideoCodeRateChanged() {
            mEvtType = evtType.MET_VIDEO_CODERATE_CHANGED;
            appId = 0;
            codeRate = 0;
            result = 0;
        }

        public int appId;
        public int codeRate;
        public int result;

        public String toString() {
            return "appId: " + appId + " codeRate: " + codeRate + " result: " + result;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            codeRate = (int) popInt();
            result = (int) popInt();
        }
    }

    /**
     * Single state int for video rendering, stored as read.
     */
    public static class METVideoRenderStatus extends MediaBaseEvent {
        METVideoRenderStatus() {
            mEvtType = evtType.MET_VIDEO_RENDER_STATUS;
            state = 0;
        }

        public int state;

        public String toString() {
            return "state: " + state;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            state = (int) popInt();
        }
    }

    /**
     * sid, subSid and state ints, in that order.
     */
    public static class METAudioState extends MediaBaseEvent {
        METAudioState() {
            mEvtType = evtType.MET_AUDIO_STATE;
            sid = 0;
            subSid = 0;
            state = 0;
        }

        public int sid;
        public int subSid;
        public int state;

        public String toString() {
            return "sid: " + sid + " subSid: " + subSid + " state: " + state;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            sid = (int) popInt();
            subSid = (int) popInt();
            state = (int) popInt();
        }
    }

    /**
     * Group id then stream id, both 64-bit; unlike METVideoStreamArrived it carries no publishId
     * or flag.
     */
    public static class METVideoStreamStarted extends MediaBaseEvent {
        METVideoStreamStarted() {
            mEvtType = evtType.MET_VIDEO_STREAM_STARTED;
            groupId = 0;
            streamId = 0;
        }

        public long groupId;
        public long streamId;

        public String toString() {
            return "groupId: " + groupId + " streamId: " + streamId;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            groupId = (long) popInt64();
            streamId = (long) popInt64();
        }
    }

    /**
     * Five ints read in the order appId, recvNum, recvRange, rtt, result.
     */
    public static class METCodeRateLevelSuggest extends MediaBaseEvent {
        METCodeRateLevelSuggest() {
            mEvtType = evtType.MET_VIDEO_CODE_RATE_LEVEL_SUGGEST;
            appId = 0;
            recvNum = 0;
            recvRange = 0;
            rtt = 0;
            // result starts at -1 rather than 0, so before unmarshall it reads -1, unlike the zero
            // defaults used elsewhere.
            result = -1;
        }

        public int appId;
        public int recvNum;
        public int recvRange;
        public int rtt;
        public int result;

        public String toString() {
            return "appId: " + appId
                    + " recvNum: " + recvNum
                    + " recvRange: " + recvRange
                    + " rtt: " + rtt
                    + " result: " + result;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            appId = (int) popInt();
            recvNum = (int) popInt();
            recvRange = (int) popInt();
            rtt = (int) popInt();
            result = (int) popInt();
        }
    }

    /**
     * Carries one command int; unmarshall stores it without checking it against
     * MediaInnerCommandType.
     */
    public static class METMediaInnerCmd extends MediaBaseEvent {
        public METMediaInnerCmd() {
            mEvtType = evtType.MET_NOTIFY_INNER_COMMAND;
            command = 0;
        }

        public int command;

        public String toString() {
            return "command: " + command;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            command = (int) popInt();
        }
    }

    /**
     * Single status int for video publishing, stored as read.
     */
    public static class METVideoPublishStatus extends MediaBaseEvent {
        public METVideoPublishStatus() {
            mEvtType = evtType.MET_VIDEO_PUBLISH_STATUS;
            status = 0;
        }

        public int status;

        public String toString() {
            return "status: " + status;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            status = (int) popInt();
        }
    }

    /**
     * lossRate then rtt, both assigned from popInt without casts.
     */
    public static class METVideoUplinkLossRate extends MediaBaseEvent {
        public METVideoUplinkLossRate() {
            mEvtType = evtType.MET_VIDEO_UPLINK_LOSS_RATE;
            lossRate = 0;
            rtt = 0;
        }

        public int lossRate;
        public int rtt;

        public String toString() {
            return "lossRate: " + lossRate + ", rtt: " + rtt;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            lossRate = popInt();
            rtt = popInt();
        }
    }

    /**
     * Numeric type codes; each event constructor above writes one into mEvtType, and that code is
     * what identifies an instance's kind. Codes 100 to 119 and 128 to 129 go to stream and link
     * events, 200 to 202 to chat text and audio statistics, and 300 to the inner command. A new
     * event needs a code not already listed here.
     */
    public static class evtType {
        public static final int MET_META_DATA = 100;                  // type: METMetaData
        public static final int MET_NO_VIDEO = 101;
        public static final int MET_DECODE_SLOW = 102;
        public static final int MET_VIDEO_FRAME_LOSS = 103;
        public static final int MET_AUDIO_LINK_STATUS = 104;
        public static final int MET_AUDIO_STREAM_STARTED = 105;
        public static final int MET_AUDIO_STREAM_STOPPED = 106;
        public static final int MET_AUDIO_VOLUME = 107;
        public static final int MET_VIDEO_LINK_STATUS = 108;
        public static final int MET_VIDEO_STREAM_ARRIVED = 109;
        public static final int MET_VIDEO_STREAM_CLOSED = 110;
        public static final int MET_VIDEO_DL_LOSS_RATE = 111;
        public static final int MET_VIDEO_LIVE_NOTIFY = 112;
        public static final int MET_MEDIA_TO_SIGNAL = 113;
        public static final int MET_VIDEO_CODERATE_LEVELS = 114;
        public static final int MET_VIDEO_CODERATE_CHANGED = 115;
        public static final int MET_AUDIO_STATE = 116;
        public static final int MET_VIDEO_RENDER_STATUS = 117;
        public static final int MET_VIDEO_STREAM_STARTED = 118;
        public static final int MET_VIDEO_CODE_RATE_LEVEL_SUGGEST = 119;

        public static final int MET_VIDEO_PUBLISH_STATUS = 128;
        public static final int MET_VIDEO_UPLINK_LOSS_RATE = 129;

        public static final int MET_CHAT_TEXT = 200;

        public static final int MET_AUDIO_LINK_STATICS = 201;
        /**
         * Used by MEAudioPlayStateNotify, whose class name differs from this constant's name.
         */
        public static final int MET_NOTIFY_AUDIO_QUALITY = 202;

        public static final int MET_NOTIFY_INNER_COMMAND = 300;
    }

    /**
     * Plain int constants, not an enum, so they can be compared directly with an int such as
     * METMediaInnerCmd.command.
     */
    public static class MediaInnerCommandType {
        // 需要停止视频推流
        public static final int kMediaCmd_StopVideoPublish = 1;
        // 需要停止语音推流
        public static final int kMediaCmd_StopAudioPublish = 2;
    }

    /**
     * Chat message: sender uid, sid, color and height ints followed by the message bytes.
     */
    public static class METChatText extends MediaBaseEvent {

        public int uid;
        public int sid;
        public int color;
        public int height;
        /**
         * Raw bytes as popBytes32 returns them; no character set is applied here, and the field
         * stays null until unmarshall.
         */
        public byte[] text;

        METChatText() {
            mEvtType = evtType.MET_CHAT_TEXT;
            uid = 0;
            sid = 0;
            color = 0;
            height = 0;
        }

        public String toString() {
            // text is left out, so log lines show only the four ints.
            return "uid: " + uid + " sid: " + sid + " color: " + color + " height: " + height;
        }

        public void unmarshall(byte[] data) {
            super.unmarshall(data);
            uid = popInt();
            sid = popInt();
            color = popInt();
            height = popInt();
            // The byte block is read last, after the four fixed ints, and is the only field of
            // this event whose size varies.
            text = popBytes32();
        }


    }

}
