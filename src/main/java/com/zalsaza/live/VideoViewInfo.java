package com.zalsaza.live;

/**
 * Payload of the video view add and remove messages: whose view it is and its orientation.
 */
public class VideoViewInfo {
	public int targetUid 			= 0;
	public int targetClientId 		= 0;
	public int targetEntityType 	= 0;
	public boolean videoIsLandscape = false;

	public VideoViewInfo(int targetUid, int targetClientId, int targetEntityType, boolean videoIsLandscape) {
		this.targetUid 			= targetUid;
		this.targetClientId 	= targetClientId;
		this.targetEntityType 	= targetEntityType;
		this.videoIsLandscape 	= videoIsLandscape;
	}
}
