/*
 * Reads a JSON response into this object with Jackson's streaming parser: a ttl number plus two
 * paged lists, banner templates under "tpls" and stags under "stags". parse walks the response
 * object and hands each list object to parseTpls or parseStags, which fill the matching
 * LooseListResponse with items, next cursor and hasMore flag. loadSerializedList reads the same
 * data from a file whose root object wraps it under "response", reaching it through parseCache.
 * Each stag read on either path is also put into the shared StagStore.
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
import java.util.ArrayList;
import java.util.List;

import me.papa.store.StagStore;

public class DailyBannerListResponse {

    /**
     * parse does not reset this, so it keeps its old value (0 on a new object) when "ttl" is
     * absent or null.
     */
    private int ttl;
    private LooseListResponse<DailyBannerInfo> tpls;
    private LooseListResponse<StagInfo> stags;

    /**
     * The parser must be on the token that opens the tpls value; on null nothing is set. Otherwise
     * fields are read up to the object's END_OBJECT, where the parser is left for the caller's
     * next nextToken.
     */
    private void parseTpls(JsonParser parser)
            throws IOException {
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            List<DailyBannerInfo> list = new ArrayList<DailyBannerInfo>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = parser.getCurrentName();
                if (fieldname == null)
                    continue;
                if ("list".equals(fieldname)) {
                    parser.nextToken();
                    // The first nextToken moved onto START_ARRAY; each one here lands on an
                    // element's first token, which fromJsonParser consumes, and null results are
                    // dropped.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        DailyBannerInfo bannerInfo = DailyBannerInfo
                                .fromJsonParser(parser);
                        if (bannerInfo != null)
                            list.add(bannerInfo);
                    }

                }
                // Not chained to the "list" branch, so after a list the else runs skipChildren on
                // END_ARRAY, which does nothing.
                if ("nextCursorId".equals(fieldname)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL)
                        tpls.setNextCursorId(parser.getText());
                } else if ("hasMore".equals(fieldname)) {
                    parser.nextToken();
                    tpls.setHasMore(parser.getBooleanValue());
                } else {
                    // On a FIELD_NAME this does nothing; the next pass sees the value token under
                    // the same name and skips a nested object or array whole.
                    parser.skipChildren();
                }
            }
            tpls.setList(list);
        }
    }

    private void parseStags(JsonParser parser)
            throws IOException {
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            List<StagInfo> list = new ArrayList<StagInfo>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = parser.getCurrentName();
                if (fieldname == null)
                    continue;
                if ("list".equals(fieldname)) {
                    parser.nextToken();
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        StagInfo stag = StagInfo.fromJsonParser(parser);
                        if (stag != null) {
                            // Filling the shared store is a side effect of parsing, so a cache
                            // file load fills it too.
                            StagStore.getInstance().put(stag);
                            list.add(stag);
                        }
                    }

                }
                if ("nextCursorId".equals(fieldname)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL)
                        stags.setNextCursorId(parser.getText());
                } else if ("hasMore".equals(fieldname)) {
                    parser.nextToken();
                    stags.setHasMore(parser.getBooleanValue());
                } else {
                    parser.skipChildren();
                }
            }
            stags.setList(list);
        }
    }

    /**
     * Any exception, including a missing file or malformed JSON, prints its stack trace and yields
     * null; finally closes both streams however the try ends.
     */
    public static DailyBannerListResponse loadSerializedList(File file) {
        BufferedInputStream bis = null;
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, 8192);
            JsonFactory jsonFactory = new JsonFactory();
            JsonParser parser = jsonFactory
                    .createJsonParser(bis);
            DailyBannerListResponse response = new DailyBannerListResponse();
            response.parseCache(parser);
            parser.close();
            return response;
        } catch (FileNotFoundException fnfex) {
            fnfex.printStackTrace();
            return null;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public LooseListResponse<StagInfo> getStags() {
        return stags;
    }

    public LooseListResponse<DailyBannerInfo> getTpls() {
        return tpls;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * The parser must sit just before the response value, e.g. on its field name, since the next
     * token is read first. Each call replaces tpls and stags with new holders.
     */
    public void parse(JsonParser parser) throws IOException {
        tpls = new LooseListResponse<DailyBannerInfo>();
        stags = new LooseListResponse<StagInfo>();
        parser.nextToken();
        // E.g. {"ttl":60,"tpls":{"list":[...],"hasMore":true},"stags":null} gives ttl 60, the
        // banners with hasMore true, and a stags holder left as created because parseStags returns
        // on null.
        if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = parser.getCurrentName();
                if (fieldname == null)
                    continue;
                if ("ttl".equals(fieldname)) {
                    if (parser.nextToken() != JsonToken.VALUE_NULL)
                        ttl = parser.getIntValue();
                } else if (("tpls".equals(fieldname))
                        && (parser.getCurrentToken() != JsonToken.VALUE_NULL)) {
                    parser.nextToken();
                    parseTpls(parser);
                } else if (("stags".equals(fieldname))
                        && (parser.getCurrentToken() != JsonToken.VALUE_NULL)) {
                    parser.nextToken();
                    parseStags(parser);
                } else {
                    parser.skipChildren();
                }

            }

        }

    }

    /**
     * Expects {"response":{...}}: the root START_OBJECT has no name and is skipped; after parse
     * returns on the response's END_OBJECT, skipChildren is a no-op, and other fields are skipped
     * as in parse.
     */
    public void parseCache(JsonParser parser) throws IOException
    {
      while (parser.nextToken() != JsonToken.END_OBJECT)
      {
        String fieldName = parser.getCurrentName();
        if (fieldName == null)
        continue;
        if ("response".equals(fieldName))
          parse(parser);
        parser.skipChildren();
      }
    }

    public void setStags(
            LooseListResponse<StagInfo> stags) {
        this.stags = stags;
    }

    public void setTpls(
            LooseListResponse<DailyBannerInfo> tpls) {
        this.tpls = tpls;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
