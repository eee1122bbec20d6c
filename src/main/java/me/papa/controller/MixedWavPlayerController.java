/*
 * Drives one shared MixedWavPlayer and reports its life cycle to a single registered
 * AudioProcessListener. A start call requests audio focus and registers the accelerometer
 * listener. It then either resumes a paused player for the same path through updatePlayback, or
 * rebuilds the player through restartPlayer and prepareAsync; onMixedWavPrepared then calls
 * updatePlayback, which starts or resumes according to the current focus. The state, audioFocus
 * and resumePosition fields are shared by these paths and by the focus, player and
 * progress-watcher callbacks, and the watcher's onStart, onProgress and onStop are relayed to the
 * listener.
 */
package me.papa.controller;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.audio.player.MixedWavPlayer;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.AudioProgressListener;
import me.papa.service.AudioProgressWatcher;
import me.papa.service.SensorController;
import me.papa.utils.AudioHelper.AudioFocus;
import me.papa.utils.AudioHelper.State;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;

public class MixedWavPlayerController implements MixedWavPlayer.MixedWavPlayerListener, AudioFocusable, AudioProgressListener, SensorController.SwitchStreamListener{
    private static MixedWavPlayerController instance;
    private State state;
    private int position;
    private int duration;
    private AudioFocus audioFocus;
    private MixedWavPlayer player;
    private AudioFocusHelper focusHelper;
    private AudioProcessListener processListener;
    private Context context;
    private String audioPath;
    private AudioProgressWatcher progressWatcher;
    private SensorController sensorController;

    /**
     * Stored so that players built later by any lazy-construction path start with the last volume
     * set.
     */
    private float backgroundVolume = 1f;
    /**
     * Position to seek to when a stopped player is started; it is taken from the old player only
     * when restartPlayer is asked to resume, and is reset to 0 on completion or pause.
     */
    private int resumePosition;

    private MixedWavPlayerController(Context context) {
    	this.context = context;
        sensorController = SensorController.getInstance();
        sensorController.setSwitchStreamListener(this);
        progressWatcher = new AudioProgressWatcher(this);
    }

    /**
     * With no focus and no ducking, a playing player is paused. Otherwise the volume is set to 0.1
     * on both channels when ducking and to 1 when focused. A stopped player is then started, after
     * seeking to a nonzero resumePosition, and a paused one is resumed, with the watcher started
     * before the player in both cases.
     */
    private void updatePlayback() {
        if (audioFocus == AudioFocus.NoFocusNoDuck) {
            if (player.isPlaying()) {
            	progressWatcher.pausePlay();
            	player.pausePlay();
            }
        }
        else {
            if (audioFocus == AudioFocus.NoFocusCanDuck) {
                player.setVolume(0.1f, 0.1f);
            }
            else {
                player.setVolume(1f, 1f);
            }

            if (player.isStopped()) {
                if (resumePosition != 0) {
                    player.seekTo(resumePosition);
                }        

                progressWatcher.startPlay();
                
                player.startPlay();
                state = State.Playing;
            }
            else if (player.isPaused()) {
                progressWatcher.startPlay();
                player.resumePlay();
                state = State.Playing;
            } 
        }
    }
  
    /**
     * Reuses an existing player by resetting it to the new path and background volume; it builds
     * one and subscribes this controller only when none exists.
     */
    private void preparePlayer(String path, long position) {    	
		if(null == player){
			player = new MixedWavPlayer(path, backgroundVolume, processListener);
    		player.setMixedWavPlayerListener(this);
    	}else{
    		player.reset(path,backgroundVolume);
    		
    		if(resumePosition != 0){
    			player.release();
    		}
    	}
    }
    
    /**
     * resumePosition is read from the old player before preparePlayer resets it; playback itself
     * begins only when onMixedWavPrepared fires.
     */
    private void restartPlayer(String path, long position, boolean isResume) {
        state = State.Stopped;

        resumePosition = 0;
        if(isResume && player != null){
        	resumePosition = player.getCurrentPosition();
        }
        
        preparePlayer(path, position);
        
        state = State.Preparing;
        player.prepareAsync();
    }

