/*
 * Builds a paged list of discoveries and a paged list of stags from JSON, read either from a file
 * or from a parser already inside a larger document. loadFromFile opens the file, and
 * parseResponse scans the top-level object for the "response" field and hands it to parse, which
 * fills both LooseListResponse holders. parseStags shares the stags holder with parse and must run
 * after parse has created it. Discoveries that carry neither users nor posts, as judged by
 * CollectionUtils.isEmpty, are dropped while reading.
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

import me.papa.utils.CollectionUtils;
import me.papa.model.response.LooseListResponse;

/**
 * Paged discoveries of DiscoveryOldInfo plus stags of DailySpankInfo, readable from a live parser or
 * a saved file.
 */
public class DiscoveryListResponse {
    private LooseListResponse discoveries;
    private LooseListResponse stags;

    /**
     * Returns null, after printing the stack trace, when the file cannot be opened or any
     * Exception is thrown while reading, so no Exception escapes to the caller. The finally block
     * closes the buffered stream and then the file stream on every path, while jsonParser.close
     * runs only on the success path before the return.
     */
    public static DiscoveryListResponse loadFromFile(File file) {
        InputStream inputStream = null;
        BufferedInputStream bis = null;

        DiscoveryListResponse discoveryListResponse = null;
        try {
            inputStream = new FileInputStream(file);
            bis = new BufferedInputStream(inputStream, 8 * 1024);

            // parse 文件
            JsonParser jsonParser = new JsonFactory().createJsonParser(bis);

            // The instance is created before parsing, but a failure inside parseResponse lands in
            // a catch, so the caller gets null rather than a partly filled object.
            discoveryListResponse = new DiscoveryListResponse();

            discoveryListResponse.parseResponse(jsonParser);

            jsonParser.close();
            return discoveryListResponse;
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

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public DiscoveryListResponse() {
    }

    /**
     * Expects the parser on the stags value. On JSON null it returns with the list unset;
     * otherwise it reads to the object's END_OBJECT and always sets a list, which is empty when no
     * "list" field appears.
     */
    private void parseStags(JsonParser jsonParser) throws IOException {
        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return;
        }

        List<DailySpankInfo> spankInfos = new ArrayList<DailySpankInfo>();

        DailySpankInfo spankInfo;
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("list".equals(fieldName)) {
                    jsonParser.nextToken();
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        spankInfo = DailySpankInfo.parse(jsonParser);
                        if (spankInfo != null) {
                            spankInfos.add(spankInfo);
                        }
                    }
                }
                if ("nextCursorId".equals(fieldName)) {
                    if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                        stags.setNextCursorId(jsonParser.getText());
                    }
                    continue;
                }
                if ("hasMore".equals(fieldName)) {
                    jsonParser.nextToken();
                    stags.setHasMore(jsonParser.getBooleanValue());
                    continue;
                }

                jsonParser.skipChildren();
            }
        }

        stags.setList(spankInfos);
    }

    /**
     * The loop stops on the top-level END_OBJECT or on a null token, which Jackson returns at end
     * of input, so empty input ends the scan. The first pass lands on the opening brace, which
     * carries no name. For "response" the parser is left on the FIELD_NAME because parse steps
     * onto the value itself; any other field is passed over by stepping onto its value and
     * skipping its children.
     */
    private void parseResponse(JsonParser jsonParser) throws IOException {
        JsonToken token;
        while ((token = jsonParser.nextToken()) != JsonToken.END_OBJECT && token != null) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("response".equals(fieldName)) {
                    parse(jsonParser);
                } else {
                    jsonParser.nextToken();
                    jsonParser.skipChildren();
                }
            }
        }
    }

    public final void parse(JsonParser jsonParser) throws IOException {

        // Holders are reset first, so after parse both getters return non-null holders even when
        // the body is JSON null.
        this.discoveries = new LooseListResponse();
        this.stags = new LooseListResponse();

        jsonParser.nextToken(); // step from the field name onto its value

        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return;
        }

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            if (fieldName != null) {
                if ("discoveries".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();

                        // A null discoveries value leaves the holder's list unset. Example: a list
                        // of three entries where one has users, one has posts and one has neither
                        // yields two discoveries in the stored list.
                        if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            List<DiscoveryOldInfo> discoveryInfos = new ArrayList<DiscoveryOldInfo>();

                            DiscoveryOldInfo recommendInfo;
                            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jsonParser.getCurrentName();
                                if (fieldName != null) {
                                    if ("list".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        // Each pass lands on one element, and DiscoveryOldInfo.fromJsonParser
                                        // consumes it. Null results are skipped before the content
                                        // check below.
                                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                                            recommendInfo = DiscoveryOldInfo.fromJsonParser(jsonParser);
                                            if (recommendInfo != null) {
                                                // 先简单的丢弃不合法的data
                                                if ((!CollectionUtils.isEmpty(recommendInfo.getUsers()))
                                                        || (!CollectionUtils
                                                                .isEmpty(recommendInfo.getPosts()))) {
                                                    discoveryInfos.add(recommendInfo);
                                                }
                                            }
                                        }
                                    }
                                    if ("nextCursorId".equals(fieldName)) {
                                        if (jsonParser.nextToken() != JsonToken.VALUE_NULL) {
                                            discoveries.setNextCursorId(jsonParser.getText());
                                        }
                                        continue;
                                    }
                                    // hasMore must be a JSON boolean; getBooleanValue throws for
                                    // any other token, including null.
                                    if ("hasMore".equals(fieldName)) {
                                        jsonParser.nextToken();
                                        discoveries.setHasMore(jsonParser.getBooleanValue());
                                        continue;
                                    }
                                    jsonParser.skipChildren();
                                }
                            }

                            discoveries.setList(discoveryInfos);
                        }
                    }
                    continue;
                }

                // Steps onto the stags value and lets parseStags handle both a null and an object.
                if ("stags".equals(fieldName)) {
                    if (jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        jsonParser.nextToken();
                        parseStags(jsonParser);
                    }
                    continue;
                }

                jsonParser.skipChildren();
            }
        }
    }

    public LooseListResponse getDiscoveries() {
        return discoveries;
    }

    public LooseListResponse getStags() {
        return stags;
    }

    public void setDiscoveries(LooseListResponse discoveries) {
        this.discoveries = discoveries;
    }

    public void setStags(LooseListResponse stags) {
        this.stags = stags;
    }

}
