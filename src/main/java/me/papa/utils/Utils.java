/*
 * Static helpers shared across the app: package version and manifest meta-data, settings fetched
 * through OnlineConfigAgent, platform and device checks, formatting of times, durations and
 * amounts, text checks and conversions, and bitmap loading. Methods without a context argument use
 * AppContext. Where the code checks, a missing context or a failed lookup yields null, "", false
 * or a default. The only mutable state is the cached channel name. Many methods are thin aliases
 * that forward to one formatter, such as getAudioTimeStr or formatTime.
 */
package me.papa.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.umeng.onlineconfig.OnlineConfigAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import ch.boye.httpclientandroidlib.HttpResponse;
import me.papa.AppContext;
import me.papa.Configure;
import me.papa.R;
import me.papa.thirdparty.pinyin4j.PinYin;

public class Utils {
    /**
     * A mention in a caption: "{@_h:123}". Group 1 is the kind (h, s, t or r), group 2 the user id.
     */
    public static final Pattern AT_PATTERN = Pattern.compile("\\{@_([hstr]):([^}]+)\\}");
    /**
     * A tag in a caption: the text between a pair of '#', which is group 1.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("#([^#]*)#");

    private static final String DEFAULT_CHANNEL = "official";
    /**
     * Cache for getChannel, set only once a non-empty UMENG_CHANNEL value is read.
     */
    private static String channel;

    // ---- versions and channel ----

