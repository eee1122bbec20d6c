/*
 * Holds one feed advertisement: parsed fields (id, url, tag, link, statistics string, goto-page
 * target and third-party stats) plus two client-side fields that fromJsonParser never sets.
 * Parsing follows the same lazy pattern as the other models. The parser must sit on the object's
 * start token or on a JSON null, reading stops at the matching END_OBJECT, and a JSON null or an
 * empty object yields null. Because the class is Serializable, GotoPageInfo and ThirdStats must
 * also be serializable for an instance to be serialized.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class FeedAdItemInfo implements Serializable {
    private static final long serialVersionUID = 6757515921350449476L;
    private String id;
    private String url;
    private GotoPageInfo gotoPage;
    private ThirdStats thirdStats;
    private String tag;
    private String link;
    private String statistics;
    private String bigImageUrl;
    private boolean isDailySpank;

    public static FeedAdItemInfo fromJsonParser(JsonParser parser) throws IOException {
        FeedAdItemInfo feedAd = null;

        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            JsonToken token = null;
            // Unknown keys take two passes. skipChildren does nothing on the FIELD_NAME, and it
            // skips the nested structure when the next pass reaches the value under the same name.
            // A repeated key overwrites the earlier value.
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                String key = parser.getCurrentName();
                if (key == null) {
                    continue;
                }
                if (feedAd == null) {
                    feedAd = new FeedAdItemInfo();
                }
                if ("url".equals(key)) {
                    parser.nextToken();
                    feedAd.setUrl(parser.getText());
                } else if ("thirdStats".equals(key)) {
                    parser.nextToken();
                    feedAd.setThirdStats(ThirdStats.fromJsonParser(parser));
                } else if ("id".equals(key)) {
                    parser.nextToken();
                    // getValueAsString accepts both string and numeric ids, turning a number such
                    // as 42 into "42".
                    feedAd.setId(parser.getValueAsString());
                } else if ("tag".equals(key)) {
                    parser.nextToken();
                    feedAd.setTag(parser.getText());
                } else if ("link".equals(key)) {
                    parser.nextToken();
                    feedAd.setLink(parser.getText());
                } else if ("statistics".equals(key)) {
                    parser.nextToken();
                    feedAd.setStatistics(parser.getText());
                } else if ("gotoPage".equals(key)) {
                    // A JSON null leaves gotoPage null without calling GotoPageInfo's parser. Any
                    // other token is handed over as the start of that object.
                    if (parser.nextToken()!=JsonToken.VALUE_NULL) {
                        feedAd.setGotoPage(GotoPageInfo.fromJsonParser(parser));
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }
        return feedAd;
    }

    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }

    public String getId() {
        return id;
    }

    public ThirdStats getThirdStats() {
        return thirdStats;
    }

    public String getUrl() {
        return url;
    }

    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setThirdStats(ThirdStats thirdStats) {
        this.thirdStats = thirdStats;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getStatistics() {
        return statistics;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    /**
     * Set on the client (AdPagerAdapter) when the ad's tag names a daily spank; not parsed.
     */
    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public boolean getIsDailySpank() {
        return isDailySpank;
    }

    /**
     * fromJsonParser never sets this, so parsed instances report false until this setter is
     * called.
     */
    public void setIsDailySpank(boolean isDailySpank) {
        this.isDailySpank = isDailySpank;
    }
}
