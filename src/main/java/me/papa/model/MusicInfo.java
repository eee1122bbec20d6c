/*
 * Serializable record of a music clip, built either from local file fields through the
 * four-argument constructor or from a JSON object by fromJsonParser. Parsing reads artist and
 * name, nests an AudioInfo whose id and length fill id, duration and the formatted durationString,
 * collects tag strings and turns each user object under atUsers into an AtInfo. equals matches
 * records by id, falling back to the nested audio id. The display-name and length accessors read
 * and write the name and size fields.
 */
package me.papa.model;

import java.io.IOException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.papa.utils.StringUtils;
import me.papa.utils.Utils;

public class MusicInfo implements Serializable {

	private static final long serialVersionUID = 1565606981376681064L;
	
	public MusicInfo() {
		
	}
	
	public MusicInfo(String path, String name, String artist, long duration) {
		this.path = path;
		this.name = name;
		this.artist = artist;
		this.duration = duration;
		// duration is divided by 1000 before formatting, so it is taken as milliseconds: 185000
		// becomes 185 seconds.
		setDurationString(Utils.getAudioTimeStr(duration / 1000));
	}
	
	/**
	 * Set from the nested audio's id during parsing; a top-level "id" field goes to the skip
	 * branch.
	 */
	private String id;
	private String name;
	private String path;
	private long duration;
	private String durationString;
	private int size;
	private String artist;
	private String albumArt;
	/**
	 * Created by the parser on the first tags field; stays null when the JSON has none.
	 */
	private List<String> tags;
	private AudioInfo audio;
	private ArrayList<AtInfo> atUsers;
	
	public static MusicInfo fromJsonParser(JsonParser jp) throws IOException {
		MusicInfo info = null;
		// The parser must be on the object's start token or on null; JSON null and an empty object
		// both return null.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String currentName = jp.getCurrentName();
				if (currentName == null) {
					continue;
				}
				
				if (info == null) {
					info = new MusicInfo();
				}
				
				if ("artist".equals(currentName)) {
					// A JSON null value leaves artist as it was instead of storing the token text.
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						info.artist = jp.getText();
					}
				}
				else if ("name".equals(currentName)) {
					if (jp.nextToken() != JsonToken.VALUE_NULL) {
						info.name = jp.getText();
					}
				}
				else if ("audio".equals(currentName)) {
					jp.nextToken();
					// The parser is handed over on the value's start token; the loop relies on
					// AudioInfo leaving it at that value's end.
					info.audio = AudioInfo.fromJsonParser(jp);
					// When audio parses to null, id, duration and durationString keep their
					// earlier values.
					if (info.audio != null) {
						info.id = info.audio.getId();
						info.duration = info.audio.getLengthInMillis();
						// Integer division drops the fraction: 61500 ms becomes 61 seconds before
						// formatting.
						info.durationString = Utils.getAudioTimeStr(info.duration / 1000);
					}
				}
				else if ("tags".equals(currentName)) {
					// This step moves onto START_ARRAY; the loop then reads elements until
					// END_ARRAY. A repeated tags field appends to the same list.
					jp.nextToken();
					if (info.tags == null) {
						info.tags = new ArrayList<String>();
					}
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Each element's text is added, so a numeric element is kept as its
						// digits.
						String tag = jp.getText();
						if (tag != null) {
							info.tags.add(tag);
						}
					}
				}
				else if ("atUsers".equals(currentName)) {
					jp.nextToken();
					if (info.atUsers == null) {
						info.atUsers = new ArrayList<AtInfo>();
					}
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// Each pass leaves the parser on an element's start token for
						// UserInfo.fromJsonParser, which must return at that element's end.
						UserInfo holder = UserInfo.fromJsonParser(jp);
						AtInfo atInfo = null;
						if (holder != null) {
							// Every mention gets the UserTypeHelios type value and avatarMid() as
							// its picture, with null as the last argument.
							atInfo = new AtInfo(holder.getId(), holder.getName(), UserInfo.UserType.UserTypeHelios.getValue(), holder.avatarMid(), null);
						}
						if (atInfo != null) {
							info.atUsers.add(atInfo);
						}
					}
				}
				else {
					// Unknown fields take two passes: on the name token skipChildren does nothing,
					// and next pass the value token, reporting the same name, is skipped whole if
					// it is an object or array.
					jp.skipChildren();
				}
			}
		}
		
		return info;
	}
	
	public String getAlbumArt() {
		return albumArt;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public ArrayList<AtInfo> getAtUsers() {
        return atUsers;
    }
	
	public AudioInfo getAudio() {
		return audio;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public String getDurationString() {
		return durationString;
	}
	
	/** The title under the name the clip pages use: name. */
	public String getDisplayName() {
		return name;
	}

	public void setDisplayName(String displayName) {
		this.name = displayName;
	}

	/** The file size in bytes under the name the music pages use: size. */
	public int getLength() {
		return size;
	}

	public void setLength(int length) {
		this.size = length;
	}

	/**
	 * Same field as getAudio and setAudio; both pairs read and write audio.
	 */
	public AudioInfo getAudioInfo() {
		return audio;
	}

	public void setAudioInfo(AudioInfo audioInfo) {
		this.audio = audioInfo;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getSize() {
		return size;
	}
	
	public List<String> getTags() {
		return tags;
	}

	public void setAlbumArt(String albumArt) {
		this.albumArt = albumArt;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public void setAtUsers(ArrayList<AtInfo> atUsers) {
        this.atUsers = atUsers;
    }
	
	public void setAudio(AudioInfo audio) {
		this.audio = audio;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setDurationString(String durationString) {
		this.durationString = durationString;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
    @Override
    public boolean equals(Object o) {
        if (o instanceof MusicInfo) {
            MusicInfo info = (MusicInfo) o;
            // Ids win when both are non-empty: "a" and "a" are equal even if the audio objects
            // differ. If either id is empty the nested audio ids are compared, and any other case
            // is false, so a record with neither id nor audio is not equal even to itself.
            if (!TextUtils.isEmpty(info.getId()) && !TextUtils.isEmpty(getId())) {
                return StringUtils.equals(info.getId(), getId());
            } else if (info.getAudio() != null && getAudio() != null) {
                String id1 = info.getAudio().getId();
                String id2 = getAudio().getId();
                return StringUtils.equals(id1, id2);
            }
        }
        return false;
    }

	@Override
	public String toString() {
		// path is printed twice and size is labelled length; id, tags, atUsers and albumArt are
		// not printed.
		return "path = " + this.path + " name = " + this.name + " artist = " + this.artist + " duration = " + this.duration
				+ " path = " + this.path + " length = " + this.size + " AudioInfo = " + this.audio;
	}
}
