/*
 * Reads a cached JSON document and keeps what its "response" object holds: a close flag, a ttl
 * number, a paged list of ad items and a paged list of stags. loadSerializedList opens the file
 * and hands the parser to parseCache. parseCache walks the top-level object and calls parse when
 * it reaches the "response" field name. parse replaces both list holders with fresh ones, then
 * hands each list object to a helper that fills its list, nextCursorId and hasMore. Each stag that
 * is read is also put into the shared StagStore singleton as it is parsed.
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.papa.store.StagStore;

public class AdTimelineResponse implements Serializable{
    private static final long serialVersionUID = 1313381369688406996L;

    private boolean timelineShowClose;
    /**
     * Copied from the response's ttl number; it stays 0 when the field is absent or null.
     */
    private int ttl;
    /**
     * Null until parse runs, so a file whose top level has no "response" field leaves both list
     * holders null.
     */
    private LooseListResponse<FeedAdItemInfo> timelineAds;
    private LooseListResponse<StagInfo> stags;

    /**
     * Expects the parser on the stags value and writes into the stags field, which parse creates
     * just before calling it. A null value returns at once and leaves the holder's list unset.
     */
    private void parseStags(final JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            final List<StagInfo> stagList = new ArrayList<StagInfo>();

            // Each pass starts on a field name, or on the value of a field that was not consumed,
            // which still reports the same name. skipChildren below only moves on an object or
            // array start, so a nested unknown value is skipped on its second pass.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    if ("list".equals(fn)) {
                        // Anything other than an array, such as null, is not read here; when it is
                        // an object or array the skipChildren below steps over it.
                        if (jp.nextToken() == JsonToken.START_ARRAY) { // Start array
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                // The parser sits on the element's first token; elements that come
                                // back null are dropped, and kept ones are stored in StagStore
                                // before they join the list.
                                final StagInfo p = StagInfo.fromJsonParser(jp);

                                if (p != null) {
                                    StagStore.getInstance().put(p);
                                    stagList.add(p);
                                }
                            }
                        }
                    }

                    // A separate if, so a "list" field also reaches this chain; its current token
                    // is then END_ARRAY, on which the final skipChildren does nothing.
                    if ("nextCursorId".equals(fn)) {
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            stags.setNextCursorId(jp.getText());
                        }
                    } else if ("hasMore".equals(fn)) {
                        jp.nextToken();
                        stags.setHasMore(jp.getBooleanValue());
                    }  else {
                        jp.skipChildren();
                    }
                }
            }

            // The list is set as a whole after the loop, so an empty array gives an empty list.
            stags.setList(stagList);
        }
    }

    /**
     * Same walk as parseStags, but it fills the holder passed in and stores nothing in StagStore.
     */
    private void parseTimelineAds(final JsonParser jp, LooseListResponse<FeedAdItemInfo> down) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            final List<FeedAdItemInfo> myList = new ArrayList<FeedAdItemInfo>();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    if ("list".equals(fn)) {
                        if (jp.nextToken() == JsonToken.START_ARRAY) { // Start array
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                final FeedAdItemInfo p = FeedAdItemInfo.fromJsonParser(jp);

                                if (p != null) {
                                    myList.add(p);
                                }
                            }
                        }
                    }

                    if ("nextCursorId".equals(fn)) {
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            down.setNextCursorId(jp.getText());
                         }
                    } else if ("hasMore".equals(fn)) {
                        jp.nextToken();
                        down.setHasMore(jp.getBooleanValue());
                    }  else {
                        jp.skipChildren();
                    }
                }
            }
            down.setList(myList);
        }
    }

    /**
     * Returns null, after printing the stack trace, when the file is missing or reading or parsing
     * throws. Example of the expected shape:
     * {"response":{"ttl":300,"timelineShowClose":true,"timelineAds":{"list":[...],"nextCursorId":"x","hasMore":false},"stags":{...}}}.
     */
    public static AdTimelineResponse loadSerializedList(File file) {
        JsonFactory f = new JsonFactory();
        InputStream is = null;
        BufferedInputStream bis = null;
        AdTimelineResponse response = null;

        try {
            is = new FileInputStream(file);

            bis = new BufferedInputStream(is, 8192);

            JsonParser jp = f.createJsonParser(bis);
            response = new AdTimelineResponse();
            response.parseCache(jp);
            jp.close(); // ensure resources get cleaned up timely and properly
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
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

        return response;
    }


    public LooseListResponse<StagInfo> getStags() {
        return stags;
    }

    public LooseListResponse<FeedAdItemInfo> getTimelineAds() {
        return timelineAds;
    }

    public boolean getTimelineShowClose() {
        return timelineShowClose;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * Expects the current token to be the "response" field name, where parseCache leaves it. The
     * first nextToken steps onto its value, and a null value leaves both fresh holders without a
     * list.
     */
    public void parse(final JsonParser jp) throws IOException {
        timelineAds = new LooseListResponse<FeedAdItemInfo>();
        stags = new LooseListResponse<StagInfo>();
        jp.nextToken();

        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                // For timelineShowClose and ttl, the condition itself advances to the value. A
                // null value then fails every branch and reaches skipChildren, which does nothing
                // on a scalar, so the next nextToken moves on to the following field.
                if (fn != null) {
                    // On the timelineAds and stags field names the VALUE_NULL test always passes.
                    // A null object there is caught inside the helper instead.
                    if( "timelineShowClose".equals(fn) && jp.nextToken() != JsonToken.VALUE_NULL) {
                        timelineShowClose = jp.getBooleanValue();
                    }
                    else if( "ttl".equals(fn) && jp.nextToken() != JsonToken.VALUE_NULL) {
                        ttl = jp.getIntValue();
                    } else if ("timelineAds".equals(fn) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jp.nextToken();
                        parseTimelineAds(jp, timelineAds);
                    } else if ("stags".equals(fn) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jp.nextToken();
                        parseStags(jp);
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        }
    }

    /**
     * Walks the top level from the start of input; hasCurrentToken ends the loop if input runs out
     * before a closing brace. Any field other than "response" is met twice, on its name and then
     * on its value, and skipChildren skips the value on the second pass. After parse returns, the
     * parser is on END_OBJECT, where skipChildren does nothing.
     */
    public void parseCache(final JsonParser jp) throws IOException {
        String cfn;

        while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
            cfn = jp.getCurrentName();

            if (cfn != null) {
                if ("response".equals(cfn)) {
                    parse(jp);
                }
                jp.skipChildren();
            }
        }
    }

    public void setStags(LooseListResponse<StagInfo> stags) {
        this.stags = stags;
    }

    public void setTimelineAds(LooseListResponse<FeedAdItemInfo> timelineAds) {
        this.timelineAds = timelineAds;
    }

    public void setTimelineShowClose(boolean timelineShowClose) {
        this.timelineShowClose = timelineShowClose;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

}
