/*
 * Loads key=value settings from the raw resource R.raw.config into a static map when a Configure
 * is constructed, then answers channel-specific questions from that map through static getters.
 * The getters return false, null or 0 until an instance has been created, and also whenever a key
 * is missing or empty. Channel checks fetch the current channel from Utils.getChannel() into a
 * shared static field on first need and compare it against a single value or a comma-separated
 * list.
 */
package me.papa;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;

public class Configure {
    public static final String Configer = "me.papa.Configer";
    /**
     * Replaced wholesale by each constructor call; null means no Configure has been built yet.
     */
    private static HashMap<String, String> config = null;
    /**
     * Cached result of Utils.getChannel(), fetched again on every check while it is null or empty.
     */
    private static String channel = null;

    public Configure(Context context) {
        config = readConfig(context);
    }

    private HashMap<String, String> readConfig(Context context) {
        HashMap<String, String> config = new HashMap<String, String>();
        InputStreamReader inputReader = null;// 获取输入流对象
        BufferedReader buff = null; // 定义一个缓冲区
        try {
            // Lines are read as UTF-8; any exception stops reading and the map is returned holding
            // only the entries parsed before the failure.
            inputReader = new InputStreamReader(context.getResources().openRawResource(R.raw.config), "UTF-8");
            buff = new BufferedReader(inputReader);
            String line;// 定义每行输入流的内容
            while ((line = buff.readLine()) != null) {
                // Skips blank lines, lines starting with '#', and lines with no '=' or with '=' as
                // the first character, so "=x" is ignored.
                if (!TextUtils.isEmpty(line) && !line.startsWith("#") && (line.indexOf('=') > 0)) {
                    String[] strings = line.split("[=]");
                    // "a=b" stores a→b; "a=" splits to just "a" and stores an empty value; "a=b=c"
                    // keeps only b. A repeated key keeps the value from its last line.
                    config.put(strings[0], (strings.length > 1) ? strings[1] : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buff != null) {
                try {
                    buff.close();// 关闭输入流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();// 关闭输入流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return config;
    }

    public static boolean channelSign() {
        if (config != null) {
            String value = config.get("channel_sign");
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            if (TextUtils.isEmpty(channel)) {
                channel = Utils.getChannel();
            }
            // Single-value check using StringUtils.equals, unlike the list checks below, which use
            // equalsIgnoreCase.
            if (StringUtils.equals(channel, value)) {
                return true;
            }
        }
        return false;
    }

    public static String getCustomizedAudioName() {
        if (config != null) {
            return config.get("customized_audio_name");
        }
        return null;
    }

    public static int getForceClearCache() {
        if (config != null) {
            String value = config.get("force_clear_cache");
            if (!TextUtils.isEmpty(value)) {
                // A missing or empty force_clear_cache gives 0; otherwise the text is converted by
                // NumberUtils.toInt.
                return NumberUtils.toInt(value.toString());
            }
        }
        return 0;
    }

    public static boolean isCustomizedAudio() {
        if (config != null) {
            String value = config.get("customized_audio_channel");
            if (!TextUtils.isEmpty(value)) {
                // Entries are not trimmed, so "a, b" yields " b" with its leading space.
                String[] channels = value.split(",");
                if (TextUtils.isEmpty(channel)) {
                    channel = Utils.getChannel();
                }
                for (String ch : channels) {
                    if (StringUtils.equalsIgnoreCase(channel, ch)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isCustomizedChannel() {
        if (config != null) {
            String value = config.get("customized_channel");
            if (!TextUtils.isEmpty(value)) {
                String[] channels = value.split(",");
                if (TextUtils.isEmpty(channel)) {
                    channel = Utils.getChannel();
                }
                for (String ch : channels) {
                    if (StringUtils.equalsIgnoreCase(channel, ch)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean needShowQihuUpdate() {
        if (config != null) {
            String value = config.get("qihu_update_channel");
            if (!TextUtils.isEmpty(value)) {
                String[] channels = value.split(",");
                if (TextUtils.isEmpty(channel)) {
                    channel = Utils.getChannel();
                }
                for (String ch : channels) {
                    if (StringUtils.equalsIgnoreCase(channel, ch)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String[] registerAutoFollow() {
        if (config != null) {
            String value = config.get("register_auto_follow");
            if (!TextUtils.isEmpty(value)) {
                // Returns the comma-split entries, or null when the key is absent or empty, so
                // callers need a null check.
                return value.split(",");
            }
        }
        return null;
    }
}
