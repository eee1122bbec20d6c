/*
 * Base for paged list responses. Subclasses supply getModelInfo to turn one JSON element into a T,
 * and the shared code fills a paged list, an optional stags list, a timestamp and a blockAuth
 * flag. parseCache finds the top-level "response" field and calls parse with the name of the field
 * that holds the list. parse sends that field to parseLooseList and "stags" to parseStags, and
 * offers other fields to the extraJsonParser hook. initModelInfo runs on each kept element before
 * it is added, and each stag read is also put into the StagStore singleton.
 */
package me.papa.model;

import java.io.IOException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import me.papa.store.StagStore;

public abstract class BaseListResponse<T> {
    /**
     * Reused if already set and created otherwise on the first non-null list value; each parse
     * replaces its list.
     */
    protected LooseListResponse<T> looseListResponse;
    protected LooseListResponse<StagInfo> stags;
    protected long timestamp;
    protected boolean hasBlockAuth;

    /**
     * Unlike the list reader in the stags helper's ad-timeline counterpart, the token after "list"
     * is taken as the array start without a check.
     */
    protected void parseLooseList(final JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            if (looseListResponse == null) {
                looseListResponse = new LooseListResponse<T>();
            }

            final List<T> myList = new ArrayList<T>();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    if ("list".equals(fn)) {
                        jp.nextToken(); // Start array

                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            // A null result drops the element, and initModelInfo is not called for
                            // it.
                            final T p = getModelInfo(jp);

                            if (p != null) {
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

    /**
     * Same walk as parseLooseList, but the elements are StagInfo and each kept one is also stored
     * in StagStore.
     */
    protected void parseStags(final JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            if (stags == null) {
                stags = new LooseListResponse<StagInfo>();
            }

            final List<StagInfo> stagList = new ArrayList<StagInfo>();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    if ("list".equals(fn)) {
                        jp.nextToken(); // Start array
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            final StagInfo p = StagInfo.fromJsonParser(jp);

                            if (p != null) {
                                StagStore.getInstance().put(p);
                                stagList.add(p);
                            }
                        }
                    }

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

            stags.setList(stagList);
        }
    }

    /**
     * Does nothing by default. parse calls it for each field that is neither the list field nor
     * stags: on the name token, and again on the value token when the value was not read. For
     * "count": 5 it runs once on the name and once on the number; for timestamp and blockAuth it
     * runs once, after their value was read. Anything left on an object or array start is skipped
     * afterwards.
     */
    public void extraJsonParser(JsonParser jp, String fieldName) throws IOException {

    }

    public LooseListResponse<T> getLooseListResponse() {
        return looseListResponse;
    }

    /**
     * Called with the parser on an element's first token. It must leave the parser on that
     * element's last token, because the array loop's next nextToken expects the following element
     * or END_ARRAY.
     */
    public abstract T getModelInfo(JsonParser jp);

    public LooseListResponse<StagInfo> getStags() {
        return stags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void initModelInfo(T modelInfo) {

    }

    public boolean isHasBlockAuth() {
        return hasBlockAuth;
    }

    /**
     * When called from parseCache, the current token is the "response" name, so the null test
     * passes and the first nextToken steps onto the response object.
     */
    public void parse(final JsonParser jp, String listField) throws IOException {
        JsonToken token = jp.getCurrentToken();

        if (token != JsonToken.VALUE_NULL) {
            jp.nextToken();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fn = jp.getCurrentName();

                if (fn != null) {

                    // This null test sees the field name token, so a null list value still goes to
                    // parseLooseList, whose own test ignores it.
                    if (listField.equals(fn) && jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jp.nextToken();
                        parseLooseList(jp);
                    } else {
                        // Not an else branch: after timestamp is read, control still passes the
                        // stags test and reaches extraJsonParser with the number as the current
                        // token.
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

    /**
     * hasCurrentToken ends the loop at end of input. Fields other than "response" are skipped when
     * their value token comes round with the same name.
     */
    public void parseCache(final JsonParser jp, String listField) throws IOException {
        String cfn;

        while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
            cfn = jp.getCurrentName();

            if (cfn != null) {
                if ("response".equals(cfn)) {
                    parse(jp, listField);
                }
                jp.skipChildren();
            }
        }
    }

    public void setHasBlockAuth(boolean hasBlockAuth) {
        this.hasBlockAuth = hasBlockAuth;
    }

    public void setLooseListResponse(LooseListResponse<T> looseListResponse) {
        this.looseListResponse = looseListResponse;
    }

    public void setStags(LooseListResponse<StagInfo> stags) {
        this.stags = stags;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