	private void startPlaying(boolean isResume, long position, String path) {
        if (path != null) {
        	boolean isDifferent;
        	
        	// Paths compare case-insensitively, so a.wav and A.WAV count as the same track.
        	if(StringUtils.equalsIgnoreCase(path, audioPath)){
        		isDifferent = false;
        	}else{
        		isDifferent = true;
        		audioPath = path;
        	}
        	
        	// The focus helper is built once; below Froyo none exists, focus is treated as
        	// granted, and requestAudioFocus does nothing.
        	if(focusHelper == null){
            	if (Utils.hasFroyo()) {
            		focusHelper = new AudioFocusHelper(this);
            	}
            	else {
            		audioFocus = AudioFocus.Focused;
            	}	
        	}
        	
        	requestAudioFocus();
        	
        	if(sensorController != null){
        		sensorController.registerAccelerometerSensorListener();
        	}
        	
            // Example: pause() on a.wav leaves state Paused, so start(a.wav) resumes through
            // updatePlayback; any other path, or any other state, re-prepares from scratch.
            if (state == State.Paused && !isDifferent) {
            	state = State.Playing;
                updatePlayback();
            }
            else {
            	restartPlayer(path, position, isResume);
            }
        }
    }
	
    private void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus()) {
        	audioFocus = AudioFocus.Focused;
        }
    }

    private void abandonAudioFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocus()) {
        	audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }
    
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
    
    /**
     * Releases the player but keeps the reference, so the next preparePlayer resets this object;
     * onMixedWavError follows with releasePlayer to drop it.
     */
    private void finishPlayback() {
    	if(player != null){
        	player.release();
    	}
    	
    	stopPlayback();
    }
    
    private void stopPlayback(){
    	state = State.Stopped;
        abandonAudioFocus();
        
        if(progressWatcher != null){
        	progressWatcher.stopPlay();
        }
        
        if (sensorController != null) {
        	sensorController.unregisterSensorListener();
        }
    }
    
    /**
     * 单例实例化 注册功能
     */
    public synchronized static MixedWavPlayerController getInstance(){
    	if(null == instance){
    		instance = new MixedWavPlayerController(AppContext.getContext());
    	}
    	
    	return instance;
    }
    
    /**
     * Builds the player lazily from the current audioPath and backgroundVolume, so files can be
     * queued before any start; appendToFirst, setFilterName and setMusicPath do the same.
     */
    public void appendToEnd(String path){
    	if(null == player){
    		player = new MixedWavPlayer(audioPath, backgroundVolume, processListener);
    		player.setMixedWavPlayerListener(this);
    	}

    	player.appendToEnd(path);
    }
    
    public void appendToFirst(String path){
    	if(null == player){
    		player = new MixedWavPlayer(audioPath, backgroundVolume, processListener);
    		player.setMixedWavPlayerListener(this);
    	}
    	
    	player.appendToFirst(path);
    }
    
    public void clearAppendFile(){
    	if(null != player){
    		player.clearAppendFile();
    	}
    }
    
	/**
	 * The listener is told playback completed before the player is released and dropped, so the
	 * next start builds a fresh player.
	 */
	public void destroy() {
		state = State.Stopped;

		if(progressWatcher != null){
        	progressWatcher.stopPlay();
        }
        
        if (sensorController != null) {
        	sensorController.unregisterSensorListener();
        }
        
        if(processListener != null){
        	processListener.onCompletePlay();
        }
        
        releasePlayer();
        abandonAudioFocus();
	}

	public int getDuration() {
		return duration;
	}
	
	public boolean isPaused(){
		return state == State.Paused;
	}

	public boolean isStopped(){
		return state == State.Stopped;
	}
	
	@Override
	public void onGainedAudioFocus() {
		// Focus is recorded as regained in every case; only while Playing does state become Paused
		// and the listener get onPausePlay, without the player being touched.
		audioFocus = AudioFocus.Focused;
		
		if(state != State.Playing){ 
			return;
		}else{
			state = State.Paused;
		}
		
		if(processListener != null){
			processListener.onPausePlay();
		}
	}

	@Override
	public void onLostAudioFocus(boolean isCanDuck) {
		// Ignored unless Playing. The kind of loss decides what updatePlayback later does: ducking
		// plays at 0.1 volume, no ducking keeps the player paused; state stays Playing.
		if (state != State.Playing) {
			return;
		}
		
		audioFocus = isCanDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		
        if(player != null){
        	player.pausePlay();
        }
        
        if(processListener != null){
        	processListener.onPausePlay();
        }
	}

	@Override
	public void onMixedWavCompleted(MixedWavPlayer player) {
		resumePosition = 0;
		
		finishPlayback();
	}

	@Override
	public void onMixedWavError(MixedWavPlayer player) {
		finishPlayback();
		releasePlayer();
	}

	@Override
	public void onMixedWavPrepared(MixedWavPlayer player) {
		try {
			position = 0;
			
			duration = this.player.getDuration();
			
			updatePlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onProgress() {
		if(player != null){
			position = player.getCurrentPosition();
			
			// A position of 0 is not reported, so the listener sees no progress until playback has
			// advanced.
			if(processListener != null && position != 0){
				processListener.onProgress(position);
			}
		}
	}
	
    @Override
    public void onStart() {
		if(processListener != null){
			processListener.onStartPlay();
		}
		
		sensorController.setSwitchStreamListener(this);
	}

	@Override
	public void onStop() {
		position = 0;
		
		if(processListener != null){
			processListener.onStopPlay();
		}
	}
	
	@Override
	public void onSwitchStreamPlay(boolean isHead) {
		  
	 }
	
	public void pause() {
    	try {
    		// During Preparing, focus, watcher, sensor and listener are still handled, but state
    		// becomes Paused only if the player is actually playing.
    		if(state == State.Playing || state == State.Preparing){
                abandonAudioFocus();
    
                progressWatcher.pausePlay();
    
                if (sensorController != null) {
                	sensorController.unregisterSensorListener();
                }
        		
        		if(processListener != null){
        			processListener.onPausePlay();
        		}
    			
    			if (player != null && player.isPlaying()) {
    				resumePosition = 0;
    				player.pausePlay();
                	state = State.Paused;
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
  
    public void registerAudioProcessListener(AudioProcessListener listener){
    	processListener = listener;
    }
    
    public void setAudioPath(String path) {
    	audioPath = path;
		if(player != null){
    		player.setAudioPath(path);
    	}
	}
    
    public void setBackgroundMusicVolume(float volume) {
    	backgroundVolume = volume;
    	
    	if(player != null){
    		player.setBackgroundMusicVolume(volume);
    	}
	}
    
    public void setDuration(int duration) {
		this.duration = duration;
	}
    
    public void setFilterName(String name) {
    	if(null == player){
    		player = new MixedWavPlayer(audioPath, backgroundVolume, processListener);
    		player.setMixedWavPlayerListener(this);
    	}
    	
    	player.setFilterName(name);
    }
    
    public void setMusicPath(String path) {
    	if(null == player){
    		player = new MixedWavPlayer(audioPath, backgroundVolume, processListener);
    		player.setMixedWavPlayerListener(this);
    	}
    	
    	player.setMusicPath(path);
	}

    public void start(long position, String path){
    	startPlaying(false, position, path);
    }
    
	public void start(String path) {
    	// Empty paths and missing files are ignored; the file length in bytes is passed as the
    	// position argument.
    	if(TextUtils.isEmpty(path)){
    		return;
    	}
    	
    	File file = new File(path);
    	if(file.exists()){
    		start(file.length(), path);
    	}
	}

	public void stop() {
		// state becomes Stopped unconditionally, but focus, watcher, sensor and player are stopped
		// only if a player exists and is not already stopped.
		state = State.Stopped;
		
    	if(player != null && !player.isStopped()){
    		abandonAudioFocus();
            progressWatcher.stopPlay();

            if (sensorController != null) {
            	sensorController.unregisterSensorListener();
            }
            
            player.stopPlay();
    	}	 	
	}
    
    public void unregisterAudioProcessListener(AudioProcessListener listener){
    	// Clears only the listener that is currently registered, so an older caller cannot remove
    	// a newer one.
    	if(processListener == listener){
    		processListener = null;
    	}
    }
}
