/*
 * Runs a live audio/video channel screen on top of the YCMedia singleton. Join registers this
 * fragment as camera listener and message handler, sends media configs and logs in on a background
 * thread; leave tears everything down and logs out. Media notifications and the preview callbacks
 * all pass through messageHandler, which updates link flags, the chat list and the preview. Audio
 * and video controls act only after the matching link flag is set by a notification, and
 * publishing starts only when a preview is created after the camera is turned on. Pausing the
 * fragment always leaves the channel.
 */
package me.papa.live.video;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaza.live.YCMedia;
import com.zalsaza.live.YCMediaRequest;
import com.zalsaza.live.YCMessage;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.video.YCVideoPreview;
import com.zalsaza.live.video.YCVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.live.push.LivePushService;
import me.papa.service.AuthHelper;

public class LiveFragment extends BaseFragment implements YCCameraStatusListener {
    private static final String TAG = "LiveFragment";
    // ZalsaZa app id
    private static final int APP_ID = 0;

    /**
     * Receives video stream notifications and is given the two video views on join; destroyed in
     * releaseResources.
     */
    private LiveController liveController;
    private YCVideoView remoteView;
    private YCVideoView localView;
    private EditText userIdInput;
    private EditText channelInput;
    private Button joinButton;
    private Button leaveButton;
    /**
     * Set by onPreviewCreated and cleared by onPreviewStopped; startPublishing attaches it to
     * cameraPreviewLayout.
     */
    private YCVideoPreview preview = null;
    private TextView stateText;
    private FrameLayout cameraPreviewLayout;
    /**
     * audioLinked and videoLinked change only in the link notification cases of messageHandler and
     * gate the mic, audio-mute, video and camera-switch buttons.
     */
    private boolean audioLinked = false;
    private boolean videoLinked = false;
    private boolean micOn = false;
    /**
     * True from the first startPublishing after the camera turns on until the camera stops or
     * resources are released; it keeps a recreated preview from starting a second publish and
     * server record.
     */
    private boolean publishing = false;
    private boolean cameraOn = false;
    private boolean audioMuted = false;
    /**
     * speakerModeOn drives setAudioMode through audioModeButton and loudspeakerOn drives
     * setLoudspeakerStatus through the checkbox; neither is reset on leave.
     */
    private boolean speakerModeOn = true;
    private boolean loudspeakerOn = true;
    private ImageButton videoSwitchButton;
    private ImageButton micMuteButton;
    private ImageButton audioMuteButton;
    private ImageButton cameraSwitchButton;
    private ImageButton audioModeButton;
    /**
     * Holds the facing last requested, so the first camera switch asks for the back camera.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private ListView chatListView;
    private EditText chatEditText;
    private Button sendButton;
    private ChatAdapter chatAdapter;
    /**
     * Shared with chatAdapter: entries are appended here and the adapter is told to refresh.
     */
    private List<ChatEntity> chatList = new ArrayList<ChatEntity>();

