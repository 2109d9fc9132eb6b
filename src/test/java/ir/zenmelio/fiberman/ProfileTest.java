/*
 * Exercises the profile tab, the profile editor, logout, the about screen and the support chat,
 * with data seeded in the backend from AppTest. openTab signs in, builds the home tab bar, taps a
 * tab and idles the main looper, so the tab's content exists before assertions run. The checks
 * cover what the screens show, the "userDetails_1" and "Auth_1" preferences, the Firebase topic
 * subscriptions, local database rows and the backend's request log.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.isapanah.awesomespinner.AwesomeSpinner;

import example.backend.Backend;
import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.database.model.NotificationModel;
import ir.zenmelio.fiberman.redesign.Profile.about;
import ir.zenmelio.fiberman.redesign.Profile.userProfile;
import ir.zenmelio.fiberman.startup.Startup;
import ir.zenmelio.fiberman.startup.homeScreen.mainTabBar_home;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {

    private static final String MOBILE = "09121234567";

    private mainTabBar_home openTab(int tab) throws Exception {
        signIn(MOBILE);
        mainTabBar_home home = Robolectric.buildActivity(mainTabBar_home.class).setup().get();
        home.findViewById(tab).performClick();
        // Idling runs the work the tab click posted to the main looper before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void theProfileTabFetchesAMissingNameAndDrawsTheAvatarRound() throws Exception {
        // The name and avatar are set only on the backend, so the tab has to fetch them before it
        // can show them.
        Backend.User user = backend.user(MOBILE);
        user.name = "سارا";
        user.avatarId = 2;
        mainTabBar_home home = openTab(R.id.action_mainFragments_profile);
        TextView name = home.findViewById(R.id.profileFragment_name);
        await(() -> "سارا".contentEquals(name.getText()));
        assertEquals(MOBILE, ((TextView) home.findViewById(R.id.profileFragment_mobile)).getText().toString());
        // The fetched avatar id is also cached in preferences.
        assertEquals(2, home.getSharedPreferences("userDetails_1", 0).getInt("user_avatar_id", -1));
        ImageView avatar = home.findViewById(R.id.profile_menuItem_img_icon);
        // The avatar is drawn as a circular RoundedBitmapDrawable once its image has loaded.
        await(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable && ((RoundedBitmapDrawable) avatar.getDrawable()).isCircular());
        // Topic subscription follows the profile. Here gender_female is subscribed, and after the
        // edit in the next test gender_male is.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("gender_female"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("gender_male"));

        home.findViewById(R.id.profileMenuItem_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action wraps a text intent in a chooser; the text is the app's landing page
        // URL.
        assertEquals("http://land.provider.example/app/index.html",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEditedProfileIsSavedAndKept() throws Exception {
        // A province id is stored on the backend, and the editor must render it by name in the
        // spinner.
        backend.user(MOBILE).provinceId = 3;
        signIn(MOBILE);
        userProfile edit = Robolectric.buildActivity(userProfile.class).setup().get();
        await(() -> edit.findViewById(R.id.userProfileContainer).getVisibility() == View.VISIBLE);
        AwesomeSpinner province = edit.findViewById(R.id.profile_userProfile_provincesSpinner);
        assertEquals("اصفهان", province.getText().toString());
        assertEquals(MOBILE, ((EditText) edit.findViewById(R.id.profile_userProfile_userMobile)).getText().toString());
        ViewPager avatars = edit.findViewById(R.id.profile_userProfile_carouselPicker);
        // The avatar carousel opens on item 4.
        assertEquals(4, avatars.getCurrentItem());
        // Scale transforms are only applied after layout, so the check waits until the pager has a
        // height.
        await(() -> avatars.getHeight() > 0);
        // Avatars further than a page from the centre are shrunk away, never drawn mirrored.
        for (int i = 0; i < avatars.getChildCount(); i++)
            assertTrue(avatars.getChildAt(i).getScaleX() >= 0);

        ((EditText) edit.findViewById(R.id.userProfile_name)).setText("رضا");
        // Province 7 and avatar 3 are chosen before save, then read back from the backend below.
        province.setSelection(7);
        avatars.setCurrentItem(3);
        shadowOf(edit).clickMenuItem(R.id.act_save);
        // The save confirmation has to appear before the editor finishes.
        await(() -> texts(edit).contains("ذخیره شد."));
        await(edit::isFinishing);

        // The edit reaches the backend, the local preferences and the topic subscription alike.
        assertEquals("رضا", backend.user(MOBILE).name);
        assertEquals(Integer.valueOf(7), backend.user(MOBILE).provinceId);
        assertEquals(Integer.valueOf(3), backend.user(MOBILE).avatarId);
        assertEquals("رضا", edit.getSharedPreferences("userDetails_1", 0).getString("user_name", null));
        assertEquals(3, edit.getSharedPreferences("userDetails_1", 0).getInt("user_avatar_id", -1));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("gender_male"));
    }

    @Test
    public void loggingOutRevokesTheTokenClearsTheDataAndStartsOver() throws Exception {
        // signIn returns the token, so the revoke request can be matched against it.
        String token = signIn(MOBILE);
        Robolectric.buildActivity(Startup.class).setup();
        // A stored recent mobile and a notification row are seeded so that logout has local data
        // to clear.
        StoreDataHelper storeData = new StoreDataHelper(context());
        storeData.openDatabase();
        storeData.saveLatestMobile("09351112233");
        storeData.close();
        new NotificationModel(1, 0, "خبر", "", "", "", true).save();

        userProfile edit = Robolectric.buildActivity(userProfile.class).setup().get();
        await(() -> edit.findViewById(R.id.userProfileContainer).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.userProfile_logout).performClick();
        // The confirmation dialog's left button confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_btn_leftOrange).performClick();
        await(edit::isFinishing);

        assertEquals(Startup.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Request log entries take the form "METHOD path | Authorization"; the revoke must carry
        // the old bearer token.
        assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("GET /access/revoke | Bearer " + token)));
        assertNull(context().getSharedPreferences("Auth_1", 0).getString("access_token", null));
        assertNull(context().getSharedPreferences("userDetails_1", 0).getString("user_loggedName", null));
        assertEquals(0, NotificationModel.count(NotificationModel.class));
        storeData.openDatabase();
        assertEquals(Integer.valueOf(0), storeData.countLatestMobile());
        storeData.close();
    }

    /**
     * A DOWN and an UP at the same time and the same point make one tap. Only x varies, which
     * chooses the side of the logo.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void aboutOpensItsLinksAndSixteenAlternatingTapsShowTheTeam() {
        about screen = Robolectric.buildActivity(about.class).setup().get();
        // Buttons and links are matched by index.
        int[] buttons = {R.id.about_telegram, R.id.about_website, R.id.about_linkedin};
        String[] links = {"https://t.me/example_channel", "https://www.company.example", "https://www.linkedin.com/company/example-company"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(links[i], shadowOf(screen).getNextStartedActivity().getDataString());
        }

        View logo = screen.findViewById(R.id.parsZenmelioLogo);
        // The current count is taken first, so only dialogs opened by these taps are compared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A second tap on the same side starts the count over; then 16 alternating taps.
        tap(logo, 10);
        tap(logo, 10);
        // The loop's first tap repeats the left side, so the alternating run starts there. Its 15
        // taps plus the right tap below make the 16.
        for (int tap = 0; tap < 15; tap++)
            tap(logo, tap % 2 == 0 ? 10 : logo.getWidth() - 10);
        // After 15 taps no dialog has opened yet.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        tap(logo, logo.getWidth() - 10);
        Dialog team = ShadowDialog.getLatestDialog();
        assertTrue(team.isShowing());
        assertTrue(team.findViewById(R.id.easterSadra_image) != null);
    }

    @Test
    public void supportLoadsTheChatWithTheUserAndAsksAgainForStorageAfterADenial() throws Exception {
        mainTabBar_home home = openTab(R.id.action_mainFragments_support);
        WebView chat = home.findViewById(R.id.supportWebView);
        // The chat page is loaded as soon as the tab shows.
        assertEquals("https://helpdesk.example/support.html", shadowOf(chat).getLastLoadedUrl());
        // Calling onPageFinished by hand makes the client inject a javascript: URL with the user's
        // details. Those details are the mobile as name, the avatar-4 image and an email starting
        // with the app version.
        shadowOf(chat).getWebViewClient().onPageFinished(chat, "https://helpdesk.example/support.html");
        String script = shadowOf(chat).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("name: '" + MOBILE + "'")
                && script.contains("avatar-4.png") && script.contains("email: '4.0.1@"));

        home.findViewById(R.id.support_btn_telegram).performClick();
        assertEquals("https://t.me/example_helpdesk", shadowOf(home).getNextStartedActivity().getDataString());

        // The chooser is refused while storage permission is missing, and a READ_EXTERNAL_STORAGE
        // request is made instead.
        assertFalse(shadowOf(chat).getWebChromeClient().onShowFileChooser(chat, null, null));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // With a rationale allowed, a denial leads to the ask-again dialog.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        home.onRequestPermissionsResult(999, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog askAgain = ShadowDialog.getLatestDialog();
        TextView ok = askAgain.findViewById(R.id.alertDialog_btn_rightGreen);
        assertEquals(home.getString(R.string.notification_list_btn_ok), ok.getText().toString());
        ok.performClick();
        // Confirming repeats the request with the same code, 999.
        assertEquals(999, shadowOf(home).getLastRequestedPermission().requestCode);

        home.onRequestPermissionsResult(999, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The thank-you message appears within 500 ms of the grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(home).contains("متشکرم، حالا می\u200cتوانید فایل خود را ارسال کنید."));
    }
}
