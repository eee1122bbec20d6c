/*
 * Models a feed activity entry (author, like list and count, timestamp, type, id) and builds it in
 * one of two ways. fromJsonNode reads a Jackson tree through the CustomObjectMapper and JsonUtil
 * helpers. fromJsonParser reads a streaming parser that sits on the object's start token.
 * loadSerializedList reads a cached file by wrapping fromJsonParser in an anonymous
 * BaseListResponse and handing the parser to its parseCache. getAuthor replaces the author with
 * AuthHelper's current-user object when the ids match.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.JsonUtil;
import me.papa.utils.NumberUtils;

public class FeedActivityInfo {
    private int likesCount;
    private UserInfo author;
    private long createTime;
    private List<LikeInfo> likes;
    private String type;
    private String id;
    
    /**
     * Always returns a new instance, even when fields are missing. If converting "author" fails,
     * the error is printed and author stays null, but the remaining fields are still read.
     * createTime and likesCount are read as text and then converted by NumberUtils.
     */
    public static FeedActivityInfo fromJsonNode(JsonNode node) {
        FeedActivityInfo activityInfo = new FeedActivityInfo();
        CustomObjectMapper objectMapper = CustomObjectMapper.getInstance();
        
        activityInfo.setLikes(objectMapper.readArrayList(node.get("likes"), LikeInfo.class));
        try {
            activityInfo.setAuthor(objectMapper.treeToValue(node.get("author"), UserInfo.class));
        } catch (Exception e) {
            e.printStackTrace();
        } 
        activityInfo.setId(JsonUtil.asText(node, "id"));
        activityInfo.setCreateTime(NumberUtils.toLong(JsonUtil.asText(node, "createTime")));
        activityInfo.setLikesCount(NumberUtils.toInt(JsonUtil.asText(node, "likesCount")));
        activityInfo.setType(JsonUtil.asText(node, "type"));
        
        return activityInfo;
    }
    
    /**
     * Returns null for a JSON null or an empty object. Unknown keys take two loop passes:
     * skipChildren does nothing on the FIELD_NAME, and then the value token, reported under the
     * same name, is skipped along with its children.
     */
    public static FeedActivityInfo fromJsonParser(JsonParser parser) throws JsonParseException, IOException {
        FeedActivityInfo activityInfo = null;
        
        if(parser.getCurrentToken() != JsonToken.VALUE_NULL){
            JsonToken token = null;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT){
                String key = parser.getCurrentName();
                if (key == null){
                    continue;
                }
                if (activityInfo == null) {
                    activityInfo = new FeedActivityInfo();
                }
                if("author".equals(key)){
                    parser.nextToken();
                    activityInfo.setAuthor(UserInfo.fromJsonParser(parser));
                }else if("likesCount".equals(key)){
                    parser.nextToken();
                    activityInfo.setLikesCount(parser.getIntValue());        
                }else if("createTime".equals(key)){
                    parser.nextToken();
                    activityInfo.setCreateTime(parser.getLongValue());        
                }else if ("likes".equals(key)) {
                    if ((token = parser.nextToken()) != JsonToken.VALUE_NULL) {
                        if (activityInfo.getLikes() == null){
                            activityInfo.setLikes(new ArrayList<LikeInfo>());
                        }
                        while ((token = parser.nextToken()) != JsonToken.END_ARRAY){
                            LikeInfo likeInfo = LikeInfo.fromJsonParser(parser);
                            if (likeInfo != null){
                                activityInfo.getLikes().add(likeInfo);
                            }
                        }
                    }
                }else if("type".equals(key)){
                    parser.nextToken();
                    activityInfo.setType(parser.getText());        
                }else if("id".equals(key)){
                    parser.nextToken();
                    activityInfo.setId(parser.getText());        
                }else{
                    parser.skipChildren();
                }
            }
        }

        return activityInfo;
    }
    /**
     * Once the ids match, the field is overwritten with the current-user object, so later calls
     * return it directly.
     */
    public UserInfo getAuthor() {
        if ((author != null) && (AuthHelper.getInstance().isCurrentUser(author.getId()))){
            author = AuthHelper.getInstance().getCurrentUser();
        }
        return author;
    }
    public long getCreateTime() {
        return createTime;
    }
    public String getId() {
        return id;
    }
    public List<LikeInfo> getLikes() {
        return likes;
    }
    public int getLikesCount() {
        return likesCount;
    }
    public String getType() {
        return type;
    }
    public void setAuthor(UserInfo author) {
        this.author = author;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setLikes(List<LikeInfo> likes) {
        this.likes = likes;
    }
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * Fixed label: the class's simple name, written as a literal.
     */
    public static String getTag() {
        return "FeedActivityInfo";
    }
    
    /**
     * Returns the parsed response, or null if the file is missing or any exception occurs while
     * reading; either way the error is printed. The streams are closed in finally on both paths,
     * but the parser is closed only after a successful parseCache.
     */
    public static BaseListResponse<FeedActivityInfo> loadSerializedList(File file) {
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = new FileInputStream(file);
            // An 8 KB (8 * 1024 bytes) buffer sits between the file stream and the parser.
            bis = new BufferedInputStream(is, 8 * 1024);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            BaseListResponse<FeedActivityInfo> response = new BaseListResponse<FeedActivityInfo>() {

                @Override
                public void initModelInfo(FeedActivityInfo modelInfo) {
                    
                }

                @Override
                public FeedActivityInfo getModelInfo(JsonParser parser) {
                    FeedActivityInfo feedActivityInfo = null;
                    try {
                        feedActivityInfo = FeedActivityInfo.fromJsonParser(parser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    return feedActivityInfo;
                }
            };
            // "feeds" is the key passed to parseCache; FeedCardInfo passes "feedCards" for its own
            // cache.
            response.parseCache(parser, "feeds");
            parser.close();
            
            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing bis already closed is, and closing an already-closed stream has no effect,
            // so this second close is harmless.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return null;
    }

}
