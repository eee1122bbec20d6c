/*
 * Specialises paged list parsing for FeedInfo elements. Each kept post records its position in the
 * list, and a "topPost" field inside the response is read into a separate feed. Subclasses still
 * supply getModelInfo, and the parse override repeats the base handling of stags, timestamp,
 * blockAuth and extraJsonParser.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

public abstract class ChannelFeedListResponse extends
        BaseListResponse<FeedInfo> {
    /**
     * Null unless the response contains a topPost field.
     */
    protected FeedInfo topFeed;

    @Override
    protected void parseLooseList(final JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            if (looseListResponse == null) {
                looseListResponse = new LooseListResponse<FeedInfo>();
            }

            final List<FeedInfo> myList = new ArrayList<FeedInfo>();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    if ("list".equals(fn)) {
                        jp.nextToken(); // Start array

                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            final FeedInfo p = getModelInfo(jp);

                            if (p != null) {
                                // The index is the count of elements kept so far, so dropped nulls
                                // leave no gaps: for a, a dropped element and b, a gets 0 and b
                                // gets 1. It is set before initModelInfo, so that hook can already
                                // read it.
                                p.getPost().setListIndex(myList.size());                                
                                initModelInfo(p);

                                myList.add(p);
                            }
                        }
                    }

                    if ("nextCursorId".equals(fn)) {
                        if (jp.nextToken() != JsonToken.VALUE_NULL) {
                            looseListResponse.setNextCursorId(jp.getText());
                        }
                    } else if ("hasMore".equals(fn)) {
                        jp.nextToken();
                        looseListResponse.setHasMore(jp.getBooleanValue());
                    }  else {
                        jp.skipChildren();
                    }
                }
            }

            looseListResponse.setList(myList);
        }
    }

    public FeedInfo getTopFeed() {
        return topFeed;
    }

    @Override
    public void parse(final JsonParser jp, String listField) throws IOException {
        // Unlike the base parse, this advances first and tests the value token itself, so a null
        // response value skips the loop entirely.
        JsonToken token = jp.nextToken();

        if (token != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {
                    
                    // The null test sees the field name token; a null list value is ignored inside
                    // parseLooseList.
                    if (listField.equals(fn) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jp.nextToken();
                        parseLooseList(jp);
                    } else {
                                               
                        // Not an else branch: after the top post is read, extraJsonParser and
                        // skipChildren still run with the parser where FeedInfo left it.
                        if ("topPost".equals(fn)) {
                            jp.nextToken();
                            topFeed = FeedInfo.fromJsonParser(jp);
                        }
                        
                        if ("timestamp".equals(fn)) {
                            jp.nextToken();
                            timestamp = jp.getLongValue();
                        }

                        if ("stags".equals(fn) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                            jp.nextToken();
                            parseStags(jp);
                        } else {
                            if ("blockAuth".equals(fn)) {
                                jp.nextToken();
                                // blockAuth, like timestamp, is read here and then still offered
                                // to extraJsonParser with its value as the current token.
                                hasBlockAuth = jp.getBooleanValue();                                
                            }                                
                            extraJsonParser(jp, fn);

                            jp.skipChildren();
                        }
                    }
                }
            }
        }
    }

    public void setTopFeed(FeedInfo topFeed) {
        this.topFeed = topFeed;
    }

}
