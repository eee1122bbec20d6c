/*
 * Answers channel-specific questions from comma-separated settings returned by Utils: star channel
 * membership, auto-follow ids, a per-channel sign value, audio filtering and location type. The
 * current channel and several answers are cached in static fields once computed. isStarChannel is
 * the exception, re-reading the star list on every call until a match is found.
 */
package me.papa.utils;

import android.text.TextUtils;

public class ChannelUtil {

    /**
     * Only a positive match is cached; a miss is recomputed on every call.
     */
    private static boolean starChannelMatched = false;
    private static int audioFilterState = 0; // 0, not set; 1, should filter; 2, doesn't need filter
    private static int locationType = 0;
    private static String channel;

    public static boolean isStarChannel() {
        if (!starChannelMatched) {
            if (TextUtils.isEmpty(channel)) {
                channel = Utils.getChannel();
            }
            String starCustomized = Utils.getStarCustomized();
            if (!TextUtils.isEmpty(starCustomized)) {
                // Example: a star list "a,b" with channel "b" matches on the second entry.
                String[] starChannels = starCustomized.split(",");
                for (String starChannel : starChannels) {
                    if (StringUtils.equals(starChannel, channel)) {
                        starChannelMatched = true;
                        break;
                    }
                }
            } else {
                return false;
            }
        }
        return starChannelMatched;
    }

    /**
     * Returns null, not an empty array, when the setting is empty.
     */
    public static String[] getRegisterAutoFollowIds() {
        String registerAutoFollow = Utils.getRegisterAutoFollow();
        if (TextUtils.isEmpty(registerAutoFollow)) {
            return null;
        } else {
            return registerAutoFollow.split(",");
        }
    }

    public static String getChannelSignValue() {
        String channelSignStr = Utils.getChannelSign();
        if (!TextUtils.isEmpty(channelSignStr)) {
            String[] channelSigns = channelSignStr.split(",");
            String channelId = null;
            String channelValue = null;
            if (TextUtils.isEmpty(channel)) {
                channel = Utils.getChannel();
            }
            // Each entry has the form id-value, split at the first dash; for "x-1,y-2" and channel
            // "y" the result is "2".
            for (String channelSign : channelSigns) {
                try {
                    channelId = channelSign.substring(0, channelSign.indexOf("-"));
                    channelValue = channelSign.substring(channelSign.indexOf("-") + 1);
                } catch (Exception e) {
                }

                if (StringUtils.equals(channelId, channel) && !TextUtils.isEmpty(channelValue)) {
                    return channelValue;
                }
            }
        }
        return null;
    }

    public static boolean needAudioFilter() {
        if (audioFilterState == 1) {
            return true;
        }
        if (audioFilterState == 2) {
            return false;
        }

        // Stores 1 or 2, so later calls answer from the cache without reading Utils again.
        audioFilterState = Utils.getAudioFilterCustomized() ? 1 : 2;

        return audioFilterState == 1;
    }

    public static int getLocationType() {
        // Zero means not yet read; if Utils also gives zero the value defaults to 1, so the lookup
        // is not repeated.
        if (locationType == 0) {
            locationType = Utils.getLocationType();
        }
        if (locationType == 0) {
            locationType = 1;
        }
        return locationType;
    }

    /**
     * Same ids as getRegisterAutoFollowIds, including null when unset.
     */
    public static String[] getFollowChannels() {
        return getRegisterAutoFollowIds();
    }
}
