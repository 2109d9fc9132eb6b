/*
 * Covers the home screen's loading of lines, banners, forced update and refresh. openHome signs in
 * and waits for the menus that appear after the home data arrives. The tests count Volley
 * dispatcher threads and java.util.Timer threads to show that a reload reuses the one request
 * queue, and that the banner slideshow's timer stops on touch and on leaving the home tab.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.messaging.FirebaseMessaging;

import example.backend.Backend;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    private mainTabBar_home openHome() throws Exception {
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        await(() -> home.findViewById(R.id.menusContainer).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void homeInitFillsBannersAndLines() throws Exception {
        Backend.Line active = backend.addLine("09121234567", "02112345678");
        Backend.startPlan(active, backend.product("services", 202));
        // The second line has no plan but carries a server message, and it still gets its own
        // page.
        backend.addLine("09121234567", "03187654321").message = "این خط از سوی شرکت ارائه‌دهنده قطع شده است.";
        mainTabBar_home home = openHome();

        ViewPager lines = home.findViewById(R.id.servicesViewPager);
        assertEquals(2, lines.getAdapter().getCount());
        assertTrue(texts(lines).containsAll(java.util.Arrays.asList("مانده سرویس 02112345678", "30", "100.00", "گیگ", "روز")));
        // Loading the lines subscribes the device to a province push topic, here the one for the
        // 02 prefix of the first line.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("adsl_province_02"));

        ImageView banner = home.findViewById(R.id.swipeImageItem);
        // Glide shows the placeholder until the banner image comes, cropped to the view.
        await(() -> banner.getWidth() > 0 && banner.getDrawable().getIntrinsicWidth() == banner.getWidth());

        // Counts home-init requests before the refresh, so the test can expect exactly one more
        // afterwards.
        long loads = backend.requests.stream().filter(r -> r.startsWith("GET /2.0/app/home-init")).count();
        long dispatchers = dispatchers();
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private field and the test calls onRefresh directly, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.container))).onRefresh();
        await(() -> backend.requests.stream().filter(r -> r.startsWith("GET /2.0/app/home-init")).count() == loads + 1);
        // The reload goes through the app's one request queue and starts no threads of its own.
        assertEquals(dispatchers, dispatchers());
    }

    @Test
    public void withoutLinesTheEmptyStateOffersToAddOne() throws Exception {
        mainTabBar_home home = openHome();
        assertEquals(View.GONE, home.findViewById(R.id.servicesContainer).getVisibility());
        assertTrue(texts(home.findViewById(R.id.servicesIsEmpty)).contains(home.getString(R.string.homeInit_serviceSlider_isEmpty_notServiceDefined)));
    }

    @Test
    public void aNewerServerVersionShowsTheForcedUpdate() throws Exception {
        // Raising the server's forced-update version makes the screen show the update dialog and
        // store the update link in its own preferences.
        backend.catalogue().getJSONObject("forcedUpdate").put("version", "402");
        mainTabBar_home home = openHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("نسخه تازه"));
        assertEquals("https://www.company.example/app", home.getSharedPreferences("forcedUpdate", 0).getString("forcedUpdate_url", null));
    }

    @Test
    public void aBannerTapOpensItsLink() throws Exception {
        mainTabBar_home home = openHome();
        View banners = home.findViewById(R.id.bannersViewPager);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, which starts an
        // ACTION_VIEW intent for the banner's link.
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.company.example/offers", link.getDataString());
    }

    /**
     * A second request queue would start more NetworkDispatcher threads, so an unchanged count
     * means the reload used the existing queue.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /**
     * java.util.Timer names its thread "Timer-" plus a number by default, and the banner slideshow
     * runs on one of these.
     */
    private static long bannerTimers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void aTouchPausesTheBannerSlideAndLeavingHomeEndsIt() throws Exception {
        mainTabBar_home home = openHome();
        View banners = home.findViewById(R.id.bannersViewPager);
        SwipeRefreshLayout pull = home.findViewById(R.id.container);
        long running = bannerTimers();
        long now = SystemClock.uptimeMillis();
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch on the banners disables pull-to-refresh so the drag is not taken as a refresh,
        // and it stops the slide timer, which drops the count by one.
        assertFalse(pull.isEnabled());
        await(() -> bannerTimers() == running - 1);
        // The scroll view takes a vertical drag over, and the banner's gesture is cancelled.
        banners.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 10, 60, 0));
        // Once the gesture ends, refresh is enabled again and a new slide timer brings the count
        // back to where it was.
        assertTrue(pull.isEnabled());
        await(() -> bannerTimers() == running);

        // Leaving the home tab stops the timer again.
        home.findViewById(R.id.action_mainFragments_news).performClick();
        await(() -> bannerTimers() == running - 1);
    }
}
