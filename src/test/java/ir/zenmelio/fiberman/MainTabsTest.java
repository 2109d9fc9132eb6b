/*
 * Checks the bottom-tab shell that swaps fragments in one container. shown() idles the main looper
 * so that pending fragment transactions commit, then returns whatever sits in the container. The
 * tests cycle the tabs, recreate the activity, and check which URLs the support chat's
 * WebViewClient keeps inside its page and which it opens outside.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ir.zenmelio.fiberman.redesign.notification.NotificationFragment;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;
import ir.zenmelio.fiberman.startup.homeScreen.support.HomeFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.ProfileFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.SupportFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTabsTest extends AppTest {

    /**
     * Tab clicks post their fragment transactions, so reading the container without idling would
     * return the previous fragment.
     */
    private Fragment shown(mainTabBar_home home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void eachBottomTabShowsItsFragment() throws Exception {
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        BottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        assertTrue(shown(home) instanceof HomeFragment);

        // Each click is checked before the next one, so every tab has to replace the fragment and
        // not just queue a change.
        tabs.findViewById(R.id.action_mainFragments_news).performClick();
        assertTrue(shown(home) instanceof NotificationFragment);
        tabs.findViewById(R.id.action_mainFragments_support).performClick();
        assertTrue(shown(home) instanceof SupportFragment);
        tabs.findViewById(R.id.action_mainFragments_profile).performClick();
        assertTrue(shown(home) instanceof ProfileFragment);
        // At a user's pace: the avatar is drawn before the next tab.
        await(() -> ((ImageView) home.findViewById(R.id.profile_menuItem_img_icon)).getDrawable() != null);
        tabs.findViewById(R.id.action_mainFragments_home).performClick();
        assertTrue(shown(home) instanceof HomeFragment);
    }

    @Test
    public void aRecreatedShellKeepsOneSetOfTabs() throws Exception {
        signIn("09121234567");
        ActivityController<mainTabBar_home> controller = Robolectric.buildActivity(mainTabBar_home.class).setup();
        shown(controller.get());
        controller.recreate();
        shown(controller.get());
        // Recreation restores fragments from saved state; exactly two in the container shows the
        // shell did not add a new set on top of them.
        assertEquals(2, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.fragmentContainer).count());
        assertTrue(shown(controller.get()) instanceof HomeFragment);
    }

    @Test
    public void theSupportChatOpensOtherSitesOutsideItsPage() throws Exception {
        signIn("09121234567");
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).findViewById(R.id.action_mainFragments_support).performClick();
        shown(home);
        WebView chat = home.findViewById(R.id.supportWebView);
        WebViewClient client = shadowOf(chat).getWebViewClient();

        // A helpdesk page returns false and loads inside the chat. Any other site returns true and
        // is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(chat, "https://helpdesk.example/faq.html"));
        assertTrue(client.shouldOverrideUrlLoading(chat, "https://www.company.example/offers"));
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.company.example/offers", link.getDataString());
    }
}
