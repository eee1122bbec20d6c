/*
 * Reads a record made of an id, a long creation time and a user from a streaming JSON object. The
 * instance is created lazily, so a JSON null or an empty object yields null. The user getter swaps
 * in the logged-in user's object from AuthHelper when the ids match.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import me.papa.service.AuthHelper;

public class FavorInfo {

    private String id;
    private long createTime;
    private UserInfo user;
    
    public static FavorInfo fromJsonParser(JsonParser parser) throws JsonParseException, IOException {
        FavorInfo favorInfo = null;
        
        if(parser.getCurrentToken() != JsonToken.VALUE_NULL){
            JsonToken token = null;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT){
                String key = parser.getCurrentName();
                if (key == null){
                    continue;
                }
                if (favorInfo == null) {
                    favorInfo = new FavorInfo();
                }
                if("id".equals(key)){
                    parser.nextToken();
                    favorInfo.setId(parser.getText());
                }else if("createTime".equals(key)){
                    parser.nextToken();
                    // getLongValue throws if the value is not numeric. A missing key leaves
                    // createTime at 0.
                    favorInfo.setCreateTime(parser.getLongValue());        
                }else if("user".equals(key)){
                    parser.nextToken();
                    favorInfo.setUser(UserInfo.fromJsonParser(parser));
                }else{
                    parser.skipChildren();
                }
            }
        }
        return favorInfo;
    }
    
    public long getCreateTime() {
        return createTime;
    }
    public String getId() {
        return id;
    }
    /**
     * When the stored user is the current user, the field is replaced with AuthHelper's
     * current-user object and kept, so later calls return that object. A null user stays null.
     */
    public UserInfo getUser() {
        if ((user != null) && AuthHelper.getInstance().isCurrentUser(user.getId())){
            user = AuthHelper.getInstance().getCurrentUser();
        }

        return user;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setUser(UserInfo user) {
        this.user = user;
    } 
}
