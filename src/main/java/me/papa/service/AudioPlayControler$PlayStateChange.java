package me.papa.service;

import me.papa.model.PlayAudioInfo;

/**
 * Both callbacks run on the controller's caller thread. The PlayAudioInfo passed may be null.
 */
public interface AudioPlayControler$PlayStateChange {

	public void onPlayTimeChanged(int playTime);

	public void onPlayStateChanged(PlayAudioInfo currPlayInfo,
			AudioService$State paramAudioService$State);
}
