/*
 * Parses a channel page response on top of TagDetailInfoResponse: the channel's stag, its track,
 * top and subscribed flags, its online, post and subscriber counts, and a list of editors. parse
 * reads one JSON object field by field, leaves any field whose value is null at its previous
 * value, and skips keys it does not know. Only some fields have setters; the rest are filled by
 * parse alone.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class ChannelInfoResponse extends TagDetailInfoResponse {

    private StagInfo stag;
    private boolean isTrack;
    private boolean top;
    private boolean subscribed;
    private int onlineCount;
    private int postCount;
    private int subscribeCount;
    private List<UserInfo> editors;
    
    public List<UserInfo> getEditors() {
    
        return editors;
    }

    public int getOnlineCount() {

        return onlineCount;
    }

    public int getPostCount() {
    
        return postCount;
    }

    public StagInfo getStag() {

        return stag;
    }

    public int getSubscribeCount() {
    
        return subscribeCount;
    }

    public boolean isSubscribed() {
    
        return subscribed;
    }

    public boolean isTop() {

        return top;
    }

    public boolean isTrack() {

        return isTrack;
    }

    /**
     * Begins by advancing the parser itself, so it must be called before the object's opening
     * token has been read, for example on a newly created parser. Fields are written onto this
     * instance rather than onto a new one.
     */
    public void parse(JsonParser parser) throws IOException {

        // Set before reading so that getStag has an object even when the response has no stag key;
        // a stag key replaces it with whatever StagInfo.fromJsonParser returns.
        stag = new StagInfo();
        parser.nextToken();
        // A top-level JSON null leaves every field except stag untouched.
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                final String fieldName = parser.getCurrentName();
                if (fieldName == null)
                    continue;

                if ("stag".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    parser.nextToken();
                    stag = StagInfo.fromJsonParser(parser);
                }
                else if ("isTrack".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    // A null value skips the assignment and keeps the prior or default value; the
                    // same pattern repeats for each scalar below.
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    isTrack = parser.getBooleanValue();
                }
                else if ("top".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    top = parser.getBooleanValue();
                }
                else if ("subscribed".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    subscribed = parser.getBooleanValue();
                }
                else if ("online_count".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    // This key is in snake case, unlike its camel-case neighbours, and must match
                    // the response exactly.
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    onlineCount = parser.getIntValue();
                }
                else if ("postCount".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    postCount = parser.getIntValue();
                }
                else if ("subscribeCount".equals(fieldName) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    subscribeCount = parser.getIntValue();
                }
                else if("editor".equals(fieldName) &&parser.getCurrentToken() != JsonToken.VALUE_NULL){
                    // After this advance the parser should be on the array's START_ARRAY, and each
                    // loop step then moves to the next element or to END_ARRAY.
                    if (parser.nextToken() == JsonToken.VALUE_NULL) continue;
                    // The list is created lazily and then appended to, so a second parse call adds
                    // editors to those already held, and getEditors stays null when no editor key
                    // arrives.
                    if (editors==null){
                        editors= new ArrayList<UserInfo>();
                    }
                    UserInfo uinfo=null;
                    while(parser.nextToken() != JsonToken.END_ARRAY){
                        uinfo=UserInfo.fromJsonParser(parser);
                        // Elements that parse to null are dropped.
                        if(uinfo!=null){
                            editors.add(uinfo);
                        }
                    }
                }
                else {
                    parser.skipChildren();
                }
            }
        }
    }

    public void setEditors(List<UserInfo> editors) {
    
        this.editors = editors;
    }

    public void setOnlineCount(int onlineCount) {

        this.onlineCount = onlineCount;
    }

    public void setSubscribeCount(int subscribeCount) {
    
        this.subscribeCount = subscribeCount;
    }

    public void setTrack(boolean isTrack) {

        this.isTrack = isTrack;
    }

}
