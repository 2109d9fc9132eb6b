/*
 * Shows one system notification with the title and message given at construction; tapping it opens
 * mainTabBar_home and removes the notification. The builder and the channel created on Android O
 * and above use the same channel id, and on those versions a notification is only displayed
 * through a channel that exists.
 */
package ir.zenmelio.fiberman.redesign.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to manage notification channels, and create notifications.
 */

public class NotificationHelper
{
    //region constructor
    public NotificationHelper(Context context, String title, String message)
    {
        this.title = title;
        this.message = message;
        this.context = context;
    }

    //endregion

    //region


    /**
     * Builds and shows the notification; on Android O and above the
     * notification channel is created first.
     */
    public void show()
    {
        //get notification service
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, mainTabBar_home.class);
        // NEW_TASK is needed because the context can be a service, as it is from FCMService.
        // SINGLE_TOP reuses an instance already on top, which then receives this intent with the
        // "CLICK_NOTIFICATION" action.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction("CLICK_NOTIFICATION");

        // Request code 0 and flags 0 on every call: intents that compare equal yield the same
        // PendingIntent, so all these notifications share one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        Notification notification = new NotificationCompat.Builder(context,  "ir.zenmelio.fiberman")
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .build();

        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //For API Level 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.default_notification_channel_title);

            NotificationChannel notificationChannel = new NotificationChannel( "ir.zenmelio.fiberman", channelName, NotificationManager.IMPORTANCE_HIGH);

            assert notificationManager != null;
            // Re-creating a channel with an existing id keeps the user's settings for it, so
            // repeating this on every show only refreshes its name.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        assert notificationManager != null;
        notificationManager.notify(generateNotificationId(), notification);

        Log.e("FCMService", "notification" + notification.toString());
    }

    /**
     * Builds the id from day of month and time, e.g. day 7 at 14:05:09 gives "07140509", which
     * parses to 7140509; the largest value, 31235959, fits in an int. Locale.US keeps the digits
     * ASCII for parseInt. Two calls in the same second give the same id, and the later
     * notification replaces the earlier one.
     */
    private int generateNotificationId(){
        SimpleDateFormat format = new SimpleDateFormat("ddHHmmss", Locale.US);
        return Integer.parseInt(format.format(new Date()));
    }

    //endregion

    //region fields

    private Context context;
    private String title;
    private String message;

    //endregion
}
