package br.com.wellaren.cluberlibrary.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;

/**
 * The app's notifications, on the channel AppConfig.Defaults.NOTIFICATION_CHANNEL_ID: a push shows
 * one (a tap opens the screen it tells of, or the app); a screen that shows what a notification
 * tells of clears it.
 */
public class NotificationUtil {

    /**
     * Shows the notification under its id (replacing the one shown under it). A tap opens the
     * given screen, or the app when there is none; an ongoing one stays until cleared.
     */
    public static void sendNotification(Context context, int id, int iconRes, String title, String text, boolean ongoing, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(AppConfig.Defaults.NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.Defaults.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }

    /**
     * A push's own notification part (title and body as sent).
     */
    public static void sendNotificationMessage(Context context, String title, String body) {
        sendNotification(context, 0, R.drawable.ic_notification, title, body, false, null);
    }

    public static void clearNotification(int id, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
