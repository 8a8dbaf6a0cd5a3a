package com.lornerel.lib.screening;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

/**
 * The foreground service (type mediaProjection) that screen capture needs from Android 10 on.
 * Once it is in the foreground, {@link ScreenPublisher} starts capturing.
 */
public class ScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "screen_capture";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(label).build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(label)
                .setOngoing(true)
                .build();
        try {
            ServiceCompat.startForeground(this, 1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } catch (RuntimeException e) {
            // The projection request that follows fails, and the publisher reports it.
            Log.w("ScreenCaptureService", "startForeground", e);
        }
        ScreenPublisher.onForeground();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
