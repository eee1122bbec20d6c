/*
 * Holds one channel entry: its detail, its sub-channels, an icon resource for built-in entries and
 * separator fields. fromJsonParser builds an instance from a streaming Jackson parser positioned
 * at an object, passing the nested "channel" value to ChannelDetailInfo and each "subChannels"
 * element to SubChannelInfo. loadSerializedList reads a JSON file into a BaseListResponse by
 * giving parseCache the key "menu" and an anonymous subclass whose getModelInfo calls
 * fromJsonParser. loadDefaultContent builds a fixed list from app resources and parses nothing.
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

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;

public class ChannelInfo implements Serializable {

    private static final long serialVersionUID = 8309894767292151354L;

    private ChannelDetailInfo channelDetailInfo;
    private List<SubChannelInfo> subChannels;

    /**
     * fromJsonParser never sets this, so parsed instances keep 0; only loadDefaultContent fills it
     * from its icon table.
     */
    private int defaultIconRes;

    /**
     * Neither the parser nor the loaders set the separator fields, so they stay false and null
     * unless a caller uses the setters.
     */
    private boolean seperator;
    private String seperatorTitle;

    public ChannelDetailInfo getChannelDetailInfo() {
        return channelDetailInfo;
    }

    public int getDefaultIconRes() {
        return defaultIconRes;
    }

    public String getSeperatorTitle() {
        return seperatorTitle;
    }

    public List<SubChannelInfo> getSubChannels() {
        return subChannels;
    }

    public boolean isSeperator() {
        return seperator;
    }

    public void setChannelDetailInfo(final ChannelDetailInfo channelDetailInfo) {
        this.channelDetailInfo = channelDetailInfo;
    }

    public void setDefaultIconRes(final int defaultIconRes) {
        this.defaultIconRes = defaultIconRes;
    }

    public void setSeperator(final boolean seperator) {
        this.seperator = seperator;
    }

    public void setSeperatorTitle(final String seperatorTitle) {
        this.seperatorTitle = seperatorTitle;
    }

    public void setSubChannels(final ArrayList<SubChannelInfo> subChannels) {
        this.subChannels = subChannels;
    }

    /**
     * Expects the parser on the object's START_OBJECT, or on VALUE_NULL, which returns null
     * without reading further. The instance is created on the first named token, so {} also yields
     * null. Reading stops at the matching END_OBJECT and leaves the parser there for the caller's
     * next nextToken.
     */
    public static ChannelInfo fromJsonParser(final JsonParser jp)
            throws JsonParseException, IOException {
        ChannelInfo information = null;

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String fieldname = jp.getCurrentName();
                if (fieldname == null)
                    continue;

                if (information == null) {
                    information = new ChannelInfo();
                }

                if ("channel".equals(fieldname)) {
                    // Advances onto the value; a JSON null leaves channelDetailInfo unset.
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        final ChannelDetailInfo channelDetailInfo = ChannelDetailInfo
                                .fromJsonParser(jp);
                        information.setChannelDetailInfo(channelDetailInfo);
                    }
                } else if ("subChannels".equals(fieldname)) {
                    if (jp.nextToken() != JsonToken.VALUE_NULL) {
                        // A repeated "subChannels" key appends to the list already built rather
                        // than replacing it.
                        if (information.subChannels == null) {
                            information.subChannels = new ArrayList<SubChannelInfo>();
                        }

                        // Each element is handed to SubChannelInfo while the parser sits on its
                        // first token; null results are dropped, so the list can be shorter than
                        // the array.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            final SubChannelInfo subChannelInfo = SubChannelInfo
                                    .fromJsonParser(jp);
                            if (subChannelInfo != null) {
                                information.subChannels.add(subChannelInfo);
                            }
                        }
                    }
                } else {
                    // An unknown key passes through here twice: once at its name, where
                    // skipChildren does nothing, and once at its value, where skipChildren jumps
                    // over a nested object or array whole and leaves scalars as they are.
                    jp.skipChildren();
                }
            }
        }
        return information;
    }

    /**
     * Returns null if the file cannot be opened or any exception escapes parsing; errors are only
     * printed and never rethrown. list is assigned only after parseCache returns, so a failed
     * parse never yields a partly filled response.
     */
    public static BaseListResponse<ChannelInfo> loadSerializedList(
            final File file) {
        BaseListResponse<ChannelInfo> list = null;
        InputStream is = null;
        BufferedInputStream bis = null;

        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is, 8192);

            final JsonFactory factory = new JsonFactory();
            final JsonParser jp = factory.createJsonParser(bis);
            final BaseListResponse<ChannelInfo> listResponse = new BaseListResponse<ChannelInfo>() {

                @Override
                public ChannelInfo getModelInfo(final JsonParser parser) {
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
                public void initModelInfo(final ChannelInfo modelInfo) {
                }
            };

            listResponse.parseCache(jp, "menu");
            list = listResponse;
            jp.close();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, so the file is released on every path, including
            // after an exception.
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

    /**
     * Builds a one-page list of placeholder channels from the string array resource. The wrapper's
     * getModelInfo returns null because nothing is parsed here.
     */
    public static BaseListResponse<ChannelInfo> loadDefaultContent() {
        final BaseListResponse<ChannelInfo> baseListResponse = new BaseListResponse<ChannelInfo>() {

            @Override
            public ChannelInfo getModelInfo(JsonParser parser) {
                return null;
            }

            @Override
            public void initModelInfo(ChannelInfo modelInfo) {
            }
        };

        final LooseListResponse<ChannelInfo> listResponse = new LooseListResponse<ChannelInfo>();
        final List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
        final String[] channelTitles = AppContext.getContext()
                .getResources()
                .getStringArray(R.array.discovery_channel_default);
        // Icons pair with titles by index: the title at index 0 gets channel_gaoxiao and the title
        // at index 25 gets channel_weizhi. The table holds 26 entries, so the title array may hold
        // at most 26 items or the loop throws ArrayIndexOutOfBoundsException.
        final int[] channelIcons = new int[] { R.drawable.channel_gaoxiao,
                R.drawable.channel_qinggan, R.drawable.channel_mingxing,
                R.drawable.channel_yinyue, R.drawable.channel_zhongyi,
                R.drawable.channel_xinwen, R.drawable.channel_xiaoshuo,
                R.drawable.channel_renwen, R.drawable.channel_pingshu,
                R.drawable.channel_guangbo, R.drawable.channel_diantai,
                R.drawable.channel_chongwu, R.drawable.channel_jiangzuo,
                R.drawable.channel_ertong, R.drawable.channel_shangye,
                R.drawable.channel_yueyu, R.drawable.channel_xinli,
                R.drawable.channel_yingyu, R.drawable.channel_wenxue,
                R.drawable.channel_peiyin, R.drawable.channel_waiyu,
                R.drawable.channel_sheying, R.drawable.channel_meinv,
                R.drawable.channel_lvxing, R.drawable.channel_meishi,
                R.drawable.channel_weizhi };

        for (int i = 0; i < channelTitles.length; ++i) {
            final ChannelInfo channelInfo = new ChannelInfo();
            final ChannelDetailInfo detailInfo = new ChannelDetailInfo();
            detailInfo.setName(channelTitles[i]);
            channelInfo.setChannelDetailInfo(detailInfo);
            channelInfo.setDefaultIconRes(channelIcons[i]);
            channels.add(channelInfo);
        }

        listResponse.setList(channels);

        // A null next cursor and hasMore false describe the list as complete, with no further
        // page.
        listResponse.setNextCursorId(null);
        listResponse.setHasMore(false);

        // The channels travel inside the BaseListResponse through its loose list response, the
        // same return type that loadSerializedList uses.
        baseListResponse.setLooseListResponse(listResponse);
        return baseListResponse;
    }
}
