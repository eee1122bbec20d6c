/*
 * Holds a QQ account's name, nickname and verification status, read from a streaming JSON object
 * whose other fields are skipped; the result is null for a JSON null or an empty object.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.Serializable;

public class QQInfo implements Serializable {
	private static final long serialVersionUID = -3060321330210852394L;
	
	private String name;
	private String nickname;
	private String verifiedReason;
	private boolean verified;

    /**
     * The parser must be on the object's START_OBJECT or on VALUE_NULL; reading stops at the
     * matching END_OBJECT, leaving the parser on it for the caller.
     */
    public static QQInfo fromJsonParser(JsonParser jsonParser) throws IOException {
        QQInfo result = null;
        JsonToken jsonToken = jsonParser.getCurrentToken();

        if (jsonToken != JsonToken.VALUE_NULL) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if (fieldName != null) {

                    if (result == null) {
                        result = new QQInfo();
                    }

                    if ("nickname".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.nickname = jsonParser.getText();
                    } else if ("verifiedReason".equals(fieldName)) {
                        // The token is checked because getText on a JSON null gives the null
                        // token's text, not a Java null; with this check, a null reason stays
                        // null.
                        jsonToken = jsonParser.nextToken();
                        if (jsonToken != JsonToken.VALUE_NULL) {
                            result.verifiedReason = jsonParser.getText();
                        }
					} else if ("verified".equals(fieldName)) {
                        jsonParser.nextToken();
                        // getBooleanValue does not convert: it throws when the value is not true
                        // or false, so a string or number here fails the whole parse.
                        result.verified = jsonParser.getBooleanValue();
                    } else if ("name".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.name = jsonParser.getText();
                    }
                    else {
                        jsonParser.skipChildren();
                    }
                }
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }
    
    public String getNickname() {
		return nickname;
	}

	public boolean getVerified() {
        return verified;
    }

    public String getVerifiedReason() {
        return verifiedReason;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setVerifiedReason(String cert) {
        this.verifiedReason = cert;
    }
}
