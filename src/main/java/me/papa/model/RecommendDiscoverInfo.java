/*
 * Models one recommendation group: a title, a gotoPage number and a list of users. fromJsonNode
 * reads these from an already parsed tree through CustomObjectMapper and JsonUtil. fromJsonParser
 * reads the same fields from a streaming parser and hands each user object to
 * UserInfo.fromJsonParser.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.JsonUtil;
import me.papa.utils.NumberUtils;

public class RecommendDiscoverInfo {
    private int gotoPage;
    private List<UserInfo> users;
    private String title;
    
    public static RecommendDiscoverInfo fromJsonNode(JsonNode jsonNode) {
        // The instance is made up front, so unlike fromJsonParser this never returns null.
        RecommendDiscoverInfo info = new RecommendDiscoverInfo();

        CustomObjectMapper objectMapper = CustomObjectMapper.getInstance();
        info.users = objectMapper.readArrayList(jsonNode.get("users"), UserInfo.class);
        // Here gotoPage goes through text and NumberUtils.toInt, while the streaming path reads it
        // with getIntValue.
        info.gotoPage = NumberUtils.toInt(JsonUtil.asText(jsonNode, "gotoPage"));
        info.title = JsonUtil.asText(jsonNode, "title");

        return info;
    }

    public static RecommendDiscoverInfo fromJsonParser(JsonParser jsonParser) throws IOException {
        RecommendDiscoverInfo result = null;
        JsonToken jsonToken = jsonParser.getCurrentToken();

        if (jsonToken != JsonToken.VALUE_NULL) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if (fieldName != null) {

                    if (result == null) {
                        result = new RecommendDiscoverInfo();
                    }

                    if ("users".equals(fieldName)) {
                        jsonParser.nextToken();

                        // The list is created only once, so a second "users" field in the same
                        // object appends to the first one's entries instead of replacing them.
                        if (result.users == null) {
                            result.users = new ArrayList<UserInfo>();
                        }

                        // The nextToken above moves onto the array start. Each pass here moves
                        // onto one element and hands it to UserInfo.fromJsonParser, dropping any
                        // element for which it returns null.
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            UserInfo user = UserInfo.fromJsonParser(jsonParser);

                            if (user != null) {
                                result.users.add(user);
                            }
                        }
                    } else if ("gotoPage".equals(fieldName)) {
                        jsonParser.nextToken();
                        // getIntValue requires a numeric token and throws otherwise, so a quoted
                        // number fails here.
                        result.gotoPage = jsonParser.getIntValue();
                    } else if ("title".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.title = jsonParser.getText();
                    } else {
                        jsonParser.skipChildren();
                    }
                }
            }
        }

        return result;
    }

    public int getGotoPage() {
        return gotoPage;
    }

    public String getTitle() {
        return title;
    }

    public List<UserInfo> getUsers() {
        return users;
    }

    public void setGotoPage(int gotoPage) {
        this.gotoPage = gotoPage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsers(List<UserInfo> users) {
        this.users = users;
    }
}
