/*
 * Posts and cancels one notification per tag, always under the same numeric id. Posting again with
 * a tag replaces that tag's earlier notification, and cancel removes it. From API 26 it first
 * creates a high-importance channel, a separate silent one when sound is off, and builds with
 * Notification.Builder. Below that it uses NotificationCompat.Builder with default light, sound
 * and vibration flags. In both branches a tap sends intent as a broadcast and dismisses the
 * notification.
 */
package com.valretro.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Objects;

public class NotifyUtil {

    public static void notification(Context context, String tag, int icon, String title, String text, boolean sound, boolean vibrate, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0以上使用通知渠道
            String channelId = sound ? context.getPackageName() : context.getPackageName() + ".silent";
            String channelName = "消息通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(vibrate);
            if (!sound) {
                notificationChannel.setSound(null, null);
            }
            // Creating a channel whose id already exists does not reset that channel's existing
            // settings.
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), channelId);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(text);
            // Tapping sends a broadcast, not an activity start; the request code is the tag's, so
            // FLAG_CANCEL_CURRENT replaces only the earlier pending intent of the same tag.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), Objects.hashCode(tag), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notificationManager.notify(tag, 1024, notification);
        } else {
            // Flags are OR'd in: with sound and vibrate both on, defaults becomes DEFAULT_LIGHTS |
            // DEFAULT_SOUND | DEFAULT_VIBRATE.
            int defaults = Notification.DEFAULT_LIGHTS;
            if (sound) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(text);
            // Uses the same per-tag request code as the branch above, but is built from the given
            // context rather than the application context.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Objects.hashCode(tag), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(defaults);
            Notification notification = builder.build();
            notificationManager.notify(tag, 1024, notification);
        }
    }

    public static void cancel(Context context, String tag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those used in notification for the cancel to find it.
        notificationManager.cancel(tag, 1024);
    }

}