    /**
     * A no-argument Handler runs handleMessage on the Looper of the thread that constructed the
     * fragment, so every view update below happens there, not on the thread that raised the
     * callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // Posted by onPreviewCreated after it has stored the preview.
            case Operation.MSG_CAMERA_PREVIEW_CREATED:
                startPublishing();
                break;
            case Operation.MSG_CAMERA_PREVIEW_STOP:
                handlePreviewStoped();
                break;
            // Link state 1 marks the video link as up; any other state marks it down, which
            // disables the video and camera-switch buttons.
            case 101:
                YCMessage.VideoLinkInfo videoLinkInfoNotify = (YCMessage.VideoLinkInfo) msg.obj;
                videoLinked = videoLinkInfoNotify.state == 1;
                break;
            // Stream info goes to liveController unchanged.
            case 102:
                YCMessage.VideoStreamInfo videoStreamInfoNotify = (YCMessage.VideoStreamInfo) msg.obj;
                liveController.onVideoStreamInfoNotify(videoStreamInfoNotify);
                break;
            case 201:
                YCMessage.AudioLinkInfo audioLinkInfoNotity = (YCMessage.AudioLinkInfo) msg.obj;
                Log.d(TAG, "onAudioLinkInfoNotity, state: " + audioLinkInfoNotity.state);
                audioLinked = audioLinkInfoNotity.state == 1;
                break;
            // Speaker notifications may unmute playback; see applyAudioSpeakerState.
            case 202:
                YCMessage.AudioSpeakerInfo audioSpeakInfoNotify = (YCMessage.AudioSpeakerInfo) msg.obj;
                Log.d(TAG, "onAudioSpeakerInfoNotity, state: " + audioSpeakInfoNotify.state);
                applyAudioSpeakerState(audioSpeakInfoNotify.state);
                break;
            // Mic state is only logged; micOn is not changed here.
            case 203:
                YCMessage.MicStateInfo micStateNotify = (YCMessage.MicStateInfo) msg.obj;
                Log.d(TAG, "onMicStateInfoNotify, state: " + micStateNotify.state);
                break;
            // Remote chat lines use the sender's uid in decimal as nickname; the color is stored
            // on the entry.
            case 301:
                YCMessage.ChatText chatTextNotify = (YCMessage.ChatText) msg.obj;
                Log.d(TAG, "onChatTextNotify msg:" + chatTextNotify.text);
                ChatEntity entity = new ChatEntity();
                entity.m_color = chatTextNotify.color;
                entity.m_nickName = Integer.toString(chatTextNotify.uid);
                entity.m_user_msg = chatTextNotify.text;
                chatList.add(entity);
                chatAdapter.notifyDataSetChanged();
                break;
            // Inner commands can stop the camera or mark the mic closed without any button press.
            case 300:
                YCMessage.MediaInnerCommandInfo innerCommandNotify = (YCMessage.MediaInnerCommandInfo) msg.obj;
                handleInnerCommand(innerCommandNotify.command);
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected int getLayoutResource() {
    	return R.layout.live_fragment;
    }

    /**
     * Handles only the join and leave buttons, which onCreateView points at this fragment.
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.live_join_button:
    		joinChannel();
    		break;
    	case R.id.live_leave_button:
    		leaveChannel();
    		break;
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controller and adapter are made once per fragment instance, so the chat list outlives a
        // recreated view.
        liveController = new LiveController();
        chatAdapter = new ChatAdapter(getActivity(), chatList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// Inflated without attaching; the fragment framework adds the returned root to container.
    	View root = inflater.inflate(getLayoutResource(), container, false);
    	stateText = (TextView) root.findViewById(R.id.live_state);
        stateText.setTextColor(Color.GREEN);
        stateText.setText("空闲");

        userIdInput = (EditText) root.findViewById(R.id.live_user_id);
        // 随机生成10w-100w间的id
        userIdInput.setText(Integer.toString(generateUserId()));
        // Puts the cursor after the prefilled text.
        userIdInput.setSelection(userIdInput.length());
        
        channelInput = (EditText) root.findViewById(R.id.live_channel);
        // Default channel; the login thread parses whatever this field holds when join runs.
        channelInput.setText("10086");
        channelInput.setSelection(channelInput.length());

        joinButton = (Button) root.findViewById(R.id.live_join_button);
        leaveButton = (Button) root.findViewById(R.id.live_leave_button);
        joinButton.setOnClickListener(this);
        leaveButton.setOnClickListener(this);
        // Only join is clickable until a channel is joined; joinChannel and leaveChannel swap the
        // two.
        joinButton.setClickable(true);
        leaveButton.setClickable(false);

        CheckBox checkBox_loudspeaker = (CheckBox) root
                .findViewById(R.id.live_checkBox_speaker);
        checkBox_loudspeaker.setChecked(loudspeakerOn);
        // Applies the initial loudspeaker value to the media layer so it matches the checkbox.
        YCMedia.getInstance().setLoudspeakerStatus(loudspeakerOn);
        checkBox_loudspeaker.setTextColor(Color.LTGRAY);
        checkBox_loudspeaker.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox_loudspeaker = (CheckBox) v;
                // The checkbox toggles itself on click; setting it back from loudspeakerOn keeps
                // box and field in step.
                loudspeakerOn = !loudspeakerOn;
                YCMedia.getInstance().setLoudspeakerStatus(loudspeakerOn);
                checkBox_loudspeaker.setChecked(loudspeakerOn);
            }
        });

        cameraPreviewLayout = (FrameLayout) root.findViewById(R.id.live_camera_preview);

        // 麦克风静音
        micMuteButton = (ImageButton) root.findViewById(R.id.live_btn_mic_mute);
        // 音频输入输出禁用
        audioMuteButton = (ImageButton) root.findViewById(R.id.live_btn_audio_mute);
        videoSwitchButton = (ImageButton) root.findViewById(R.id.live_btn_switch_video);
        // 摄像头切换
        cameraSwitchButton = (ImageButton) root.findViewById(R.id.live_btn_camera_switch);
        // 声音调整
        audioModeButton = (ImageButton) root.findViewById(R.id.live_btn_set_audio_mode);

        // Initial icons match the default flags: mic closed, audio not muted, video off, speaker
        // mode on; releaseResources restores the first three.
        micMuteButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_mic_disabled));
        audioMuteButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_audio_on));
        videoSwitchButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_btn_video_off));
        audioModeButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_ic_call_speaker_on));

        remoteView = (YCVideoView) root.findViewById(R.id.live_remote_view);
        localView = (YCVideoView) root.findViewById(R.id.live_video_view);
        
        // remoteView spans the screen width and is 880 pixels tall; joinChannel sends the same two
        // numbers as config values under keys 102 and 103.
        remoteView.getLayoutParams().width = PapaApplication.getScreenWidth();
        remoteView.getLayoutParams().height = 880;
        remoteView.requestLayout();

        
        chatListView = (ListView) root.findViewById(R.id.live_list_view_chat);
        chatListView.setAdapter(chatAdapter);
        chatEditText = (EditText) root.findViewById(R.id.live_edit_chat);
        sendButton = (Button) root.findViewById(R.id.live_btn_send);

        // Must run after every button above is looked up, since it sets listeners on them.
        bindClickListeners();

        return root;
    }

    /**
     * Acts only on state 1 and only while the user has not muted audio, then requests unmute;
     * other states or a user mute leave audio as it is.
     */
    private void applyAudioSpeakerState(int state) {
        if (state == 1 && !audioMuted) {
        	YCMedia.getInstance().requestMethod(new YCMediaRequest.YCMuteAudio(false));
        }
    }

