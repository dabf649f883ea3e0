/*
 * Wraps NotificationManagerCompat for the notifiers. It hands out sequential notification ids,
 * builds the common notification base, posts and cancels by id or tag, and plays the notification
 * ringtone. createBaseBuilder and playRingtone share one timestamp. Together they throttle audible
 * alerts to at most one per second.
 */
package com.sellerio.lib.core;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.sellerio.lib.R;
import com.sellerio.sdk.utils.Preconditions;

public class NotificationHub {

    private final Context context;
    private final NotificationManagerCompat manager;
    private int nextId = 0;
    private long lastRingtoneTime = 0;

    public NotificationHub(Context context) {
        this.context = Preconditions.checkNotNull(context);
        manager = NotificationManagerCompat.from(context);
    }

    /**
     * Synchronized so that notifiers created on different threads never receive the same id;
     * numbering starts at 0.
     */
    public synchronized int nextNotificationId() {
        return nextId++;
    }

    public Context getContext() {
        return context;
    }

    public NotificationCompat.Builder createBaseBuilder() {
        // Each call resets the cooldown timestamp, even when it returns silent. Builders created
        // at 0 s, 0.8 s and 1.6 s therefore sound only the first time.
        boolean silent = !isRingtoneCooldownOver();
        String title = context.getResources().getString(R.string.sf__app_name);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.sf__ic_launcher);

        // default sound and vibration only if no alert was given within the last second
        return new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setDefaults(silent ? 0 : Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.sf__ic_notification)
            .setLargeIcon(icon);
    }

    public void showNotification(int notificationId, Notification n) {
        manager.notify(notificationId, n);
    }

    public void showTaggedNotification(String tag, int notificationId, Notification n) {
        manager.notify(tag, notificationId, n);
    }

    public void cancelTagged(String tag, int notificationId) {
        manager.cancel(tag, notificationId);
    }

    public void cancelNotification(int notificationId) {
        manager.cancel(notificationId);
    }

    /**
     * Shares the cooldown with createBaseBuilder, so a ringtone right after a notification build
     * is skipped. Any failure while loading or playing it is only printed.
     */
    public void playRingtone() {
        if (!isRingtoneCooldownOver()) return;

        try {
            final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
            final Ringtone rt = RingtoneManager.getRingtone(context, uri);
            rt.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Records the current time and tells whether at least a second passed since the previous call.
    private boolean isRingtoneCooldownOver() {
        long now = System.nanoTime() / 1000000;
        long timeSinceLast = now - lastRingtoneTime;
        lastRingtoneTime = now;
        return timeSinceLast >= 1000;
    }
}
