/*
 * Holds a QQ user's nickname and several profile image URLs, read from a streaming JSON object by
 * matching each field name to one string field. Any other field is skipped with its nested
 * content, and each of the six known fields copies its value token's text. Fields absent from the
 * JSON stay null.
 */
package me.papa.model;

import java.io.IOException;
import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class QQSimpleInfo {
    private String nickname;
    private String figureurl;
    
    private String figureurl_1;
    private String figureurl_2;
    private String figureurl_qq_1;
    private String figureurl_qq_2;
    

    
    /**
     * Expects the parser on START_OBJECT or VALUE_NULL. Returns null for a JSON null and for {},
     * since the instance is created on the first field name. Otherwise it returns at the matching
     * END_OBJECT.
     */
    public static QQSimpleInfo fromJsonParser(final Context context,JsonParser jsonParser) throws IOException {
        QQSimpleInfo result = null;
        JsonToken jsonToken = jsonParser.getCurrentToken();

        if (jsonToken != JsonToken.VALUE_NULL) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if (fieldName != null) {

                    if (result == null) {
                        result = new QQSimpleInfo();
                    }

                    if ("nickname".equals(fieldName)) {
                        jsonParser.nextToken();
                        // getText accepts any scalar token, so a numeric or boolean value is
                        // stored as its text form.
                        result.nickname = jsonParser.getText();
                    } else if ("figureurl".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.figureurl = jsonParser.getText();
                    } else if ("figureurl_1".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.figureurl_1 = jsonParser.getText();
                    }else if ("figureurl_2".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.figureurl_2 = jsonParser.getText();
                    }else if ("figureurl_qq_1".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.figureurl_qq_1 = jsonParser.getText();
                    }else if ("figureurl_qq_2".equals(fieldName)) {
                        jsonParser.nextToken();
                        result.figureurl_qq_2 = jsonParser.getText();
                    }else {
                        // On an unknown name, skipChildren has no effect. On the next pass the
                        // parser sits on that field's value, getCurrentName still returns the
                        // name, and a nested object or array is skipped to its end.
                        jsonParser.skipChildren();
                    }
                }
            }
        }
        return result;
    }

    public String getFigureurl() {
        return figureurl;
    }
    
    public String getFigureurl_qq_2() {
		return figureurl_qq_2;
	}

	public String getFigureurl_qq_1() {
		return figureurl_qq_1;
	}

	public String getFigureurl_2() {
		return figureurl_2;
	}

	public String getFigureurl_1() {
		return figureurl_1;
	}

	public String getNickname() {
		return nickname;
	}


    public void setFigureurl(String figureurl) {
        this.figureurl = figureurl;
    } 
    
    public void setFigureurl_2(String figureurl_2) {
		this.figureurl_2 = figureurl_2;
	}

	public void setFigureurl_1(String figureurl_1) {
		this.figureurl_1 = figureurl_1;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setfigureurl_qq_1(String figureurl_qq_1) {
		this.figureurl_qq_1 = figureurl_qq_1;
	}

	public void setfigureurl_qq_2(String figureurl_qq_2) {
		this.figureurl_qq_2 = figureurl_qq_2;
	}

}