    private static PackageInfo getPackageInfo() {
        // Null until AppContext holds a context; callers then see no package info.
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        // Any lookup failure, such as NameNotFoundException, yields null, which getVersionName
        // turns into "".
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getMetaData(String key) {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        try {
            // GET_META_DATA is required, otherwise metaData comes back null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf turns non-string meta-data, such as a value the manifest parsed
                // as a number, into text.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // A missing package or versionName gives "", so getServerVersionName never works on null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version name as the server compares it: only its digits and dots, e.g. "3.1.3".
     */
    public static String getServerVersionName() {
        return getVersionName().replaceAll("[^0-9.]", "");
    }

    /**
     * The update mark appended to the version name; from the manifest meta-data UPDATE_VERSION,
     * "" when there is none.
     */
    public static String getUpdateVersion() {
        String value = getMetaData("UPDATE_VERSION");
        return value == null ? "" : value;
    }

    /**
     * The distribution channel named by the manifest meta-data UMENG_CHANNEL.
     */
    public static String getChannel() {
        // An empty manifest value returns the default without caching it, so the meta-data is read
        // again on each such call.
        if (TextUtils.isEmpty(channel)) {
            String value = getMetaData("UMENG_CHANNEL");
            if (TextUtils.isEmpty(value)) {
                return DEFAULT_CHANNEL;
            }
            channel = value;
        }
        return channel;
    }

    // ---- online settings ----

    private static String getOnlineParam(String key) {
        // Any exception from the agent gives null. The callers below read that as false or pass it
        // to NumberUtils.toInt.
        try {
            return OnlineConfigAgent.getInstance().getConfigParams(AppContext.getContext(), key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getStarCustomized() {
        return getOnlineParam("star_customized");
    }

    public static String getRegisterAutoFollow() {
        return getOnlineParam("register_auto_follow");
    }

    public static String getChannelSign() {
        return getOnlineParam("channel_sign");
    }

    public static boolean getAudioFilterCustomized() {
        // parseBoolean is true only for "true" in any letter case; null or any other text gives
        // false.
        return Boolean.parseBoolean(getOnlineParam("audio_filter_customized"));
    }

    public static int getLocationType() {
        return NumberUtils.toInt(getOnlineParam("location_type"));
    }

    public static int getForceClearCache() {
        // Read from Configure, not from the online settings above.
        return Configure.getForceClearCache();
    }

    // ---- app ids: placeholders, as for the other services ----

    public static String getWechatAppId() {
        return "YOUR_WECHAT_APP_ID";
    }

    public static String getWechatSecret() {
        return "YOUR_WECHAT_APP_SECRET";
    }

    public static String getQQAppId() {
        return "YOUR_QQ_APP_ID";
    }

    public static String getXiamiAppKey() {
        return "YOUR_XIAMI_APP_KEY";
    }

    public static String getXiamiAppSecret() {
        return "YOUR_XIAMI_APP_SECRET";
    }

    // ---- platform ----

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean checkGL20Support() {
        // The same check as supportsOpenGLES2, run against AppContext; false when it has no
        // context.
        return checkGL20Support(AppContext.getContext());
    }

    public static boolean checkGL20Support(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0, and any later version also passes.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    public static boolean supportsOpenGLES2() {
        return checkGL20Support(AppContext.getContext());
    }

    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * Asks the launcher whether a shortcut titled with the app name exists. A launcher that does
     * not answer counts as no shortcut.
     */
    public static boolean hasShortCut(Context context) {
        Cursor cursor = null;
        try {
            // Queries the launcher's favorites provider for rows titled with the app name. A
            // launcher that lacks this provider or denies access throws, which gives false.
            cursor = context.getContentResolver().query(Uri.parse("content://com.android.launcher.settings/favorites?notify=true"),
                    new String[]{"title"}, "title=?", new String[]{context.getString(R.string.app_name)}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block closes the cursor after the return value has been computed, on
            // both paths.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isExternalStorageRemovable() {
        try {
            // If the platform call throws, the storage is treated as removable.
            return Environment.isExternalStorageRemovable();
        } catch (Exception e) {
            return true;
        }
    }

    public static File getExternalCacheDir(Context context) {
        // Android returns null here when external storage is not mounted.
        return context.getExternalCacheDir();
    }

    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getString(int resId) {
        return AppContext.getString(resId);
    }

    // ---- time and duration ----

    /**
     * Milliseconds to seconds, rounded: 215600 gives 216.
     */
    public static long millisToSeconds(long millis) {
        // Dividing by 1000.0 keeps the fraction, so Math.round rounds half up: 1499 gives 1, 1500
        // gives 2.
        return Math.round(millis / 1000.0);
    }

    /**
     * Milliseconds to whole seconds, the fraction dropped: 2999 gives 2.
     */
    public static long millisToSecondsFloor(long millis) {
        // Integer division truncates toward zero, so -2999 gives -2.
        return millis / 1000;
    }

    public static long toSeconds(long millis) {
        return millis / 1000;
    }

    public static long msToSeconds(long millis) {
        return millis / 1000;
    }

    public static long millisToTime(long millis) {
        return millis / 1000;
    }

    public static long progressToTime(long progressMillis) {
        return progressMillis / 1000;
    }

    /**
     * Seconds as a clock, "mm:ss" ("h:mm:ss" from one hour on), or, with asLength, as a length:
     * 45 gives 45" and 65 gives 1'05". Negative values count as 0.
     */
    public static String getAudioTimeStr(long seconds, boolean asLength) {
        // Clamping first keeps a negative remainder from putting minus signs into the output.
        if (seconds < 0) {
            seconds = 0;
        }
        if (asLength) {
            long minutes = seconds / 60;
            long rest = seconds % 60;
            // Minutes are not capped at an hour in this form: 3725 gives 62'05".
            return minutes > 0 ? String.format(Locale.US, "%d'%02d\"", minutes, rest) : String.format(Locale.US, "%d\"", rest);
        }
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        // In the clock form, 3725 gives hours 1, minutes 2 and seconds 5, shown as 1:02:05; 65
        // gives 01:05.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest) : String.format(Locale.US, "%02d:%02d", minutes, rest);
    }

    public static String getAudioTimeStr(long seconds) {
        return getAudioTimeStr(seconds, false);
    }

    public static String formatDuration(long seconds) {
        return getAudioTimeStr(seconds, false);
    }

    public static String formatLength(long seconds) {
        return getAudioTimeStr(seconds, true);
    }

    public static String formatSeconds(long seconds) {
        return getAudioTimeStr(seconds, true);
    }

    public static String getCoAudioTimeStr(long seconds) {
        return getAudioTimeStr(seconds, true);
    }

    public static String getRecordTimeStr(long millis) {
        // Rounds to the nearest second before formatting: 64600 ms gives 65, shown as 1'05".
        return getAudioTimeStr(millisToSeconds(millis), true);
    }

    public static String formatCoPublishDuration(long millis) {
        return getAudioTimeStr(millisToSeconds(millis), true);
    }

    /**
     * A moment (milliseconds since the epoch) relative to now: "just now" within a minute, then
     * minutes and hours ago, then "yesterday HH:mm", then "MM-dd HH:mm" within the year and
     * "yyyy-MM-dd" before it.
     */
    public static String formatTime(long time) {
        long now = System.currentTimeMillis();
        // A time in the future gives a negative delta and so reads as just now.
        long delta = now - time;
        if (delta < 60 * 1000L) {
            return "just now";
        }
        if (delta < 60 * 60 * 1000L) {
            return (delta / (60 * 1000L)) + " min ago";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        // Under 24 hours but on an earlier calendar day falls through to the yesterday check. For
        // example, 23:50 seen at 00:30 is "40 min ago", but 22:00 seen at 01:00 the next day gives
        // "yesterday 22:00".
        if (delta < 24 * 60 * 60 * 1000L && then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return (delta / (60 * 60 * 1000L)) + " h ago";
        }
        // today is moved back one day and compared by year and day of year, so 31 Dec seen on 1
        // Jan still counts as yesterday.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return "yesterday " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
        }
        // A fresh Calendar is used because today was moved back a day above; on 1 Jan that shift
        // would otherwise name last year.
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(time));
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    public static String formatTime(long time, Context context) {
        // The context is not used; the output is the same as formatTime(long).
        return formatTime(time);
    }

    public static String formatCreateTime(long time, Context context) {
        return formatTime(time);
    }

    /**
     * The day a user joined, "yyyy-MM-dd".
     */
    public static String getFooterTimeString(long time) {
        // Gives an absolute date in the device's default time zone, with no relative wording.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /**
     * Pabi amounts are kept in hundredths: 1234 gives "12.34", 1200 gives "12".
     */
    public static String convertToPabiStr(long amount) {
        long whole = amount / 100;
        // Java's division truncates toward zero, so for -50 whole is 0 and the minus sign would be
        // lost; sign restores it, giving "-0.5". For -1234, whole is -12 and carries the sign
        // itself: "-12.34".
        long cents = Math.abs(amount % 100);
        String sign = amount < 0 && whole == 0 ? "-" : "";
        if (cents == 0) {
            return sign + whole;
        }
        // A single trailing zero is dropped: 1250 gives "12.5", while 1205 gives "12.05".
        return sign + whole + (cents % 10 == 0 ? "." + (cents / 10) : String.format(Locale.US, ".%02d", cents));
    }

    // ---- text ----

    public static String stringToMD5(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes. A missing algorithm or encoding falls to the catch and gives
            // null.
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking makes each byte 0 to 255, printed as exactly two lowercase hex digits,
                // 32 characters in all.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String stringArray2StringWithComma(Collection<String> items) {
        return items == null ? "" : TextUtils.join(",", items);
    }

    /**
     * The keys of the map, in its order, joined by commas.
     */
    public static String stringMap2StringWithComma(Map<String, String> map) {
        return map == null ? "" : TextUtils.join(",", map.keySet());
    }

    /**
     * The mentions of a comment as a JSON array of {"id", "name"} objects, in the map's order.
     */
    public static String atInfoToJson(Map<String, String> atMap) {
        JSONArray array = new JSONArray();
        if (atMap != null) {
            try {
                // A JSONException stops the loop; the objects added before it are still returned.
                for (Map.Entry<String, String> entry : atMap.entrySet()) {
                    JSONObject object = new JSONObject();
                    object.put("id", entry.getKey());
                    object.put("name", entry.getValue());
                    array.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * True when the keyword starts the name's full pinyin or its initials, or occurs in the name,
     * case ignored.
     */
    public static boolean hasPinyinResult(String name, String keyword) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(keyword)) {
            return false;
        }
        String key = keyword.toLowerCase(Locale.US);
        // A plain substring match on the name is tried first; the pinyin forms only need to start
        // with the keyword.
        if (name.toLowerCase(Locale.US).contains(key)) {
            return true;
        }
        String full = PinYin.toPinyin(name);
        String abbreviation = PinYin.toPinyinAbbreviation(name);
        return (full != null && full.toLowerCase(Locale.US).startsWith(key))
                || (abbreviation != null && abbreviation.toLowerCase(Locale.US).startsWith(key));
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isMobileNumber(String number) {
        // String.matches must match the whole string, so spaces, a +86 prefix or a twelfth digit
        // fail.
        return number != null && number.matches("1\\d{10}");
    }

    /**
     * Stricter: the second digit must be 3 to 9.
     */
    public static boolean isMobileStrictValid(String number) {
        return number != null && number.matches("1[3-9]\\d{9}");
    }

    /**
     * Compares the digits of both numbers, a leading country code 86 ignored.
     */
    public static boolean isSamePhoneNumber(String a, String b) {
        String x = NumberUtils.getPhoneNumbers(a);
        String y = NumberUtils.getPhoneNumbers(b);
        // Two empty results do not count as the same number.
        if (TextUtils.isEmpty(x) || TextUtils.isEmpty(y)) {
            return false;
        }
        // Only numbers longer than 11 digits lose a leading 86. A 13-digit number with that prefix
        // drops to 11 digits, and an 11-digit number is never cut.
        if (x.length() > 11 && x.startsWith("86")) {
            x = x.substring(2);
        }
        if (y.length() > 11 && y.startsWith("86")) {
            y = y.substring(2);
        }
        return x.equals(y);
    }

    /**
     * Passwords have 6 to 16 characters.
     */
    public static boolean isPasswordValid(String password) {
        // The length counts UTF-16 chars; no character classes are required.
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    // ---- errors and responses ----

    public static String getExceptionInfo(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        printWriter.close();
        return writer.toString();
    }

    public static boolean isSuccess(HttpResponse response) {
        // isSuccess and isErrorResponse are exact opposites over NetworkUtil.isResponseError.
        return !NetworkUtil.isResponseError(response);
    }

    public static boolean isErrorResponse(HttpResponse response) {
        return NetworkUtil.isResponseError(response);
    }

    // ---- images ----

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The true flag filters while scaling, which smooths the result; the source bitmap is left
        // as it is.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap getBitmapFromUri(Uri uri) {
        InputStream in = null;
        try {
            in = AppContext.getContext().getContentResolver().openInputStream(uri);
            // Any failure, such as a missing file or content provider, is printed and gives null;
            // decodeStream itself gives null for data it cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream on every path, even after the return value has been computed.
            FileUtils.closeSilently(in);
        }
    }

    public static void setImageUri(ImageView view, Uri uri) {
        Bitmap bitmap = getBitmapFromUri(uri);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // When decoding fails, the view is left to load the URI itself.
            view.setImageURI(uri);
        }
    }
}