    private int generateUserId() {
        Random rand = new Random();
        // nextInt(899999) returns 0 to 899998, so ids run from 100000 to 999998, always six
        // digits.
        int id = rand.nextInt(899999) + 100000;
        return id;
    }

    /**
     * Command 1 stops a running camera: it requests YCStopCamera, restores the video-off icon,
     * hides the preview layout and clears cameraOn and publishing, so turning video on again
     * starts a new publish. Command 2 updates only the mic icon and micOn, with no request to the
     * media layer. Other commands are ignored.
     */
    private void handleInnerCommand(int command) {
        if (command == 1) {
            if (cameraOn) {
                Log.d(TAG, "stop camera by command");
                YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopCamera());
                videoSwitchButton.setImageDrawable(AppContext
                        .getDrawable(R.drawable.live_btn_video_off));
                // 移除preview
                cameraPreviewLayout.removeAllViews();
                cameraPreviewLayout.setVisibility(View.INVISIBLE);
                cameraOn = false;
                publishing = false;
            }
        } else if (command == 2) {
            if (micOn) {
                Log.d(TAG, "close mic by inner command.");
                micMuteButton.setImageDrawable(AppContext
                        .getDrawable(R.drawable.live_mic_disabled));
                micOn = false;
            }
        }
    }

    /**
     * Mic and audio-mute buttons do nothing until audioLinked is set, video and camera-switch
     * buttons nothing until videoLinked is set; the audio-mode and send buttons always act.
     */
    private void bindClickListeners() {
        micMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!audioLinked) {
                    return;
                }

                // Toggles between YCCloseMic and YCOpenMic; micOn and the icon follow the request
                // without waiting for a mic state notification.
                if (micOn) {
                    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCCloseMic());
                    micMuteButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_mic_disabled));
                    micOn = false;
                    Log.d(TAG, "close mic");
                } else {
                    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCOpenMic());
                    micMuteButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_mic_enabled));
                    micOn = true;
                    Log.d(TAG, "open mic");
                }
            }
        });

        audioMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!audioLinked) {
                    return;
                }

                // audioMuted records the user's choice, which applyAudioSpeakerState respects when
                // speaker notifications arrive.
                if (audioMuted) {
                    Log.d(TAG, "audio mute,  disable");
                    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCMuteAudio(false));
                    audioMuted = false;
                    audioMuteButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_audio_on));
                } else {
                    Log.d(TAG, "audio mute,  enable");
                    YCMedia.getInstance().requestMethod(new YCMediaRequest.YCMuteAudio(true));
                    audioMuted = true;
                    audioMuteButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_audio_off));
                }
            }
        });

        videoSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!videoLinked) {
                    return;
                }

                // Stopping requests server record stop, video publish stop and camera stop in that
                // order, then empties the preview layout and clears both flags.
                if (cameraOn) {
                    Log.d(TAG, "stop camera");
                    YCMedia.getInstance().requestMethod(
                            new YCMediaRequest.YCStopServerRecord());
                    YCMedia.getInstance().requestMethod(
                            new YCMediaRequest.YCStopPublishVideo());
                    YCMedia.getInstance().requestMethod(
                            new YCMediaRequest.YCStopCamera());
                    videoSwitchButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_btn_video_off));
                    cameraPreviewLayout.removeAllViews();
                    cameraPreviewLayout.setVisibility(View.INVISIBLE);
                    cameraOn = false;
                    publishing = false;
                } else {
                    Log.d(TAG, "start camera");
                    // The layout is shown before the camera starts so the preview can be attached;
                    // cameraOn is set at once, while publishing begins only when onPreviewCreated
                    // posts MSG_CAMERA_PREVIEW_CREATED.
                    cameraPreviewLayout.setVisibility(View.VISIBLE);
                    // start camera
                    YCMedia.getInstance().requestMethod(
                            new YCMediaRequest.YCStartCamera());
                    videoSwitchButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_btn_video_on));
                    cameraOn = true;
                }
            }
        });

        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!videoLinked) {
                    return;
                }

                // Flips the facing: from FRONT it requests BACK, from BACK it requests FRONT.
                cameraFacing = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_BACK
                        : Camera.CameraInfo.CAMERA_FACING_FRONT;
                YCMedia.getInstance().requestMethod(
                        new YCMediaRequest.YCSwitchCamera(cameraFacing));
            }
        });

        audioModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Not gated on any link flag; toggles setAudioMode and the speaker icon together.
                if (speakerModeOn) {
                    YCMedia.getInstance().setAudioMode(false);
                    audioModeButton
                            .setImageDrawable(AppContext
                                    .getDrawable(R.drawable.live_ic_call_speaker_off));
                    speakerModeOn = false;
                } else {
                    YCMedia.getInstance().setAudioMode(true);
                    audioModeButton.setImageDrawable(AppContext
                            .getDrawable(R.drawable.live_ic_call_speaker_on));
                    speakerModeOn = true;
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				String msg = chatEditText.getText().toString();
				// Empty input sends nothing and adds no entry.
				if (msg == null || msg.equals("")) {
					return;
				}
				YCMediaRequest.YCSendChatText chatText = new YCMediaRequest.YCSendChatText(msg, 0, 0);
				YCMedia.getInstance().requestMethod(chatText);

				// The local copy is added right away, marked mIsFromMe, with the user id field
				// plus a suffix as nickname; the input is cleared after the list refresh.
				ChatEntity entity = new ChatEntity();
				entity.mIsFromMe = true;
				entity.m_nickName = userIdInput.getText().toString() + "(自己)";
				entity.m_user_msg = msg;
				chatList.add(entity);
				chatAdapter.notifyDataSetChanged();
				chatEditText.setText("");
            }
        });

    }

    /**
     * Handler and camera listener are removed first, so no notification or preview callback
     * reaches the views during teardown.
     */
    private void releaseResources() {
        YCMedia.getInstance().removeMsgHandler(messageHandler);
        YCMedia.getInstance().setCameraStatusListener(null);

        // 关闭麦克风
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCCloseMic());
        // Audio is unmuted as well, matching audioMuted being reset below, so the next join starts
        // unmuted.
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCMuteAudio(false));

        // 关闭摄像头
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCStopCamera());
        YCMedia.getInstance().requestMethod(
                new YCMediaRequest.YCStopPublishVideo());

        if (liveController != null) {
            liveController.destroy();
        }

        // Logout is requested after all stop requests and the controller's destroy.
        YCMedia.getInstance().requestMethod(new YCMediaRequest.YCLogout());

        cameraPreviewLayout.removeAllViews();

        // Flags and icons return to their onCreateView values; speakerModeOn, loudspeakerOn and
        // cameraFacing keep theirs.
        cameraOn = false;
        publishing = false;
        micOn = false;
        audioMuted = false;
        videoSwitchButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_btn_video_off));
        micMuteButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_mic_disabled));
        audioMuteButton.setImageDrawable(AppContext.getDrawable(R.drawable.live_audio_on));
    }

    @SuppressLint("UseSparseArrays")
	private void joinChannel() {
        leaveButton.setClickable(true);
        joinButton.setClickable(false);
        stateText.setText("频道中");
        stateText.setTextColor(Color.RED);

        YCMedia.getInstance().setCameraStatusListener(this);
        YCMedia.getInstance().addMsgHandler(messageHandler);

        // media config id -> value
        HashMap<Integer, Integer> configs = new HashMap<Integer, Integer>();
        // Each entry maps a media config id to its value; the whole map goes out in one
        // YCSetConfigs request before the login.
        configs.put(0, 0);
        configs.put(101, 2);
        configs.put(106, 100);
        configs.put(201, 2);
        configs.put(202, 100);
        configs.put(108, 0);
        // These two values equal the width and height given to remoteView in onCreateView.
        configs.put(102, PapaApplication.getScreenWidth());
        configs.put(103, 880);
        YCMedia.getInstance().requestMethod(
                new YCMediaRequest.YCSetConfigs(APP_ID, configs));

        // The video views are handed to the controller before login.
        liveController.initVideoView(remoteView, localView);

        // 阻塞操作放在线程中操作
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Both fields must hold decimal ints; otherwise the login is skipped.
                int channelId;
                int userId;
                // Integer.valueOf accepts an optional sign and rejects blank text or values
                // outside int range; the default channel text parses to 10086.
                try {
                    channelId = Integer.valueOf(channelInput.getText()
                            .toString());
                    userId = Integer.valueOf(userIdInput.getText().toString());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "invalid channel or user id", e);
                    // After this return the UI stays in the in-channel state and the handler stays
                    // registered until leave runs.
                    return;
                }
                int appId = APP_ID;

                // The token is built from the app id as text and the parsed user and channel ids,
                // then passed with them to the login request.
                byte[] apToken = ApTokenUtils
                        .genToken(String.valueOf(appId), "LIVE", 3, userId,
                                channelId, 98765412, "");

                YCMediaRequest.YCLogin login = new YCMediaRequest.YCLogin(appId, channelId, userId, apToken);
                YCMedia.getInstance().requestMethod(login);
            }
        };
        thread.start();
    }

    /**
     * Called from the leave button and from onPause, so it also runs when no channel was joined;
     * releaseResources then sends its stop and logout requests all the same.
     */
    private void leaveChannel() {
        joinButton.setClickable(true);
        leaveButton.setClickable(false);
        stateText.setText("空闲");
        stateText.setTextColor(Color.GREEN);
        releaseResources();
    }

    /**
     * Runs on messageHandler after a preview is created. The layout is emptied first so only the
     * newest preview is attached, and publishing plus server recording start only once per camera
     * session, guarded by publishing.
     */
    private void startPublishing() {
        cameraPreviewLayout.removeAllViews();
        cameraPreviewLayout.addView(preview);
        if (!publishing) {
            YCMedia.getInstance().requestMethod(
                    new YCMediaRequest.YCStartPublishVideo());
            // The record key joins channel text, APP_ID, user id text and current milliseconds
            // with underscores: channel 10086 and user 123456 give 10086_, then APP_ID, then
            // _123456_ and the time.
            String key = channelInput.getText().toString()
                    + "_" + APP_ID
                    + "_" + userIdInput.getText().toString()
                    + "_" + System.currentTimeMillis();
            YCMedia.getInstance().requestMethod(
                    new YCMediaRequest.YCStartServerRecord(key));
            publishing = true;
        }
    }

    private void handlePreviewStoped() {
        // Only logs; the preview layout is emptied by the video button, inner command 1 or
        // releaseResources.
        Log.d(TAG, "handlePreviewStoped");
    }

    // ////////////////////////////////////////////////////////////////////
    // implements CameraStatusListener
    // ////////////////////////////////////////////////////////////////////
    @Override
    public void onPreviewCreated(YCVideoPreview preview) {
        // Stored before the message is posted, so startPublishing finds it when the handler runs.
        this.preview = preview;
        Message msg = messageHandler.obtainMessage();
        msg.what = Operation.MSG_CAMERA_PREVIEW_CREATED;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onOpenCameraFailed() {
        // This and the following camera callbacks only log.
        Log.d(TAG, "CameraActivity callback onOpenCameraFailed");
    }

    @Override
    public void onPreviewStartSuccess() {
        Log.d(TAG, "CameraActivity callback onPreviewStartSuccess");
    }

    @Override
    public void onPreviewStartFailed() {
        Log.d(TAG, "CameraActivity callback onPreviewStartFailed");
    }

    @Override
    public void onVideoRecordStarted() {
        Log.d(TAG, "CameraActivity callback onVideoRecordStarted");
    }

    @Override
    public void onVideoRecordStopped() {
        Log.d(TAG, "CameraActivity callback onVideoRecordStopped");
    }

    @Override
    public void onPreviewStopped() {
        // Cleared before MSG_CAMERA_PREVIEW_STOP is posted.
        preview = null;
        Message msg = messageHandler.obtainMessage();
        msg.what = Operation.MSG_CAMERA_PREVIEW_STOP;
        messageHandler.sendMessage(msg);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The push service is registered with the access token only for a logged-in user.
    	if (AuthHelper.getInstance().isLogined()) {
	    	LivePushService.registerServer(AppContext.getContext(), 
	    			AuthHelper.getInstance().getAccessToken());
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Leaving the foreground always ends the channel session; the push service is then stopped
    	// for a logged-in user.
    	leaveChannel();
    	if (AuthHelper.getInstance().isLogined()) {
    		LivePushService.stopServer(AppContext.getContext());
    	}
    }
}
