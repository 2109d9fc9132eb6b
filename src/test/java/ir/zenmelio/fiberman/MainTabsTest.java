package ir.zenmelio.fiberman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import ir.zenmelio.fiberman.redesign.notification.NotificationFragment;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;
import ir.zenmelio.fiberman.startup.homeScreen.support.HomeFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.ProfileFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.SupportFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTabsTest extends AppTest {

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
}
