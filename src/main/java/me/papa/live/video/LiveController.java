/*
 * Hands two views to the YCMedia SDK and subscribes to remote video streams as the channel reports
 * them. It keeps a list of the streams it subscribed to so that destroy can send a stop for each.
 * On Arrive a stream is added and subscribed; on Stop every entry with the same group and stream
 * id is removed; other states are ignored. destroy also removes both views and nulls them, so a
 * second call sends no view removal.
 */
package me.papa.live.video;

import com.zalsaza.live.YCMedia;
import com.zalsaza.live.YCMediaRequest;
import com.zalsaza.live.YCMessage;
import com.zalsaza.live.video.YCVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Video side of the live room: hands the room's two video views to the media SDK, subscribes to
 * each video stream that arrives in the channel and unsubscribes when it stops. destroy undoes
 * both when the room is left.
 */
public class LiveController {
    private YCVideoView remoteView;
    private YCVideoView localView;
    /**
     * Each Arrive appends, so a stream reported twice appears twice and gets two stops in destroy.
     */
    private final List<YCMessage.VideoStreamInfo> subscribedStreams = new ArrayList<YCMessage.VideoStreamInfo>();

    public void initVideoView(YCVideoView remoteView, YCVideoView localView) {
        this.remoteView = remoteView;
        this.localView = localView;
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCAddVideoView(remoteView));
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCAddVideoView(localView));
    }

    public void onVideoStreamInfoNotify(YCMessage.VideoStreamInfo info) {
        if (info.state == YCMessage.VideoStreamInfo.Arrive) {
            subscribedStreams.add(info);
            YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStartSubscribeVideo(info.userGroupId, info.streamId));
        } else if (info.state == YCMessage.VideoStreamInfo.Stop) {
            // Walking backwards keeps indexes valid while removing, so adjacent duplicates are not
            // skipped.
            for (int i = subscribedStreams.size() - 1; i >= 0; i--) {
                YCMessage.VideoStreamInfo stream = subscribedStreams.get(i);
                if (stream.userGroupId == info.userGroupId && stream.streamId == info.streamId) {
                    subscribedStreams.remove(i);
                }
            }
            // The stop is sent even when no matching entry was found.
            YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopSubscribeVideo(info.userGroupId, info.streamId));
        }
    }

    public void destroy() {
        for (YCMessage.VideoStreamInfo stream : subscribedStreams) {
            YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopSubscribeVideo(stream.userGroupId, stream.streamId));
        }
        // Cleared after sending the stops, so a later destroy sends none.
        subscribedStreams.clear();
        // The null checks cover destroy before initVideoView or a repeated destroy.
        if (remoteView != null) {
            YCMedia.getInstance().requestMethod(new YCMediaRequest.YCRemoveVideoView(remoteView));
            remoteView = null;
        }
        if (localView != null) {
            YCMedia.getInstance().requestMethod(new YCMediaRequest.YCRemoveVideoView(localView));
            localView = null;
        }
    }
}
