/*
 * Serializable record for one audio result: URL, id, length, success and error flags, a message
 * and a parent id, filled only through setters, with no parsing or checks of its own.
 */
package me.papa.model;

import java.io.Serializable;

public class MagicAudioInfo implements Serializable {

	private static final long serialVersionUID = -5281117635229730773L;
    private String audioUrl;
    /**
     * success and error are separate flags; nothing in this class keeps them consistent, so both
     * may be true or both false.
     */
    private boolean success;
    private String audioId;
    /**
     * Kept as a raw long; this class attaches no unit to it.
     */
    private long audioLength;
    private boolean error;
    private String message;
    private int parentsId;
    
    public String getAudioId() {
        return audioId;
    }
    public long getAudioLength() {
        return audioLength;
    }
    public String getAudioUrl() {
        return audioUrl;
    }
    public String getMessage() {
        return message;
    }
    public int getParentsId() {
        return parentsId;
    }
    public boolean isError() {
        return error;
    }
    public boolean isSuccess() {
        return success;
    }
    
    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }
    public void setAudioLength(long audioLength) {
        this.audioLength = audioLength;
    }
    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }
    public void setError(boolean error) {
        this.error = error;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setParentsId(int parentsId) {
        this.parentsId = parentsId;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    @Override
    public String toString() {
        // parentsId is not printed, so two records that differ only in it give the same string.
        return "MagicAudioInfo [audioUrl=" + audioUrl + ", success=" + success
                + ", audioId=" + audioId + ", audioLength=" + audioLength
                + ", error=" + error + ", message=" + message + "]";
    }
        
}
