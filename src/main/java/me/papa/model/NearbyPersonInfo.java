/*
 * Holds one nearby user entry, with an id, an integer distance, an optional selfDistance string
 * and a UserInfo, and builds it from a streaming parser. parse reads only the fields it knows and
 * hands the user object to UserInfo.fromJsonParser. It leaves the parser on the entry's
 * END_OBJECT, so a list loop can call nextToken for the next element.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class NearbyPersonInfo {

    private int distance;
    private String id;
    private String selfDistance;
    private UserInfo user;

    /**
     * Reads one nearby user, {"id", "distance", "selfDistance", "user"}. Expects the parser on the
     * entry's START_OBJECT or on VALUE_NULL. Returns null for JSON null and for an object with no
     * fields. Unknown fields are skipped.
     */
    public static NearbyPersonInfo parse(JsonParser jp) throws IOException {
        NearbyPersonInfo info = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            return info;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // A token without a name is passed over before the lazy creation below, so the
            // instance first appears on the first real field.
            if (fieldName == null) {
                continue;
            }
            if (info == null) {
                info = new NearbyPersonInfo();
            }
            if ("id".equals(fieldName)) {
                jp.nextToken();
                info.id = jp.getText();
            } else if ("distance".equals(fieldName)) {
                jp.nextToken();
                info.distance = jp.getIntValue();
            } else if ("selfDistance".equals(fieldName)) {
                // A JSON null selfDistance keeps the field null instead of storing the text
                // "null".
                if (jp.nextToken() != JsonToken.VALUE_NULL) {
                    info.selfDistance = jp.getText();
                }
            } else if ("user".equals(fieldName)) {
                jp.nextToken();
                info.user = UserInfo.fromJsonParser(jp);
            } else {
                // For an unknown name this pass is a no-op; the following pass lands on the value,
                // which still reports that name, and skips a nested object or array there.
                jp.skipChildren();
            }
        }
        return info;
    }

    public int getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public String getSelfDistance() {
        return selfDistance;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelfDistance(String selfDistance) {
        this.selfDistance = selfDistance;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
