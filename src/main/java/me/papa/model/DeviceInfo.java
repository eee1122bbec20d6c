package me.papa.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import me.papa.AppContext;

/**
 * What the app reports about the device it runs on: the system and app versions, the maker and
 * model, and the ids the stats ask for. Filled once from the system.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    public int sdkInt;
    public String osVersion;
    public String manufacturer;
    public String model;
    /** versionName of the installed app, "" when it cannot be read. */
    public String versionName;
    public String appVersion;

    private DeviceInfo(Context context) {
        sdkInt = Build.VERSION.SDK_INT;
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVersion = versionName;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address, or null when it cannot be read.
     */
    public static String getLocalMacAddress() {
        try {
            WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (SecurityException e) {
            return null;
        }
    }
}
