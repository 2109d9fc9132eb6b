/*
 * Handles incoming Firebase messages. A notification payload is only logged, while the "body"
 * entry of a data payload is parsed as a JSON object describing an in-app notification.
 * saveNotification then does four things in order: it saves that object as a NotificationModel
 * stamped with the current time converted by PublicActions.toJalaliDateTime, shows it through
 * NotificationHelper, sets a flag in the "firebase_service" preferences and sends a local
 * "NEW_NOTIFICATION" broadcast.
 */
package ir.zenmelio.fiberman.redesign.FCM;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.database.model.NotificationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService
{
    //region public methods

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {

        //log
        Log.e(logTag, "From: " + remoteMessage.getFrom());

        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
            Log.e(logTag, "Notification Body: " + remoteMessage.getNotification().getBody());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.e(logTag, "Data Payload: " + remoteMessage.getData());

            // Only the "body" entry is used and other data keys are ignored; a missing "body"
            // reaches saveNotification as null and ends in its catch.
            saveNotification(remoteMessage.getData().get("body"));
        }
    }

    //endregion

    //region private methods

    /**
     * Marks in the preferences that a new notification has arrived.
     */
    private void setNewNotificationFlag()
    {
        // This method only ever sets the flag to true; clearing it is left to other code.
        this.getSharedPreferences("firebase_service", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("NEW_NOTIFICATION_IS_FRESHED", true)
                .apply();
    }

    private void saveNotification(String dataJson)
    {
        try
        {
            // Current local time as "yyyy-MM-dd HH:mm:ss" text; this string, not a Date, is what
            // toJalaliDateTime receives.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateNow = format.format(new Date());

            JSONObject data = new JSONObject(dataJson);
            // Each get* call throws JSONException when its key is absent or has the wrong type, so
            // all five notify_* keys are needed before anything is saved.
            Integer id = data.getInt("notify_id");
            int type = data.getInt("notify_type");
            String title = data.getString("notify_title");
            String content = data.getString("notify_content");
            String url = data.getString("notify_url");

            NotificationModel model = new NotificationModel(id, type, title, PublicActions.toJalaliDateTime(dateNow), content, url, true);
            model.save();

            // These keys are read only after model.save(), so a payload lacking them still stores
            // the notification but skips the system notification, the flag and the broadcast.
            String pushTitle = data.getString("pushnotify_title");
            String pushMessage = data.getString("pushnotify_message");

            //push notification
            NotificationHelper notificationHelper = new NotificationHelper(this, pushTitle, pushMessage);
            notificationHelper.show();

            //set flag
            setNewNotificationFlag();

            //send local broadcast
            Intent intent = new Intent("NEW_NOTIFICATION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (Exception ex)
        {
            Log.e("There is a problem", "Exception: " + ex);
        }
    }

    //endregion

    //region fields

    private static final String logTag = FCMService.class.getSimpleName();

    //endregion
}
