package me.papa.service;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a click on an ad to the advertiser: the stats url of the ad is requested once, off the
 * main thread. The answer is not read.
 */
public class ThirdStatsServer {

    public static void start(final String statsUrl) {
        if (TextUtils.isEmpty(statsUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(statsUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "ThirdStatsServer").start();
    }
}
