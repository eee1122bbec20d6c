/*
 * Maps the Android connectivity state to the SDK's YCMessage.NetState codes in one static call. It
 * reads ConnectivityManager's active network and, for mobile data, the TelephonyManager subtype.
 * It keeps no state, so each call reflects the connection at that moment.
 */
package com.zalsaza.live.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalsaza.live.YCMessage;

public class NetworkUtils {

    /**
     * The active network as a YCMessage.NetState code: SYSNET_WIFI, SYSNET_2G/3G/4G by the mobile
     * network type (SYSNET_MOBILE when the type is none of those), SYSNET_DISCONNECT when nothing is
     * connected, SYSNET_UNKNOWN for any other kind of network.
     */
    public static int getMyNetworkType(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so it reaches
        // the disconnected result instead of throwing.
        NetworkInfo info = connectMgr == null ? null : connectMgr.getActiveNetworkInfo();
        // A network that exists but is not yet connected also counts as disconnected.
        if (info == null || !info.isConnected()) {
            return YCMessage.NetState.SYSNET_DISCONNECT;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return YCMessage.NetState.SYSNET_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // The subtype sorts mobile data by generation: for example, NETWORK_TYPE_HSPA
                // gives SYSNET_3G and NETWORK_TYPE_LTE gives SYSNET_4G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return YCMessage.NetState.SYSNET_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return YCMessage.NetState.SYSNET_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return YCMessage.NetState.SYSNET_4G;
                    // Any subtype not listed, such as NETWORK_TYPE_UNKNOWN, falls back to the
                    // generic SYSNET_MOBILE.
                    default:
                        return YCMessage.NetState.SYSNET_MOBILE;
                }
            // Connected networks other than Wi-Fi and mobile, such as Ethernet or Bluetooth,
            // report SYSNET_UNKNOWN.
            default:
                return YCMessage.NetState.SYSNET_UNKNOWN;
        }
    }
}
