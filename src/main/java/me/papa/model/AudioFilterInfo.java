/*
 * Describes one audio filter option: button text and image, an integer type read by the prefix,
 * suffix, overlap and magic tests, the audio, tips, a maximum length, tags and a list of users.
 * fromJsonParser fills it from a streaming parser and turns each listed user into an AtInfo. The
 * two erase methods remove this option's own tags and users from collections the caller passes in.
 * The duration is worked out lazily from the WAV file at localAudioPath and cached in
 * audioFilterDuration.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import me.papa.audio.utils.AudioUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class AudioFilterInfo implements Serializable {
    private static final long serialVersionUID = -1833977190239928890L;

    /**
     * exist, localAudioPath, audioId and audioFilterDuration are never set by fromJsonParser; they
     * change only through setters or, for the duration, getAudioFilterDuration.
     */
    private boolean exist = false;

    private int id;

    private String btnText;

    private String btnImage;

    /**
     * Read by prefix (0), suffix (1), overlap (2) and magic (3); it defaults to 0, so a new
     * instance reports prefix() as true, and any other value makes all four false.
     */
    private int type;

    private String extraParam;

    private String audio;

    private String loadingTip;

    private int maxLength;

    private String maxLengthTip;

    private List<String> tags;

    private String localAudioPath;

    private List<AtInfo> atUsers;

    private String audioId;

    /**
     * Cached result of getAudioFilterDuration; zero or less means not yet known.
     */
    private int audioFilterDuration;

    public boolean suffix() {
        return type == 1;
    }

    public boolean prefix() {
        return type == 0;
    }

    public boolean overlap() {
        return type == 2;
    }

    public boolean magic() {
        return type == 3;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getMaxLengthTip() {
        return maxLengthTip;
    }

    public void setMaxLengthTip(String maxLengthTip) {
        this.maxLengthTip = maxLengthTip;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public String getBtnImage() {
        return btnImage;
    }

    public void setBtnImage(String btnImage) {
        this.btnImage = btnImage;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getLoadingTip() {
        return loadingTip;
    }

    public void setLoadingTip(String loadingTip) {
        this.loadingTip = loadingTip;
    }

    public List<AtInfo> getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(List<AtInfo> atUsers) {
        this.atUsers = atUsers;
    }

    /**
     * Same contract as AtInfo.fromJsonParser: the parser must be on START_OBJECT or VALUE_NULL,
     * and null comes back for JSON null or an empty object. Here each branch first advances onto
     * the value, so every loop pass starts on a field name. Keys absent from the JSON leave their
     * defaults, so type stays 0 and prefix() answers true.
     */
    public static AudioFilterInfo fromJsonParser(JsonParser jp) throws JsonParseException, IOException {

        AudioFilterInfo audioFilterInfo = null;

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                if (key == null) {
                    continue;
                }

                if (audioFilterInfo == null) {
                    audioFilterInfo = new AudioFilterInfo();
                }

                if ("btnImage".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.btnImage = jp.getText();
                    }
                    continue;
                }

                if ("maxLengthTip".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.maxLengthTip = jp.getText();
                    }
                    continue;
                }

                if ("maxLength".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        // getIntValue needs a numeric token: a quoted value such as "120" makes
                        // the parser throw, and the exception leaves this method, since nothing
                        // here catches it.
                        audioFilterInfo.maxLength = jp.getIntValue();
                    }
                    continue;
                }

                if ("btnImage".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.btnImage = jp.getText();
                    }
                    continue;
                }

                if ("id".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.id = jp.getIntValue();
                    }
                    continue;
                }

                if ("loadingTip".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.loadingTip = jp.getText();
                    }
                    continue;
                }

                if ("extraParam".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.extraParam = jp.getText();
                    }
                    continue;
                }

                if ("btnText".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.btnText = jp.getText();
                    }
                    continue;
                }

                if ("audio".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.audio = jp.getText();
                    }
                    continue;
                }

                if ("type".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (current != JsonToken.VALUE_NULL) {
                        audioFilterInfo.type = jp.getIntValue();
                    }
                    continue;
                }

                // The value must be an array or null, because entries are read up to its end token.
                // They are appended to any list already present, so a repeated tags key adds to the
                // earlier entries.
                if ("tags".equals(key)) {
                    if (jp.nextToken() == JsonToken.VALUE_NULL) {
                        continue;
                    }
                    if (audioFilterInfo.tags == null) {
                        audioFilterInfo.tags = new ArrayList<String>();
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        String tag = jp.getText();
                        if (tag != null) {
                            audioFilterInfo.tags.add(tag);
                        }
                    }
                    continue;
                }

                // The value must be an array. Each element is handed to UserInfo.fromJsonParser
                // while the parser sits on its first token, and the result becomes an AtInfo with
                // the user's id, name and avatarMid, the UserTypeHelios type value and a null
                // nickname. Users that parse to null are dropped, and new entries are appended to
                // any earlier list.
                if ("atUsers".equals(key)) {
                    jp.nextToken();
                    if (audioFilterInfo.atUsers == null) {
                        audioFilterInfo.atUsers = new ArrayList<AtInfo>();
                    }
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        UserInfo user = UserInfo.fromJsonParser(jp);
                        AtInfo atUser = null;
                        if (user != null) {
                            atUser = new AtInfo(user.getId(), user.getName(),
                                    UserInfo.UserType.UserTypeHelios.getValue(), user.avatarMid(), null);
                        }
                        if (atUser != null) {
                            audioFilterInfo.atUsers.add(atUser);
                        }
                    }
                    continue;
                }

                // Unknown key: advance onto its value and skip it, which passes over a nested
                // object or array whole; a scalar value is already consumed by the advance.
                jp.nextToken();
                jp.skipChildren();
            }
            jp.skipChildren();
        }

        return audioFilterInfo;
    }

    /**
     * Removes from the caller's set, in place, each string that is also one of this option's tags;
     * nothing happens when either side is empty. For tags [a, b] and a set {a, c}, the set ends as
     * {c}. The inner scan stops at the first match, the only one a set can hold.
     */
    public void eraseAudioFilterTag(HashSet<String> tags) {
        if (!CollectionUtils.isEmpty(this.tags)) {
            if (!CollectionUtils.isEmpty(tags)) {
                for (String tag : this.tags) {
                    Iterator<String> iTag = tags.iterator();
                    while (iTag.hasNext()) {
                        String cTag = iTag.next();
                        if (StringUtils.equals(tag, cTag)) {
                            iTag.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes from atInvolve, in place, one entry per user of this option with a matching id,
     * taking only the first match each time. For atUsers ids [5] and atInvolve ids [5, 5, 6], the
     * list ends as [5, 6]. atInvolve must be non-null and support Iterator.remove whenever this
     * option has users.
     */
    public void eraseAudioFilterAtUser(List<AtInfo> atInvolve) {
        if (!CollectionUtils.isEmpty(this.atUsers)) {
            for (AtInfo user : this.atUsers) {
                Iterator<AtInfo> iUser = atInvolve.iterator();
                while (iUser.hasNext()) {
                    AtInfo tmp = iUser.next();
                    if (StringUtils.equals(user.getId(), tmp.getId())) {
                        iUser.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the WAV file only while the cached value is zero or less and a path is set, then
     * stores the result. A file that yields zero or less is read again on the next call; with no
     * path the cached value, possibly 0, is returned.
     */
    public int getAudioFilterDuration() {
        if (audioFilterDuration <= 0) {
            if (localAudioPath != null) {
                audioFilterDuration = AudioUtil.getWavFileDuration(new File(localAudioPath));
            }
        }
        return audioFilterDuration;
    }

    /**
     * Overrides the cached value; zero or less makes the next getAudioFilterDuration call read the
     * file again.
     */
    public void setAudioFilterDuration(int audioFilterDuration) {
        this.audioFilterDuration = audioFilterDuration;
    }

}
