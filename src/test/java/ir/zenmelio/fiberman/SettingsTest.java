/*
 * Covers Firebase token handling, the settings screen and the periodic statement alarm. A
 * refreshed token is stored in preferences, announced by local broadcast, and then sent with the
 * home screen's first request. The settings switch persists across instances of the screen. The
 * alarm that the home screen schedules asks the backend for each line's statement and posts a
 * notification, but only while the "getStatementNotification" preference is true.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import example.backend.Backend;
import ir.zenmelio.fiberman.attr.Services.StatementService.StatementReceiver;
import ir.zenmelio.fiberman.redesign.FCM.FCMInstanceIDService;
import ir.zenmelio.fiberman.redesign.Profile.settings;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTest {

    @Test
    public void aRefreshedTokenIsStoredAnnouncedAndSentWithRequests() throws Exception {
        // A one-element array lets the anonymous receiver hand the token back to the test.
        final String[] announced = new String[1];
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("firebase_service_registered"));
        // setupService creates the service; onTokenRefresh is then called directly.
        Robolectric.setupService(FCMInstanceIDService.class).onTokenRefresh();
        // LocalBroadcastManager delivers through the main looper, so it must be idled before
        // announced[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, context().getSharedPreferences("firebase_service", 0).getString("firebase_service_token", null));
        assertEquals(token, announced[0]);

        signIn("09121234567");
        Robolectric.buildActivity(mainTabBar_home.class).setup();
        // Request log entries end with "| " and the header value, so the home-init request has to
        // carry the FCM token.
        await(() -> backend.requests.stream().anyMatch(r -> r.startsWith("GET /2.0/app/home-init") && r.endsWith("| " + token)));
    }

    @Test
    public void theStatementSwitchKeepsItsStateAndTheVersionShows() {
        settings screen = Robolectric.buildActivity(settings.class).setup().get();
        assertEquals("نسخه 4.0.1", ((TextView) screen.findViewById(R.id.setting_appversion)).getText().toString());
        Switch statement = screen.findViewById(R.id.notificationSwitch);
        assertFalse(statement.isChecked());
        // The click both toggles and persists the switch, so a newly built screen starts checked.
        statement.performClick();
        assertTrue(((Switch) Robolectric.buildActivity(settings.class).setup().get().findViewById(R.id.notificationSwitch)).isChecked());
    }

    @Test
    public void theTwelveHourAlarmNotifiesEachLinesStatementWhileSwitchedOn() throws Exception {
        Backend.Line line = backend.addLine("09121234567", "02112345678");
        Backend.startPlan(line, backend.product("services", 202));
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        // Building the home screen schedules the statement alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Twelve hours: 12 x 60 x 60 x 1000 = 43,200,000 ms.
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(StatementReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

        // With the preference off, firing the alarm sends no request.
        int requests = backend.requests.size();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, backend.requests.size());

        // Turning the preference on makes the next firing fetch the statements.
        context().getSharedPreferences("appSettings_1", 0).edit().putBoolean("getStatementNotification", true).commit();
        alarm.operation.send();
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // The notification text gives the line number with the days and gigabytes remaining on
        // plan 202.
        assertEquals("02112345678: 30 روز و 100.00 گیگابایت مانده است.", shadowOf(shown.get(0)).getContentText().toString());
    }
}
