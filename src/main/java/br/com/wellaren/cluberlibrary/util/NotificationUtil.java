package br.com.wellaren.cluberlibrary.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications: a screen that shows what a notification tells of clears it.
 */
public class NotificationUtil {

    public static void clearNotification(int id, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
