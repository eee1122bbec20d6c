package me.papa.live.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Live room push registration of the signed-in user, running while the live room is in front
 * (LiveFragment registers on resume and stops on pause). Stand-in: the app names no live push
 * server, so the service connects nowhere; it holds the access token it was registered with until
 * stopServer ends it.
 */
public class LivePushService extends Service {
    private static final String EXTRA_ACCESS_TOKEN = "accessToken";

    private String accessToken;

    public static void registerServer(Context context, String accessToken) {
        Intent intent = new Intent(context, LivePushService.class);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        context.startService(intent);
    }

    public static void stopServer(Context context) {
        context.stopService(new Intent(context, LivePushService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
