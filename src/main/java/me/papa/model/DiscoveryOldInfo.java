/*
 * Models one entry of an older discovery feed format, where one entry groups a title, a type, a
 * gotoPage object and lists of banners, posts, users, content users and UsersArrayInfo items.
 * fromJsonParser fills it from one JSON object with Jackson's streaming parser. It reads scalars
 * directly and passes each array element to the element type's own fromJsonParser.
 * loadSerializedList reads a whole list from a file through a BaseListResponse subclass that calls
 * fromJsonParser per entry, and returns null on any failure. Unlike DiscoveryInfo, no entry type
 * is filtered out.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;

public class DiscoveryOldInfo {
    private String id;
    private String title;
    private String type;
    private GotoPageInfo gotoPage;
    private ArrayList<DailyBannerInfo> banners;
    private ArrayList<PostInfo> posts;
    private ArrayList<UserInfo> users;
    private ArrayList<ContentUserInfo> contentUsers;
    private UserInfo user;

    private ArrayList<UsersArrayInfo> usersArray;

    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }
    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public ArrayList<DailyBannerInfo> getBanners() {
        return banners;
    }
    public void setBanners(ArrayList<DailyBannerInfo> banners) {
        this.banners = banners;
    }
    public ArrayList<ContentUserInfo> getContentUsers() {
        return contentUsers;
    }
    public void setContentUsers(ArrayList<ContentUserInfo> contentUsers) {
        this.contentUsers = contentUsers;
    }
    public ArrayList<PostInfo> getPosts() {
        return posts;
    }
    public void setPosts(ArrayList<PostInfo> posts) {
        this.posts = posts;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * Overwrites the stored user with AuthHelper's current-user object when the ids match, so
     * after the first such call the signed-in user's object is returned instead of the parsed one.
     */
    public UserInfo getUser() {
        if (user != null && AuthHelper.getInstance().isCurrentUser(user.getId())) {
            user = AuthHelper.getInstance().getCurrentUser();
        }
        return user;
    }
    public void setUser(UserInfo user) {
        this.user = user;
    }
    public ArrayList<UserInfo> getUsers() {
        return users;
    }
    public void setUsers(ArrayList<UserInfo> users) {
        this.users = users;
    }
    public ArrayList<UsersArrayInfo> getUsersArray() {
        return usersArray;
    }
    public void setUsersArray(ArrayList<UsersArrayInfo> usersArray) {
        this.usersArray = usersArray;
    }

    /**
     * Opens the file through an 8 * 1024 byte buffer, hands the parser to the response with the
     * "discoveries" name, closes the parser and returns the response; any exception is printed and
     * null is returned.
     */
    public static BaseListResponse<DiscoveryOldInfo> loadSerializedList(File file) {
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8 * 1024);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            BaseListResponse<DiscoveryOldInfo> response = new BaseListResponse<DiscoveryOldInfo>() {
                // The empty override means this subclass does no per-entry set-up at the
                // initModelInfo hook.
                @Override
                public void initModelInfo(DiscoveryOldInfo modelInfo) {
                }
                @Override
                public DiscoveryOldInfo getModelInfo(JsonParser jsonParser) {
                    try {
                        return DiscoveryOldInfo.fromJsonParser(jsonParser);
                    } catch (JsonParseException e) {
                        // An error in one entry is printed and gives null for that entry instead
                        // of leaving getModelInfo as an exception.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            response.parseCache(parser, "discoveries");
            parser.close();
            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whether parsing succeeded or not; closing bis already closes
            // is, so the second close has no further effect.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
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
    /**
     * Expects the parser on the entry's START_OBJECT, or on VALUE_NULL, which returns null without
     * advancing. Otherwise it reads up to the matching END_OBJECT. An object with no named fields
     * also yields null, since the instance is created only on the first field name. Errors from
     * nested parsers propagate.
     */
    public static DiscoveryOldInfo fromJsonParser(JsonParser jp) throws JsonParseException, IOException {
        DiscoveryOldInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            } else if (info == null) {
                info = new DiscoveryOldInfo();
            }
            // Scalar fields are stored only when their value is not JSON null, so "title": null
            // keeps title null.
            if ("id".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setId(jp.getText());
                }
            } else if ("title".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setTitle(jp.getText());
                }
            } else if ("type".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setType(jp.getText());
                }
            } else if ("banners".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    // The list is made only if none exists yet, so a second "banners" key appends
                    // to it. "banners": [] leaves an empty list and "banners": null leaves the
                    // field null. The same pattern holds for posts, users, contentUsers and
                    // usersArray below.
                    if (info.getBanners() == null) {
                        info.setBanners(new ArrayList<DailyBannerInfo>());
                    }
                    // Each nextToken lands on the next element's first token, so the element
                    // parser must finish on that element's last token for the loop to reach
                    // END_ARRAY. Elements parsed as null are left out.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        DailyBannerInfo temp = DailyBannerInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.getBanners().add(temp);
                        }
                    }
                }
            } else if ("posts".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    if (info.getPosts() == null) {
                        info.setPosts(new ArrayList<PostInfo>());
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        PostInfo temp = PostInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.getPosts().add(temp);
                        }
                    }
                }
            } else if ("users".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    if (info.getUsers() == null) {
                        info.setUsers(new ArrayList<UserInfo>());
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        UserInfo temp = UserInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.getUsers().add(temp);
                        }
                    }
                }
            } else if ("user".equals(fieldName)) {
                // A single user, separate from the users list; getUser may later replace it with
                // the current-user object.
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setUser(UserInfo.fromJsonParser((jp)));
                }
            } else if ("contentUsers".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    if (info.getContentUsers() == null) {
                        info.setContentUsers(new ArrayList<ContentUserInfo>());
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        ContentUserInfo temp = ContentUserInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.getContentUsers().add(temp);
                        }
                    }
                }
            } else if ("usersArray".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    if (info.getUsersArray() == null) {
                        info.setUsersArray(new ArrayList<UsersArrayInfo>());
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        UsersArrayInfo temp = UsersArrayInfo.fromJsonParser(jp);
                        if (temp != null) {
                            info.getUsersArray().add(temp);
                        }
                    }
                }
            } else if ("gotoPage".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setGotoPage(GotoPageInfo.fromJsonParser(jp));
                }
            } else {
                // skipChildren does nothing on an unknown field's name token. On the following
                // pass it skips the value if that value is an object or array, so its inner fields
                // are not taken as this entry's.
                jp.skipChildren();
            }
        }
        // No type is rejected here, so an entry of any type, "Banner" included, is kept.
        return info;
    }

}
