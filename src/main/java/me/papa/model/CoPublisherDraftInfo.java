/*
 * Holds a draft record with an id, image, audio, creation time, tags, user and photo template id.
 * fromJsonParser builds it by walking one object and handing the nested "image", "audio" and
 * "user" values to their own parsers. getUser swaps the stored user for AuthHelper's current-user
 * object when the ids match, so callers see that shared instance.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.service.AuthHelper;

public class CoPublisherDraftInfo {

    /**
     * Expects START_OBJECT or VALUE_NULL. It returns null for a null value or for an object with
     * no fields, and leaves the parser on the closing END_OBJECT. Each known key advances to its
     * value first, and a JSON null skips the setter, so that field keeps its default.
     */
    public static CoPublisherDraftInfo fromJsonParser(final JsonParser jp)
            throws JsonParseException, IOException {
        CoPublisherDraftInfo information = null;

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fieldname = jp.getCurrentName();

                if (fieldname == null)
                    continue;

                if (information == null) {
                    information = new CoPublisherDraftInfo();
                }

                if ("id".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        information.setId(jp.getText());
                    }
                } else if ("image".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        final MultImageInfo imageInfo = MultImageInfo
                                .fromJsonParser(jp);
                        information.setImage(imageInfo);
                    }
                } else if ("audio".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        final AudioInfo audioInfo = AudioInfo.fromJsonParser(jp);
                        information.setAudio(audioInfo);
                    }
                } else if ("createTime".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        // getLongValue throws JsonParseException on a non-numeric value, which
                        // aborts the whole parse; an absent or null createTime stays 0.
                        information.setCreateTime(jp.getLongValue());
                    }
                } else if ("tags".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        // A fresh list replaces any earlier "tags" value, and each element's text
                        // is kept as-is with no null filtering.
                        final List<String> tags = new ArrayList<String>();
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            tags.add(jp.getText());
                        }

                        information.setTags(tags);
                    }
                } else if ("user".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        final UserInfo userInfo = UserInfo.fromJsonParser(jp);
                        information.setUser(userInfo);
                    }
                } else if ("photoTemplateId".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        information.setPhotoTemplateId(jp.getText());
                    }
                } else {
                    // An unknown key is visited at its name and again at its value; skipChildren
                    // acts only when the value opens an object or array.
                    jp.skipChildren();
                }
            }
        }

        return information;
    }

    private String id;
    private MultImageInfo image;
    private AudioInfo audio;
    private long createTime;
    private List<String> tags;
    private UserInfo user;

    private String photoTemplateId;

    public AudioInfo getAudio() {
        return audio;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public MultImageInfo getImage() {
        return image;
    }

    public String getPhotoTemplateId() {
        return photoTemplateId;
    }

    public List<String> getTags() {
        return tags;
    }

    public UserInfo getUser() {
        // When the stored user is the current user, the field is overwritten with AuthHelper's
        // user object. This getter therefore changes state, and the parsed user object is gone
        // after the first matching call.
        if (user != null) {
            if (AuthHelper.getInstance().isCurrentUser(user.getId())) {
                user = AuthHelper.getInstance().getCurrentUser();
            }
        }

        return user;
    }

    public void setAudio(final AudioInfo audio) {
        this.audio = audio;
    }

    public void setCreateTime(final long createTime) {
        this.createTime = createTime;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setImage(final MultImageInfo image) {
        this.image = image;
    }

    public void setPhotoTemplateId(final String photoTemplateId) {
        this.photoTemplateId = photoTemplateId;
    }

    public void setTags(final List<String> tags) {
        this.tags = tags;
    }

    public void setUser(final UserInfo user) {
        this.user = user;
    }

}
