/*
 * Holds a named group of channels with optional tags, read from JSON. fromJsonParser walks one
 * object with a streaming Jackson parser: it reads "name" directly, parses each "channels" element
 * through ChannelInfo.fromJsonParser and collects "tags" as text. loadSerializedList opens a file,
 * wraps fromJsonParser in an anonymous BaseListResponse and passes the parser to parseCache under
 * the key "channels". It returns null on any failure.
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
import me.papa.model.response.BaseListResponse;

public class ChannelItemInfo {
    private List<ChannelInfo> channels;
    private String name;

    private List<String> tags;

    public List<ChannelInfo> getChannels() {
        return channels;
    }

    public String getName() {
        return name;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setChannel(final List<ChannelInfo> channel) {
        this.channels = channel;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTags(final List<String> tags) {
        this.tags = tags;
    }

    /**
     * Starts on the object's START_OBJECT, or on VALUE_NULL, which returns null, and ends with the
     * parser on the matching END_OBJECT. Nothing is allocated until the first named token, so an
     * empty object also returns null.
     */
    public static ChannelItemInfo fromJsonParser(final JsonParser jp)
            throws JsonParseException, IOException {
        ChannelItemInfo information = null;

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fieldname = jp.getCurrentName();

                if (fieldname == null) {
                    continue;
                }

                if (information == null) {
                    information = new ChannelItemInfo();
                }

                if ("name".equals(fieldname)) {
                    // Moves onto the value; the name is then taken as that token's text, or null
                    // for a JSON null.
                    jp.nextToken();
                    information.setName(jp.getCurrentToken() == JsonToken.VALUE_NULL ? null
                            : jp.getText());
                } else if ("channels".equals(fieldname)) {
                    // After advancing to the value, a null array leaves channels untouched; a
                    // repeated key appends to the existing list.
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        if (null == information.channels) {
                            information.channels = new ArrayList<ChannelInfo>();
                        }

                        // Each element goes to ChannelInfo.fromJsonParser, which returns null for
                        // a JSON null or an empty object; those are dropped, so [null, {}] adds
                        // nothing.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            final ChannelInfo channelInfo = ChannelInfo
                                    .fromJsonParser(jp);
                            if (channelInfo != null) {
                                information.channels.add(channelInfo);
                            }
                        }
                    }
                } else if ("tags".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        if (information.tags == null) {
                            information.tags = new ArrayList<String>();
                        }

                        // Each element's text becomes a tag; the list is reused when "tags"
                        // repeats, so later values append.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            final String tag = jp.getText();
                            if (tag != null) {
                                information.tags.add(tag);
                            }
                        }
                    }
                } else {
                    // An unknown key reaches here at its name and again at its value; skipChildren
                    // acts only when the value opens an object or array.
                    jp.skipChildren();
                }
            }
        }

        return information;
    }

    /**
     * Loads the file the same way as ChannelInfo.loadSerializedList, but builds ChannelItemInfo
     * elements and gives parseCache the key "channels". It returns null if the file is missing or
     * parsing throws.
     */
    public static BaseListResponse<ChannelItemInfo> loadSerializedList(
            final File file) {
        BaseListResponse<ChannelItemInfo> list = null;
        InputStream is = null;
        BufferedInputStream bis = null;

        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8192);

            final JsonFactory factory = new JsonFactory();
            final JsonParser jp = factory.createJsonParser(bis);
            final BaseListResponse<ChannelItemInfo> listResponse = new BaseListResponse<ChannelItemInfo>() {

                @Override
                public ChannelItemInfo getModelInfo(JsonParser parser) {
                    try {
                        return fromJsonParser(parser);
                    } catch (final JsonParseException e) {
                        e.printStackTrace();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                public void initModelInfo(ChannelItemInfo modelInfo) {
                }
            };

            listResponse.parseCache(jp, "channels");
            list = listResponse;
            jp.close();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally on every path, including after an exception.
            if (bis != null) {
                try {
                    bis.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }
}
