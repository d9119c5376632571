/*
 * Shows and removes one status-bar notification for the app; tapping it opens a given activity
 * class. The shared instance gets the NotificationManager from the application context once. Each
 * show builds a notification with title, text and both icons, posts it under one fixed id and sets
 * isShowing. cancelNotification acts only while that flag is set, then clears it.
 */
package com.fc.share.ui.activity.transfermoment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fc.share.FcShareApp;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

public class TransferNotifier {

    /**
     * With one fixed id, each new notification replaces the one already posted.
     */
    private final int NOTIFICATION_ID = 2861234;
    private NotificationManager notificationManager;
    private static TransferNotifier instance;
    private boolean isShowing = false;

    /**
     * Created on the first call and reused afterwards.
     */
    public static TransferNotifier getInstance() {
        if (instance == null) {
            instance = new TransferNotifier();
        }
        return instance;
    }


    public TransferNotifier() {
        notificationManager = (NotificationManager) FcShareApp.getInstance()
                .getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public void showNotification(Context context, Class<?> cls, String title,
                                 String content) {
        Bitmap largeImage = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_launcher);
        Intent intent = new Intent(context, cls);
        // SINGLE_TOP reuses the activity when it is already on top instead of starting a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT updates the same PendingIntent on each call
        // instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        // From Jelly Bean on, build() makes the notification; older versions use
        // getNotification().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder localBuilder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.status_icon)
                    .setLargeIcon(largeImage)
                    .setContentIntent(pendingIntent);

            notification = localBuilder.build();
        } else {
            Notification.Builder localBuilder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(largeImage)
                    .setSmallIcon(R.drawable.status_icon);
            notification = localBuilder.getNotification();
        }
        // The notification is dismissed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        this.notificationManager.notify(NOTIFICATION_ID, notification);
        isShowing = true;
        Logger.logError("tag", "show notification");
    }

    /**
     * Does nothing unless this instance has shown a notification since the last cancel.
     */
    public void cancelNotification() {
        if (isShowing) {
            if (notificationManager != null)
                notificationManager.cancel(NOTIFICATION_ID);
            isShowing = false;
        }
    }

}
