/*
 * Holds one entry of the offline download list: the post's id, image, caption, author and time,
 * the download's sizes, counts and state, and the AudioInfo of the audio to fetch. The state is a
 * plain int whose values come from OfflineState, and the two nested enums expose those values so
 * callers can compare them against getState. setAudio(String) fills the AudioInfo from a JSON
 * string through AudioInfo.fromJsonParser, and convertToPostInfo turns an entry back into a
 * PostInfo. isMissing ties the entry to the disk by checking the file that AudioUtil derives from
 * the audio url.
 */
package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;

import me.papa.audio.utils.AudioUtil;
import me.papa.enumeration.OfflineState;

public class AudioOfflineInfo {

    /**
     * The download states under the names the offline controllers use; the values are those of
     * OfflineState.
     */
    public enum AudioOfflineState {
        /**
         * Each constant borrows its int from OfflineState, so AudioOfflineState.X.getValue()
         * equals OfflineState.X.getValue() and can be tested against getState().
         */
        READY(OfflineState.READY.getValue()),
        PROGRESSING(OfflineState.PROGRESSING.getValue()),
        PAUSE(OfflineState.PAUSE.getValue()),
        DONE(OfflineState.DONE.getValue());

        private int value;

        private AudioOfflineState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The same states under another name; the values are those of OfflineState.
     */
    public enum DownloadState {
        /**
         * Unlike AudioOfflineState this enum has no READY constant, so a READY entry has no
         * counterpart here.
         */
        PROGRESSING(OfflineState.PROGRESSING.getValue()),
        PAUSE(OfflineState.PAUSE.getValue()),
        DONE(OfflineState.DONE.getValue());

        private int value;

        private DownloadState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private AudioInfo audioInfo;
    
    private String postId;

    private int id;
    
    private String postImage;
    
    private String authorId;
    
    private int offlineNum;
    
    private long fileSize;

    private long downloadedSize;

    /**
     * convertToPostInfo copies this into the PostInfo as its create time.
     */
    private long time;

    /**
     * A new entry starts in the READY state.
     */
    private int state = OfflineState.READY.getValue();
    
    private int downloadCount;
    
    private String name;
    
    private String caption;
    
    private String authorAvatar;
    
    private int unReadCount;
    
    private boolean red;
    
    private String errInfo;
    
    /**
     * Returns null for a null entry. Otherwise it builds a new PostInfo whose author is a fresh
     * UserInfo given the entry's name and authorId, and it copies the audio, the caption, the time
     * as create time, the post id, and the post image as the large image.
     */
    public static PostInfo convertToPostInfo(AudioOfflineInfo audioOfflineInfo) {
        
        PostInfo postInfo = null;
        if (audioOfflineInfo != null) {
            postInfo = new PostInfo();
            UserInfo user = new UserInfo();
            user.setName(audioOfflineInfo.getName());
            user.setId(audioOfflineInfo.getAuthorId());
            postInfo.setAuthor(user);
            postInfo.setAudio(audioOfflineInfo.getAudioInfo());
            postInfo.setCaption(audioOfflineInfo.getCaption());
            postInfo.setCreateTime(audioOfflineInfo.getTime());
            postInfo.setId(audioOfflineInfo.getPostId());
            postInfo.setImageLarge(audioOfflineInfo.getPostImage());
        }
        
        return postInfo;
    }
    
    /**
     * True only in the PROGRESSING state; READY and PAUSE entries are not counted as downloading.
     */
    public boolean isDownloading() {
        
        return state == OfflineState.PROGRESSING.getValue();
    }

    public AudioInfo getAudioInfo() {

        return audioInfo;
    }

    public String getAuthorAvatar() {
    
        return authorAvatar;
    }

    public String getAuthorId() {
    
        return authorId;
    }

    public String getCaption() {
    
        return caption;
    }

    public int getDownloadCount() {
    
        return downloadCount;
    }

    public long getDownloadedSize() {

        return downloadedSize;
    }

    public String getErrInfo() {
    
        return errInfo;
    }

    public long getFileSize() {

        return fileSize;
    }

    public String getName() {
    
        return name;
    }

    /**
     * The row id of the entry in the offline database.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOfflineNum() {
    
        return offlineNum;
    }

    public String getPostId() {
    
        return postId;
    }

    public String getPostImage() {
    
        return postImage;
    }

    public int getState() {

        return state;
    }

    public long getTime() {

        return time;
    }

    public int getUnReadCount() {
    
        return unReadCount;
    }

    /**
     * Needs audioInfo to be set, since the url is read from it. An entry counts as missing only
     * when it is marked DONE and the file that AudioUtil maps its url to is gone; entries in any
     * other state return false even when no file exists.
     */
    public boolean isMissing() {
        File file = AudioUtil.getDownloadedFile(getAudioInfo().getUrl());
        return state == OfflineState.DONE.getValue() && !file.exists();
    }

    public boolean isRed() {
    
        return red;
    }

    public void setAudio(AudioInfo audio) {

        this.audioInfo = audio;
    }

    /** 从JSON解析音频信息，不含filePath */
    public void setAudio(String audioString) {

        // A null or empty string leaves audioInfo unchanged.
        if (!TextUtils.isEmpty(audioString)) {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = null;
            try {
                // The new parser has no current token yet, so the first nextToken in
                // fromJsonParser lands on the opening brace, whose null name it skips.
                parser = factory.createJsonParser(audioString);
                audioInfo = AudioInfo.fromJsonParser(parser);
                // Marks the parsed audio as post audio, a flag the JSON never sets itself.
                audioInfo.setPostAudio(true);
            }
            catch (Throwable t) {
                // Any Throwable is printed here and not rethrown, so a failed parse gives the
                // caller no signal.
                t.printStackTrace();
            }
            finally {
                // Closing happens in finally so the parser is released on both success and
                // failure; an error while closing is only printed.
                if (parser != null) {
                    try {
                        parser.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setAuthorAvatar(String authorAvatar) {
    
        this.authorAvatar = authorAvatar;
    }

    public void setAuthorId(String authorId) {
    
        this.authorId = authorId;
    }

    public void setCaption(String caption) {
    
        this.caption = caption;
    }

    public void setDownloadCount(int downloadCount) {
    
        this.downloadCount = downloadCount;
    }

    public void setDownloadedSize(long downloadedSize) {

        this.downloadedSize = downloadedSize;
    }

    public void setErrInfo(String errInfo) {
    
        this.errInfo = errInfo;
    }

    public void setFileSize(long fileSize) {

        this.fileSize = fileSize;
    }

    public void setName(String name) {
    
        this.name = name;
    }

    public void setOfflineNum(int offlineNum) {
    
        this.offlineNum = offlineNum;
    }

    public void setPostId(String postId) {
    
        this.postId = postId;
    }

    public void setPostImage(String postImage) {
    
        this.postImage = postImage;
    }

    public void setRed(boolean red) {
    
        this.red = red;
    }

    public void setState(int state) {

        this.state = state;
    }

    public void setTime(long time) {

        this.time = time;
    }

    public void setUnReadCount(int unReadCount) {
    
        this.unReadCount = unReadCount;
    }

    @Override
    public String toString() {

        return "AudioOfflineInfo [audioInfo=" + audioInfo + ", fileSize=" + fileSize + ", downloadedSize=" + downloadedSize + ", time=" + time
        		+ ", postId=" + postId + ", postImage=" + postImage + ", state=" + state + ", name=" + name + "]";
    }

    
}
