/*
 * Plain holder with getters and setters for a sign-in result: a type, the next track time, an
 * awarded medal, score and rank increments, and tracks and allow counts. No parsing or other logic
 * lives here.
 */
package me.papa.model;

public class ChannelSignInfo {
	private String type;
	/**
	 * Kept as raw text; nothing here turns it into a time value.
	 */
	private String nextTrackTime;
	private MedalInfo medal;
	private int scoreAdd;
	private int rankAdd;
	private int tracks;
	private int allow;

	public int getAllow() {
		return allow;
	}

	public MedalInfo getMedal() {
		return medal;
	}

	public String getNextTrackTime() {
		return nextTrackTime;
	}

	public int getRankAdd() {
		return rankAdd;
	}

	public int getScoreAdd() {
		return scoreAdd;
	}

	public int getTracks() {
		return tracks;
	}

	public String getType() {
		return type;
	}

	public void setAllow(int allow) {
		this.allow = allow;
	}

	public void setMedal(MedalInfo medal) {
		this.medal = medal;
	}

	public void setNextTrackTime(String nextTrackTime) {
		this.nextTrackTime = nextTrackTime;
	}

	public void setRankAdd(int rankAdd) {
		this.rankAdd = rankAdd;
	}

	public void setScoreAdd(int scoreAdd) {
		this.scoreAdd = scoreAdd;
	}

	public void setTracks(int tracks) {
		this.tracks = tracks;
	}

	public void setType(String type) {
		this.type = type;
	}

}
