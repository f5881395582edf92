/*
 * Helpers for background tasks and for the notification shown while a foreground service runs. On
 * Android 8 and later, createNotifChannelIfNeeded must run before a notification from
 * getForegroundNotification is posted, because the builder names CHANNEL_ID and the system does
 * not show a notification whose channel does not exist.
 */
package com.rennevio.velibco.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.rennevio.velibco.view.R;

public class Utils
{
    /**
     * Both the channel creation and the builder use this id, so they must stay the same.
     */
    private static final String CHANNEL_ID = "velibco-widget";

    /**
     * Runs the task on the shared thread pool, so station requests do not wait for each other.
     */
    public static void execute(AsyncTask<Object, ?, ?> task, Object... params)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void createNotifChannelIfNeeded(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = ctx.getSystemService(NotificationManager.class);

            // The channel is created only once; later calls leave the existing channel and any
            // settings the user changed on it.
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.notifChannel), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    public static Notification getForegroundNotification(Context ctx)
    {
        // Before Android 8 the builder takes no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);

        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.notifWidget))
                .build();
    }
}
