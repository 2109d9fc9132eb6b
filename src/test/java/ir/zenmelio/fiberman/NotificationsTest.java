/*
 * Covers push notifications from receipt to reading. FCMService stores each push as a
 * NotificationModel, posts a system notification, and sets the "NEW_NOTIFICATION_IS_FRESHED"
 * preference that drives the badge on the news tab. Opening that tab clears both. Tapping the
 * system notification delivers its intent to the shell, which selects the news tab. The list shows
 * the newest ten stored items, with read and unread backgrounds. A tap either shows an item's
 * content in a dialog or opens a news page, depending on its type.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import ir.zenmelio.fiberman.attr.packages.badge.BadgeView;
import ir.zenmelio.fiberman.database.model.NotificationModel;
import ir.zenmelio.fiberman.redesign.FCM.FCMService;
import ir.zenmelio.fiberman.redesign.notification.NotificationFragment;
import ir.zenmelio.fiberman.redesign.notification.notificationShowNews;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends AppTest {

    /**
     * The controller stays here so the notification's tap intent can be delivered as a new intent
     * to the same shell.
     */
    private ActivityController<mainTabBar_home> home;

    private mainTabBar_home openHome() throws Exception {
        signIn("09121234567");
        home = Robolectric.buildActivity(mainTabBar_home.class).setup();
        await(() -> home.get().findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        return home.get();
    }

    /** The badge over the news tab, if one shows. */
    private static BadgeView badge(mainTabBar_home home) {
        // The bottom navigation's child 0 is its menu view, and that view's child 1 is the news
        // tab item. The badge is a BadgeView child of that item, and only a visible one counts.
        ViewGroup newsTab = (ViewGroup) ((BottomNavigationMenuView) ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < newsTab.getChildCount(); i++)
            if (newsTab.getChildAt(i) instanceof BadgeView && newsTab.getChildAt(i).getVisibility() == View.VISIBLE)
                return (BadgeView) newsTab.getChildAt(i);
        return null;
    }

    private boolean fresh() {
        return context().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getBoolean("NEW_NOTIFICATION_IS_FRESHED", false);
    }

    @Test
    public void aPushIsStoredShownAndBadgedUntilTheNewsTabOpens() throws Exception {
        mainTabBar_home shell = openHome();
        // Two pushes with ids 12 and 13 go straight to onMessageReceived. Idling after each one
        // runs the main-thread work that posts the notification and updates the badge.
        for (int id = 12; id <= 13; id++) {
            String body = new JSONObject().put("notify_id", id).put("notify_type", 1).put("notify_title", "قطعی برنامه‌ریزی‌شده")
                    .put("notify_content", "فردا شب سرویس‌ها یک ساعت قطع است.").put("notify_url", JSONObject.NULL)
                    .put("pushnotify_title", "اطلاعیه").put("pushnotify_message", "قطعی برنامه‌ریزی‌شده").toString();
            Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage("/topics/global", Collections.singletonMap("body", body), null));
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, NotificationModel.count(NotificationModel.class));
        // The posted notification takes its title from pushnotify_title, not from notify_title.
        Notification shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("اطلاعیه", shadowOf(shown).getContentTitle().toString());
        assertTrue(fresh());
        assertTrue(badge(shell) != null);

        // Opening the news tab hides the badge and clears the fresh flag.
        shell.findViewById(R.id.action_mainFragments_news).performClick();
        assertEquals(null, badge(shell));
        assertFalse(fresh());

        shell.findViewById(R.id.action_mainFragments_home).performClick();
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent is delivered while the home tab is showing, so the switch to news can
        // only come from handling the intent.
        home.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.action_mainFragments_news, ((BottomNavigationView) shell.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        assertTrue(shell.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NotificationFragment);
    }

    @Test
    public void theFirstHomeVisitAnnouncesTheWelcomeOnce() throws Exception {
        mainTabBar_home shell = openHome();
        // The welcome is stored after a delay, which ten seconds of idling cover; it also raises
        // the badge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, NotificationModel.count(NotificationModel.class));
        assertTrue(badge(shell) != null);

        // A second shell on the same device adds no second welcome.
        Robolectric.buildActivity(mainTabBar_home.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, NotificationModel.count(NotificationModel.class));
    }

    @Test
    public void theListShowsTheTenNewestAndATapReadsOne() throws Exception {
        // Twelve items are stored, ids 1 to 12. Odd ids get type 1 and even ids type 0. Ids
        // divisible by 3 are stored as not fresh, that is, already read.
        for (int id = 1; id <= 12; id++)
            new NotificationModel(id, id % 2, "عنوان " + id, "1403/01/01 | 10:00", "متن " + id,
                    "https://www.company.example/news/" + id, id % 3 != 0).save();
        mainTabBar_home shell = openHome();
        shell.findViewById(R.id.action_mainFragments_news).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shell.findViewById(R.id.notificationsList_recyclerView);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Only the ten newest of the twelve are listed.
        assertEquals(10, list.getAdapter().getItemCount());

        // Row 0 is the newest, 12, read; row 1 is 11, an unread alert; row 2 is 10, unread news.
        View read = list.findViewHolderForAdapterPosition(0).itemView, alert = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("عنوان 12", ((TextView) read.findViewById(R.id.notificationList_item_txt_title)).getText().toString());
        // Read items use the gray background and unread items the white one.
        int white = ContextCompat.getColor(shell, R.color.base_white), gray = ContextCompat.getColor(shell, R.color.gray_shade_100);
        assertEquals(gray, ((ColorDrawable) read.getBackground()).getColor());
        assertEquals(white, ((ColorDrawable) alert.getBackground()).getColor());

        // Showing an item's content opens a dialog with its text, grays its row and saves it as
        // read.
        alert.findViewById(R.id.notificationList_item_btn_showContent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("متن 11"));
        assertEquals(gray, ((ColorDrawable) alert.getBackground()).getColor());
        assertFalse(NotificationModel.find(NotificationModel.class, "notify_id = ?", "11").get(0).notifyIsFresh);

        list.scrollToPosition(2);
        await(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Item 10 has type 0, so tapping its row opens the news page with that item's title and
        // URL.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent news = shadowOf(shell).getNextStartedActivity();
        assertEquals(notificationShowNews.class.getName(), news.getComponent().getClassName());
        notificationShowNews page = Robolectric.buildActivity(notificationShowNews.class, news).setup().get();
        assertEquals("عنوان 10", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("https://www.company.example/news/10", shadowOf((WebView) page.findViewById(R.id.notificationShowNews_webView)).getLastLoadedUrl());
    }
}
