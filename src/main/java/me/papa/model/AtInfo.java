/*
 * Represents one referenced user by id, name, nickname, type and avatar, plus three display-only
 * fields (selected, separator, separatorText) that fromJsonParser never reads and
 * AtJson.Serializer never writes. A single object is read token by token with fromJsonParser,
 * lists are read from and written to strings through the CustomObjectMapper singleton, and
 * AtJson.Serializer fixes the written shape, leaving out empty optional strings. Equality rests on
 * the id alone.
 */
package me.papa.model;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.StringUtils;

public class AtInfo implements Serializable {

    private static final long serialVersionUID = -2424802072042150800L;

    /**
     * uid
     */
    private String id;

    private String name;

    private String nickname;

    private String type;

    private String avatar;

    private boolean selected;

    private boolean separator;

    private String separatorText;

    /**
     * Argument order differs from field order: nickname comes last, after avatar, so callers
     * without a nickname pass null there, as AudioFilterInfo.fromJsonParser does.
     */
    public AtInfo(String id, String name, String type, String avatar, String nickname) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.avatar = avatar;
        this.nickname = nickname;
    }

    public AtInfo() {

    }

    public String getSeparatorText() {
        return separatorText;
    }

    public void setSeparatorText(String separatorText) {
        this.separatorText = separatorText;
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares only ids through StringUtils.equals, so two entries with the same id but different
     * names or selection state are equal, and List.remove or indexOf match by id. Any other object
     * type falls to Object.equals, which is identity and so false here.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AtInfo) {
            return StringUtils.equals(((AtInfo) o).getId(), getId());
        }
        return super.equals(o);
    }

    /**
     * Expects the parser on the object's START_OBJECT token, or on VALUE_NULL, in which case null
     * is returned without moving. The instance is made only when the first named token is met, so
     * an empty object also yields null. Known values are read with getText, so a numeric id such
     * as 42 is stored as "42".
     */
    public static AtInfo fromJsonParser(JsonParser jp) throws IOException {

        AtInfo atInfo = null;

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {

                String key = jp.getCurrentName();
                if (key == null) {
                    continue;
                }

                if (atInfo == null) {
                    atInfo = new AtInfo();
                }

                if ("id".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (JsonToken.VALUE_NULL != current) {
                        atInfo.id = jp.getText();
                    }
                    continue;
                }
                if ("name".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (JsonToken.VALUE_NULL != current) {
                        atInfo.name = jp.getText();
                    }
                    continue;
                }
                if ("type".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (JsonToken.VALUE_NULL != current) {
                        atInfo.type = jp.getText();
                    }
                    continue;
                }
                if ("avatar".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (JsonToken.VALUE_NULL != current) {
                        atInfo.avatar = jp.getText();
                    }
                    continue;
                }
                if ("nickname".equals(key)) {
                    JsonToken current = jp.nextToken();
                    if (JsonToken.VALUE_NULL != current) {
                        atInfo.nickname = jp.getText();
                    }
                    continue;
                }

                // Reached for unknown keys. On the field-name token skipChildren does nothing; the
                // next pass moves to the value, whose current name is still the unknown key, so
                // this line runs again and skips a nested object or array whole, while a scalar
                // needs no skipping.
                jp.skipChildren();
            }
        }

        return atInfo;
    }

    /**
     * Parses the whole string into a tree and lets the mapper's readArrayList build AtInfo objects
     * from it. If either step throws, the trace is printed and the empty list made at the start is
     * returned.
     */
    public static List<AtInfo> loadserializedList(String serialized) {
        List<AtInfo> list = new ArrayList<AtInfo>();

        CustomObjectMapper mapper = CustomObjectMapper.getInstance();
        try {
            JsonNode root = mapper.readValue(serialized, JsonNode.class);
            list = mapper.readArrayList(root, AtInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the empty string, not null, when encoding throws.
     */
    public static String serialized(List<AtInfo> atInvolve) {
        CustomObjectMapper mapper = CustomObjectMapper.getInstance();
        String result = "";
        try {
            result = mapper.writeValueAsString(atInvolve);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes only the map's values, in the map's iteration order, as a JSON array; the keys are
     * dropped. values() is called outside the try, so a null map throws NullPointerException
     * rather than returning "".
     */
    public static String serialized(Map<String, AtInfo> atInvolve) {
        List<AtInfo> list = new ArrayList<AtInfo>(atInvolve.values());
        CustomObjectMapper mapper = CustomObjectMapper.getInstance();
        String result = "";
        try {
            result = mapper.writeValueAsString(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static class AtJson {
        /**
         * id is always written, even when null, while name, nickname, type and avatar are written
         * only when TextUtils.isEmpty is false, that is neither null nor zero-length. For example
         * new AtInfo("7", "", null, null, "nick") comes out as {"id":"7","nickname":"nick"}.
         */
        public static class Serializer extends JsonSerializer<AtInfo> {
            @Override
            public void serialize(final AtInfo atInfo, final JsonGenerator jgen, final SerializerProvider provider)
                    throws IOException {
                jgen.writeStartObject();
                jgen.writeStringField("id", atInfo.getId());
                if (!TextUtils.isEmpty(atInfo.getName())) {
                    jgen.writeStringField("name", atInfo.getName());
                }

                if (!TextUtils.isEmpty(atInfo.getNickname())) {
                    jgen.writeStringField("nickname", atInfo.getNickname());
                }

                if (!TextUtils.isEmpty(atInfo.getType())) {
                    jgen.writeStringField("type", atInfo.getType());
                }

                if (!TextUtils.isEmpty(atInfo.getAvatar())) {
                    jgen.writeStringField("avatar", atInfo.getAvatar());
                }

                jgen.writeEndObject();
            }
        }
    }
}
