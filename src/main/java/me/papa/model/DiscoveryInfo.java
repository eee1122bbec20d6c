/*
 * Models one entry of a discovery feed and builds it from JSON with Jackson's streaming parser.
 * fromJsonParser walks a single JSON object field by field. It stores scalar values itself and
 * hands nested objects and array elements to the matching model's own fromJsonParser, then
 * discards entries whose type is "Banner". loadSerializedList reads a whole list from a file by
 * giving the parser to a BaseListResponse subclass whose getModelInfo calls fromJsonParser for
 * each entry. Two getters derive values on demand: getImageUrl builds and caches a sized URL from
 * image, and getUser swaps in the signed-in user's object.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;

public class DiscoveryInfo {
    private String id;
    private MultiImageInfo image;
    /**
     * Never read from JSON and has no setter; getImageUrl fills it from image and then keeps it.
     */
    private String imageUrl;
    private String summary;
    private String title;
    private String type;
    private int count;
    private int countType;
    /**
     * Not filled by fromJsonParser; only its setter changes it.
     */
    private int currentIndex;
    private boolean top;
    private GotoPageInfo gotoPage;
    private PostInfo post;
    private UserInfo user;
    private TagInfo tag;
    private AlbumInfo album;
    private ArrayList<DailyBannerInfo> banners;
    private ArrayList<UserInfo> users;
    /**
     * Not filled by fromJsonParser; it is attached only through setNativeAd.
     */
    private NativeADDataRef nativeAd;

    /**
     * Each constant carries the same text as its name; isPostType and isBannerType compare the
     * type string read from JSON against these values.
     */
    public enum DiscoveryType {
        Banner("Banner"),
        Post("Post"),
        Tag("Tag"),
        User("User"),
        Activity("Activity"),
        Album("Album"),
        Users("Users"),
        ContentUser("ContentUser"),
        NativeAd("NativeAd")
        ;

        private String value;
        private DiscoveryType(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    };

    public AlbumInfo getAlbum() {
        return album;
    }
    public void setAlbum(AlbumInfo album) {
        this.album = album;
    }
    public ArrayList<DailyBannerInfo> getBanners() {
        return banners;
    }
    public void setBanners(ArrayList<DailyBannerInfo> banners) {
        this.banners = banners;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public int getCountType() {
        return countType;
    }
    public void setCountType(int countType) {
        this.countType = countType;
    }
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
    public MultiImageInfo getImage() {
        return image;
    }
    /**
     * Builds the URL once at the Image_290 size and caches it, so later calls return the stored
     * string even after setImage. With image null it returns null and tries again on the next
     * call.
     */
    public String getImageUrl() {
        if (imageUrl != null) {
            return imageUrl;
        }
        if (image != null) {
            imageUrl = image.createImageUrlSize(ImageSize.Image_290);
        }
        return imageUrl;
    }
    public void setImage(MultiImageInfo image) {
        this.image = image;
    }
    public PostInfo getPost() {
        return post;
    }
    public void setPost(PostInfo post) {
        this.post = post;
    }
    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
    public TagInfo getTag() {
        return tag;
    }
    public void setTag(TagInfo tag) {
        this.tag = tag;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public boolean isTop() {
        return top;
    }
    public void setTop(boolean top) {
        this.top = top;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public UserInfo getUser() {
        // When the stored user has the signed-in user's id, the field is overwritten with
        // AuthHelper's current-user object, so from then on callers get that object instead of the
        // one parsed from JSON.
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
    public boolean isPostType() {
        return StringUtils.equals(type, DiscoveryType.Post.getValue());
    }
    public boolean isBannerType() {
        return StringUtils.equals(type, DiscoveryType.Banner.getValue());
    }
    public NativeADDataRef getNativeAd() {
        return nativeAd;
    }
    public void setNativeAd(NativeADDataRef nativeAd) {
        this.nativeAd = nativeAd;
    }
    public int getCurrentIndex() {
        return currentIndex;
    }
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Returns the filled response, or null if the file is missing or anything during the parse
     * throws; errors are only printed.
     */
    public static BaseListResponse<DiscoveryInfo> loadSerializedList(File file, String key) {
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8 * 1024);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            // The anonymous subclass routes each entry to fromJsonParser; a parse error inside one
            // entry is printed and yields null for that entry rather than escaping getModelInfo.
            BaseListResponse<DiscoveryInfo> response = new BaseListResponse<DiscoveryInfo>() {
                @Override
                public DiscoveryInfo getModelInfo(JsonParser jsonParser) {
                    try {
                        return DiscoveryInfo.fromJsonParser(jsonParser);
                    } catch (JsonParseException e) {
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
            // Closing bis also closes the FileInputStream it wraps, so the later is.close() has no
            // further effect; it matters only when bis was never created.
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
     * Expects the parser on the entry's START_OBJECT, or on VALUE_NULL, and otherwise leaves it on
     * the matching END_OBJECT. Returns null for a JSON null, for an object with no fields and for
     * a Banner entry. Errors from nested models, or from reading a number or boolean of the wrong
     * kind, are thrown to the caller.
     */
    public static DiscoveryInfo fromJsonParser(JsonParser jp) throws JsonParseException, IOException {
        DiscoveryInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            } else if (info == null) {
                info = new DiscoveryInfo();
            }
            if ("id".equals(fieldName)) {
                // Each known field steps onto its value and stores it unless it is JSON null, in
                // which case the default stays: "summary": null leaves summary null and "count":
                // null leaves count 0.
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setId(jp.getText());
                }
            } else if ("image".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setImage(MultiImageInfo.fromJsonParser(jp));
                }
            } else if ("summary".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setSummary(jp.getText());
                }
            } else if ("type".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setType(jp.getText());
                }
            } else if ("count".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    // getIntValue throws if the value is not numeric, such as "count": "5" given
                    // as a string.
                    info.setCount(jp.getIntValue());
                }
            } else if ("countType".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setCountType(jp.getIntValue());
                }
            } else if ("title".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setTitle(jp.getText());
                }
            } else if ("top".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    // getBooleanValue accepts only true or false tokens; any other value throws.
                    info.setTop(jp.getBooleanValue());
                }
            } else if ("gotoPage".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setGotoPage(GotoPageInfo.fromJsonParser(jp));
                }
            } else if ("post".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setPost(PostInfo.fromJsonParser(jp));
                }
            } else if ("user".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setUser(UserInfo.fromJsonParser(jp));
                }
            } else if ("tag".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setTag(TagInfo.fromJsonParser(jp));
                }
            } else if ("album".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.setAlbum(AlbumInfo.fromJsonParser((jp)));
                }
            } else if ("banners".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    // The list is created only if absent, so a repeated "banners" key appends to
                    // the first list. "banners": null leaves the field null, while "banners": []
                    // leaves an empty list.
                    if (info.banners == null) {
                        info.setBanners(new ArrayList<DailyBannerInfo>());
                    }
                    // Each nextToken lands on the next element's first token, so the loop relies
                    // on DailyBannerInfo.fromJsonParser ending on that element's last token. Null
                    // results are not added, so the list can be shorter than the JSON array.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        DailyBannerInfo temp = DailyBannerInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.banners.add(temp);
                        }
                    }
                }
            } else if ("users".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    if (info.users == null) {
                        info.setUsers(new ArrayList<UserInfo>());
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        UserInfo temp = UserInfo.fromJsonParser((jp));
                        if (temp != null) {
                            info.users.add(temp);
                        }
                    }
                }
            } else {
                // On an unknown field's name token skipChildren does nothing. On the next pass the
                // value token still reports the same name, and if it opens an object or array
                // skipChildren jumps over all of it, so nested fields are not read as this entry's
                // own.
                jp.skipChildren();
            }
        }
        // banner entries are dropped from the discovery list
        if (info != null && info.isBannerType()) {
            info = null;
        }
        return info;
    }

}
