/*
 * Models one feed card (image URL, button text, description, position index, goto-page target and
 * third-party stats) and rebuilds lists of cards from a cached JSON file. fromJsonParser consumes
 * one object from a streaming parser that sits on the object's start token or on a JSON null, and
 * stops at the matching END_OBJECT. loadSerializedList wraps that method in an anonymous
 * BaseListResponse and gives the file's parser to its parseCache under the key "feedCards".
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

import me.papa.model.response.BaseListResponse;

public class FeedCardInfo {
    private int index;
    private String buttonText;
    private String description;
    private String imageUrl;
    private GotoPageInfo gotoPage;
    private ThirdStats thirdStats;

    /**
     * Returns null for a JSON null or for an object with no fields, because the instance is only
     * created on the first named token. A repeated key overwrites the earlier value.
     */
    public static FeedCardInfo fromJsonParser(JsonParser parser) throws IOException {
        FeedCardInfo cardInfo = null;

        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            JsonToken token = null;
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                String key = parser.getCurrentName();
                if (key == null) {
                    continue;
                }
                if (cardInfo == null) {
                    cardInfo = new FeedCardInfo();
                }

                if ("imageUrl".equals(key)) {
                    parser.nextToken();
                    cardInfo.setImageUrl(parser.getText());
                } else if ("buttonText".equals(key)) {
                    parser.nextToken();
                    cardInfo.setButtonText(parser.getText());
                } else if ("gotoPage".equals(key)) {
                    // Unlike FeedAdItemInfo, this hands the gotoPage token to GotoPageInfo's
                    // parser even when it is a JSON null.
                    parser.nextToken();
                    cardInfo.setGotoPage(GotoPageInfo.fromJsonParser(parser));
                } else if ("description".equals(key)) {
                    parser.nextToken();
                    cardInfo.setDescription(parser.getText());
                } else if ("index".equals(key)) {
                    // getIntValue throws on a non-numeric value. A missing "index" leaves the
                    // index at 0.
                    parser.nextToken();
                    cardInfo.setIndex(parser.getIntValue());
                } else if ("thirdStats".equals(key)) {
                    parser.nextToken();
                    cardInfo.setThirdStats(ThirdStats.fromJsonParser(parser));
                } else {
                    // For an unknown key this pass is on the FIELD_NAME, where skipChildren does
                    // nothing. The next pass reaches the value under the same key and skips its
                    // nested content.
                    parser.skipChildren();
                }
            }

        }

        return cardInfo;
    }

    /**
     * If the file is missing or reading fails, the error is printed and null is returned. The
     * buffered and file streams are closed in finally on every path, while the parser is closed
     * only on success.
     */
    public static BaseListResponse<FeedCardInfo> loadSerializedList(File file) {
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8 * 1024);
            JsonParser parser = new JsonFactory().createJsonParser(bis);
            BaseListResponse<FeedCardInfo> response = new BaseListResponse<FeedCardInfo>() {
                @Override
                public void initModelInfo(FeedCardInfo modelInfo) {

                }

                @Override
                public FeedCardInfo getModelInfo(JsonParser parser) {
                    FeedCardInfo feedCardInfo = null;
                    try {
                        feedCardInfo = FeedCardInfo.fromJsonParser(parser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return feedCardInfo;
                }

            };

            response.parseCache(parser, "feedCards");
            parser.close();

            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // bis.close() already closed is, and a second close on a closed stream has no effect.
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

    public String getButtonText() {
        return buttonText;
    }

    public String getDescription() {
        return description;
    }

    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIndex() {
        return index;
    }

    public ThirdStats getThirdStats() {
        return thirdStats;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThirdStats(ThirdStats thirdStats) {
        this.thirdStats = thirdStats;
    }
}
