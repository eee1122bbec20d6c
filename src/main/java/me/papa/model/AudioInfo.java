/*
 * Describes one audio clip for the player: its id, url, duration, local file path, playback state
 * and position, plus postAudio and xiami flags. Instances come from fromJsonParser (id, url and
 * length only), from the full constructor, or from a Parcel through CREATOR, which reads fields
 * back in the order writeToParcel writes them. The player updates state, position and
 * bufferPercent through setters, several of which have alias names, and isActive, isPlaying,
 * isStreamAudio and available derive their answers from state and length. Duration is kept both in
 * seconds and in milliseconds, and only the JSON parser derives one from the other.
 */
package me.papa.model;

import java.io.IOException;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class AudioInfo implements Parcelable, Serializable {

    private String id;

    private String url;

    /**
     * Duration in whole seconds, compared against 90 by isStreamAudio and against 1.5 by
     * available.
     */
    private int length;

    /**
     * Holds one of PREPARE, PLAYING, PAUSED or STOPPED; a new instance starts STOPPED.
     */
    private int state = STOPPED;

    private long lengthInMillis;

    private long position;

    private String filePath;

    private boolean postAudio;

    private boolean xiami;

    private int bufferPercent;

    /**
     * transient keeps it out of Java serialization, and writeToParcel does not write it either, so
     * any copy comes back with false.
     */
    private transient boolean panelVisible;

    /**
     * Kept fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -638545920804343586L;

    public static final int PREPARE = 1;

    public static final int PLAYING = 2;

    public static final int PAUSED = 3;

    public static final int STOPPED = 4;

    public AudioInfo() {
    }

    public AudioInfo(String id, String url, int length, int state, long lengthInMillis, long position, String filePath, boolean postAudio,
            boolean xiami) {
        
        this.id = id;
        this.url = url;
        this.length = length;
        this.state = state;
        this.lengthInMillis = lengthInMillis;
        this.position = position;
        this.filePath = filePath;
        this.postAudio = postAudio;
        this.xiami = xiami;
    }

    /**
     * Expects the parser on the audio object's START_OBJECT, or on a null value, and leaves it on
     * the matching END_OBJECT. Returns null for a JSON null and also for an object with no fields,
     * because the instance is only created once a named token is seen.
     */
    public static AudioInfo fromJsonParser(JsonParser parser) throws IOException {

        AudioInfo audioInfo = null;
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                final String fieldName = parser.getCurrentName();
                // Tokens without a current name are passed over, such as the opening brace when
                // the parser starts before the object.
                if (fieldName == null)
                    continue;

                if (audioInfo == null) {
                    audioInfo = new AudioInfo();
                }

                if ("id".equals(fieldName)) {
                    parser.nextToken();
                    audioInfo.id = parser.getText();
                }
                else if ("length".equals(fieldName)) {
                    parser.nextToken();
                    audioInfo.length = parser.getIntValue();
                    // Derives the millisecond length from the seconds value; for example, a length
                    // of 95 gives lengthInMillis 95000.
                    audioInfo.lengthInMillis = audioInfo.length * 1000;
                }
                else if ("url".equals(fieldName)) {
                    parser.nextToken();
                    audioInfo.url = parser.getText();
                }
                else {
                    // Any other field is skipped, including a nested object or array, so the loop
                    // keeps pairing names with their values.
                    parser.skipChildren();
                }
            }
        }
        return audioInfo;
    }

    public boolean available() {

        // A clip counts as playable when either measure exceeds 1.5 seconds; because length is an
        // int, the first test means at least 2 seconds. Example: length 1 with lengthInMillis 1600
        // passes, and length 1 with lengthInMillis 1000 does not.
        return length > 1.5f || lengthInMillis > 1500L;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    public int getBufferPercent() {

        return bufferPercent;
    }

    public String getFilePath() {

        return filePath;
    }

    public String getId() {

        return id;
    }

    /**
     * Only widens the seconds count to long; it is not converted to milliseconds.
     */
    public long getLength() {

        return length;
    }

    public long getLengthInMillis() {

        return lengthInMillis;
    }

    public long getPosition() {

        return position;
    }

    public int getState() {

        return state;
    }

    public String getUrl() {

        return url;
    }

    /**
     * 播放或者暂停中
     * */
    public boolean isActive() {

        return (state == PLAYING || state == PAUSED);
    }

    /**
     * 准备或播放中
     * */
    public boolean isPlaying() {

        return state == PREPARE || state == PLAYING;
    }

    public boolean isPostAudio() {

        return postAudio;
    }

    /** 流音频（时长超过90秒） */
    public boolean isStreamAudio() {

        // Example: 91 seconds counts as stream audio, while exactly 90 does not.
        return length > 90;
    }

    public boolean isXiami() {

        return xiami;
    }

    /*
     * The names the older player code gives to the members above.
     */

    @JsonIgnore
    public int getPlayState() {

        // Gives the same value as getState; the @JsonIgnore above keeps Jackson data binding from
        // writing it as a second property.
        return state;
    }

    public void setPlayState(int playState) {

        this.state = playState;
    }

    @JsonIgnore
    public boolean isPost() {

        return postAudio;
    }

    /**
     * length always holds seconds here; the milliseconds are in lengthInMillis.
     */
    public boolean isLengthInMillis() {

        return false;
    }

    /**
     * Has the same effect as setPosition and setCurrPositon; all three write the one position
     * field.
     */
    public void setPositon(long position) {

        this.position = position;
    }

    public void setCurrPositon(long position) {

        this.position = position;
    }

    /** Whether a feed row shows this audio's play panel; kept for the row only. */
    @JsonIgnore
    public boolean isPanelVisible() {

        return panelVisible;
    }

    public void setPanelVisible(boolean panelVisible) {

        this.panelVisible = panelVisible;
    }

    public void setBufferPercent(int bufferPercent) {

        this.bufferPercent = bufferPercent;
    }

    public void setFilePath(String filePath) {

        this.filePath = filePath;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void setLength(int length) {

        this.length = length;
    }

    public void setLengthInMillis(long lengthInMillis) {

        this.lengthInMillis = lengthInMillis;
    }

    public void setPosition(long position) {

        this.position = position;
    }

    public void setPostAudio(boolean isPostAudio) {

        this.postAudio = isPostAudio;
    }

    public void setState(int state) {

        this.state = state;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    public void setXiami(boolean isXiami) {

        this.xiami = isXiami;
    }

    @Override
    public String toString() {

        return "AudioInfo [mId=" + id + ", mUrl=" + url + ", mLength=" + length + ", mPlayState=" + state + ", mLengthInMillis="
               + lengthInMillis + ", mPosition=" + position + ", mFilePath=" + filePath + ", mIsPost=" + postAudio + ", mIsXiami=" + xiami + "]";
    }

    /**
     * The write order here must match the argument order in CREATOR.createFromParcel, which reads
     * the parcel sequentially. Booleans are written as 0 for true and 1 for false, and
     * createFromParcel maps 0 back to true. bufferPercent and panelVisible are not written, so a
     * parceled copy has them at 0 and false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(url);
        dest.writeInt(length);
        dest.writeInt(state);
        dest.writeLong(lengthInMillis);
        dest.writeLong(position);
        dest.writeString(filePath);
        dest.writeByte((byte)(postAudio ? 0 : 1));
        dest.writeByte((byte)(xiami ? 0 : 1));
    }

    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {

        @Override
        public AudioInfo createFromParcel(Parcel source) {

            // Java evaluates these arguments left to right, so each read consumes the next value
            // in the order writeToParcel wrote them.
            AudioInfo audioInfo = new AudioInfo(source.readString(), source.readString(), source.readInt(), source.readInt(), source.readLong(),
                    source.readLong(), source.readString(), source.readByte() == 0, source.readByte() == 0);
            return audioInfo;
        }

        @Override
        public AudioInfo[] newArray(int size) {

            return new AudioInfo[size];
        }
    };
}
