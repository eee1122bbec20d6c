/*
 * Holds one album read from JSON by a streaming parser, with an author, a multi-size image and
 * counters that screens then change in place. fromJsonParser fills fields as their names arrive
 * and hands nested values to MultiImageInfo and UserInfo; loadSerializedList applies it to each
 * cached entry. The url for each of the three image sizes is built from image on first request and
 * kept. getAuthor swaps in the signed-in user's own UserInfo when the author is that user.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;

import me.papa.controller.PreviewController;
import me.papa.model.response.BaseListResponse;
import me.papa.service.AuthHelper;

/**
 * A user's album of posts: {"id", "title", "summary", "image", "author", "favored", "likesCount",
 * "postCount", "playedCount", "deleted"}. create marks the list entry that opens album creation
 * and is never read from JSON.
 */
public class AlbumInfo {
    private String id;
    private String title;
    private String summary;
    private MultiImageInfo image;
    /**
     * Url caches for the three image sizes, each null until its getter first builds it from image.
     */
    private String imageLarge;
    private String imageSmall;
    private String imageMini;
    private UserInfo author;
    private boolean favored;
    private int likesCount;
    private int postCount;
    private int playedCount;
    /**
     * Filled from the JSON field named deleted.
     */
    private boolean delete;
    private boolean create;

    /**
     * Expects the parser on the album's START_OBJECT or on VALUE_NULL. Returns null for JSON null
     * and for an object with no fields. Unknown fields are skipped.
     */
    public static AlbumInfo fromJsonParser(JsonParser jp) throws IOException {
        AlbumInfo albumInfo = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return albumInfo;
        }
        // skipChildren consumes a whole unknown object or array, so its inner END_OBJECT is not
        // taken for the end of the album.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            if (fieldName == null) {
                continue;
            }
            if (albumInfo == null) {
                albumInfo = new AlbumInfo();
            }
            if ("id".equals(fieldName)) {
                // id is taken as text with no null check, unlike title and summary, which skip a
                // JSON null.
                jp.nextToken();
                albumInfo.id = jp.getText();
            } else if ("title".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    albumInfo.title = jp.getText();
                }
            } else if ("summary".equals(fieldName)) {
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    albumInfo.summary = jp.getText();
                }
            } else if ("image".equals(fieldName)) {
                // The parser is moved onto the value first, so the nested parser starts on the
                // value's own first token, as this method expects of its input.
                jp.nextToken();
                albumInfo.image = MultiImageInfo.fromJsonParser(jp);
            } else if ("author".equals(fieldName)) {
                jp.nextToken();
                albumInfo.author = UserInfo.fromJsonParser(jp);
            } else if ("favored".equals(fieldName)) {
                jp.nextToken();
                // getBooleanValue and getIntValue need a token of their type, so a JSON null in
                // favored, a count or deleted makes the whole parse throw.
                albumInfo.favored = jp.getBooleanValue();
            } else if ("likesCount".equals(fieldName)) {
                jp.nextToken();
                albumInfo.likesCount = jp.getIntValue();
            } else if ("postCount".equals(fieldName)) {
                jp.nextToken();
                albumInfo.postCount = jp.getIntValue();
            } else if ("playedCount".equals(fieldName)) {
                jp.nextToken();
                albumInfo.playedCount = jp.getIntValue();
            } else if ("deleted".equals(fieldName)) {
                jp.nextToken();
                albumInfo.delete = jp.getBooleanValue();
            } else {
                jp.skipChildren();
            }
        }
        return albumInfo;
    }

    /**
     * Reads a cached album list, a response whose albums stand under "albums". Returns null on
     * any failure. The pid is recorded only after a successful parse.
     */
    public static BaseListResponse<AlbumInfo> loadSerializedList(File file, String pid) {
        BaseListResponse<AlbumInfo> resp = new BaseListResponse<AlbumInfo>() {
            @Override
            public AlbumInfo getModelInfo(JsonParser jp) {
                AlbumInfo albumInfo = null;
                try {
                    albumInfo = AlbumInfo.fromJsonParser(jp);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return albumInfo;
            }
        };
        if (!resp.parseCacheFile(file, "albums")) {
            return null;
        }

        // Because the pid is set only here, a failed cache read leaves the previous pid in
        // PreviewController.
        PreviewController.getInstance().setPid(pid);
        return resp;
    }

    public void increaseLikesCount() {
        // There is no bound check, so an increment past Integer.MAX_VALUE wraps to a negative
        // count.
        likesCount++;
    }

    /**
     * Stops at zero.
     */
    public void decreaseLikesCount() {
        if (likesCount > 0) {
            likesCount--;
        }
    }

    /**
     * Stops at zero.
     */
    public void decreasePostCount() {
        if (postCount > 0) {
            postCount--;
        }
    }

    public UserInfo getAuthor() {
        // The id is compared on every call. A match replaces the parsed author with the signed-in
        // user's object and keeps it in the field, so the album shows the current profile instead
        // of the copy read from JSON.
        if (author != null && AuthHelper.getInstance().isCurrentUser(author.getId())) {
            author = AuthHelper.getInstance().getCurrentUser();
        }
        return author;
    }

    public boolean getFavored() {
        return favored;
    }

    public String getId() {
        return id;
    }

    public String getImageLarge() {
        // Example: the first call with an image builds the 640 url and stores it, and later calls
        // return the stored string. With no image the result stays null and the build is tried
        // again on each call.
        if (imageLarge == null && image != null) {
            imageLarge = image.createImageUrlSize(ImageSize.Image_640);
        }
        return imageLarge;
    }

    public String getImageSmall() {
        if (imageSmall == null && image != null) {
            imageSmall = image.createImageUrlSize(ImageSize.Image_290);
        }
        return imageSmall;
    }

    public String getImageMini() {
        if (imageMini == null && image != null) {
            imageMini = image.createImageUrlSize(ImageSize.Image_200);
        }
        return imageMini;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getPlayedCount() {
        return playedCount;
    }

    public int getPostCount() {
        return postCount;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setFavored(boolean favored) {
        this.favored = favored;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setPlayedCount(int playedCount) {
        this.playedCount = playedCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
