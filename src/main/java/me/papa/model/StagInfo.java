/*
 * Models one stag entry read from JSON. fromJsonParser walks a Jackson object token by token and
 * fills the cover images, count, description, tag, hot flag, icon and gotoPage. loadSerializedList
 * reads a file of such entries into a BaseListResponse, and it registers each parsed entry with
 * the StagStore singleton as it goes. getCoverImage derives a PNG URL at Image_640 from coverV51
 * or cover and keeps it in coverImageUrl, so later calls reuse it. The remaining members are plain
 * accessors.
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

import me.papa.model.response.BaseListResponse;
import me.papa.store.StagStore;

public class StagInfo implements Serializable {

    /**
     * Fixed so that instances written by Java serialization stay readable; changing it makes
     * previously stored objects fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -2984162431960838945L;

    private MultiImageInfo cover;
    private MultiImageInfo coverV51;
    /**
     * count and hot keep 0 and false when the JSON omits them or gives null for them.
     */
    private int count;
    private String description;
    private MultiImageInfo icon;
    private GotoPageInfo gotoPage;
    private String tag;
    private boolean hot;

    /**
     * Cache for getCoverImage. It is not read from JSON and is not reset by setCover or
     * setCoverV51, so the first URL computed is the one returned from then on.
     */
    private String coverImageUrl;

    /**
     * Expects the parser to sit on the object's START_OBJECT token, or on VALUE_NULL, in which
     * case it returns null without consuming anything.
     */
    public static StagInfo fromJsonParser(JsonParser jParser)
            throws IOException {

        // Created lazily on the first field name, so an empty object {} yields null rather than an
        // empty StagInfo.
        StagInfo stagInfo = null;

        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            // Each iteration reads one token. On a FIELD_NAME token the branches below advance
            // once more onto the value, so the next step resumes at the following field or at the
            // closing brace.
            while (jParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jParser.getCurrentName();
                if (fieldName != null) {

                    if (stagInfo == null) {
                        stagInfo = new StagInfo();
                    }

                    if ("cover".equals(fieldName)) {
                        // nextToken moves onto the value. A JSON null leaves the field unchanged,
                        // and an object is handed to MultiImageInfo.fromJsonParser positioned on
                        // its opening token.
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.cover = MultiImageInfo
                                    .fromJsonParser(jParser);
                        }
                    } else if ("coverV51".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.coverV51 = MultiImageInfo
                                    .fromJsonParser(jParser);
                        }
                    } else if ("count".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.count = jParser.getIntValue();
                        }
                    } else if ("description".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.description = jParser.getText();
                        }
                    } else if ("tag".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.tag = jParser.getText();
                        }
                    } else if ("hot".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.hot = jParser.getBooleanValue();
                        }
                    } else if ("gotoPage".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.gotoPage = GotoPageInfo
                                    .fromJsonParser(jParser);
                        }
                    } else if ("icon".equals(fieldName)) {
                        if (JsonToken.VALUE_NULL != jParser.nextToken()) {
                            stagInfo.icon = MultiImageInfo
                                    .fromJsonParser(jParser);
                        }
                    } else {
                        // Unknown keys land here. skipChildren passes over a nested object or
                        // array so its inner fields are not matched as this object's; on a scalar
                        // or field-name token it does nothing and the loop moves on.
                        jParser.skipChildren();
                    }
                }
            }
        }

        return stagInfo;
    }

    /**
     * Returns null when the file is missing or unreadable, or when any exception escapes parsing;
     * the stack trace is printed rather than rethrown.
     */
    public static BaseListResponse<StagInfo> loadSerializedList(File f) {

        BaseListResponse<StagInfo> results = null;

        BufferedInputStream buf = null;
        InputStream ins = null;

        try {
            ins = new FileInputStream(f);
            buf = new BufferedInputStream(ins, 8192);
            JsonFactory factory = new JsonFactory();
            JsonParser jp;

            jp = factory.createJsonParser(buf);
            // Each list element is built by getModelInfo, which parses it and puts it in the
            // shared StagStore before returning it, so loading the cache also fills that store.
            results = new BaseListResponse<StagInfo>() {

                @Override
                public StagInfo getModelInfo(JsonParser jParser) {
                    try {
                        StagInfo st = fromJsonParser(jParser);
                        StagStore.getInstance().put(st);
                        return st;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // No extra setup is applied to an entry after it is parsed.
                @Override
                public void initModelInfo(StagInfo t) {
                }
            };
            // The list is read under the key "stags". jp.close runs only when parsing succeeds,
            // while the finally block closes both streams on every path.
            results.parseCache(jp, "stags");
            jp.close();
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
            // Streams are closed whether parsing succeeded or threw. A failing close is only
            // printed, so it cannot replace the method's result.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return results;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the cover
     */
    public MultiImageInfo getCover() {
        return cover;
    }

    /**
     * Prefers coverV51 over cover and builds a PNG URL at Image_640 from the chosen one. When both
     * are null the result is null and nothing is cached, so the lookup is retried on the next
     * call. Once a URL is cached it is returned even if the covers change later.
     */
    public String getCoverImage() {

        if (coverImageUrl != null) {
            return coverImageUrl;
        }

        if (coverV51 != null) {
            coverImageUrl = coverV51.createImageUrlSize(MultiImageInfo.MultImageType.PNG,
                    ImageSize.Image_640);

        } else if (cover != null) {
            coverImageUrl = cover.createImageUrlSize(MultiImageInfo.MultImageType.PNG,
                    ImageSize.Image_640);
        }

        return coverImageUrl;
    }

    /**
     * @return the coverV51
     */
    public MultiImageInfo getCoverV51() {
        return coverV51;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the gotoPage
     */
    public GotoPageInfo getGotoPage() {
        return gotoPage;
    }

    /**
     * @return the icon
     */
    public MultiImageInfo getIcon() {
        return icon;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the hot
     */
    public boolean isHot() {
        return hot;
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @param cover
     *            the cover to set
     */
    public void setCover(MultiImageInfo cover) {
        this.cover = cover;
    }

    /**
     * @param coverV51
     *            the coverV51 to set
     */
    public void setCoverV51(MultiImageInfo coverV51) {
        this.coverV51 = coverV51;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param gotoPage
     *            the gotoPage to set
     */
    public void setGotoPage(GotoPageInfo gotoPage) {
        this.gotoPage = gotoPage;
    }

    /**
     * @param hot
     *            the hot to set
     */
    public void setHot(boolean hot) {
        this.hot = hot;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(MultiImageInfo icon) {
        this.icon = icon;
    }

    /**
     * @param tag
     *            the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

}
