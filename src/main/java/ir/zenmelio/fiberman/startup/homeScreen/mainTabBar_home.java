/*
 * Hosts the app's four bottom tabs and keeps a badge on the news tab in step with new-notification
 * broadcasts. onCreate sets up the tab listener. That listener swaps one fragment into a shared
 * container and calls selectTab to swap the icons, and a notification-click intent goes through
 * the same listener. Between onResume and onPause the activity listens for local broadcasts,
 * rebuilds the badge from the NEW_NOTIFICATION_IS_FRESHED flag in the "firebase_service"
 * preferences, and holds the "onscreen" topic. Opening the news tab hides the badge and resets
 * that flag, and permission results are forwarded to the attached fragments.
 */
package ir.zenmelio.fiberman.startup.homeScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.badge.BadgeView;
import ir.zenmelio.fiberman.redesign.notification.NotificationFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.BottomNavHelper;
import ir.zenmelio.fiberman.startup.homeScreen.support.HomeFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.ProfileFragment;
import ir.zenmelio.fiberman.startup.homeScreen.support.SupportFragment;

import java.util.Iterator;
import java.util.List;

public class mainTabBar_home extends AppCompatActivity
{
    /**
     * Built in onCreate by setupFirebaseReceiver, so it exists before onResume registers it; one
     * instance serves all three filters.
     */
    private BroadcastReceiver notificationReceiver;
    BottomNavigationView bottomNavigation;
    /**
     * Shared by the fragment transactions in onCreate and by the permission-result forwarding.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Null until showBadge first runs; removeBadge hides this same instance.
     */
    private BadgeView badge;

    /**
     * Resets all four icons to their inactive images, then marks only the chosen one active. The
     * numbers follow menu order: home 0, news 1, support 2, profile 3. A number outside 0 to 3
     * leaves every icon inactive.
     */
    private void selectTab(int selectedTabNumber)
    {
        bottomNavigation.getMenu().getItem(0).setIcon(R.mipmap.mainstartup_menu_home);
        bottomNavigation.getMenu().getItem(1).setIcon(R.mipmap.mainstartup_menu_news);
        bottomNavigation.getMenu().getItem(2).setIcon(R.mipmap.mainstartup_menu_support);
        bottomNavigation.getMenu().getItem(3).setIcon(R.mipmap.mainstartup_menu_profile);
        switch (selectedTabNumber){
            case 0:
                bottomNavigation.getMenu().getItem(0).setIcon(R.mipmap.mainstartup_menu_home_active);
                break;
            case 1:
                // Opening the news tab counts as reading the notification, so the badge is hidden
                // and the stored flag cleared.
                removeBadge();
                bottomNavigation.getMenu().getItem(1).setIcon(R.mipmap.mainstartup_menu_news_active);
                break;
            case 2:
                bottomNavigation.getMenu().getItem(2).setIcon(R.mipmap.mainstartup_menu_support_active);
                break;
            case 3:
                bottomNavigation.getMenu().getItem(3).setIcon(R.mipmap.mainstartup_menu_profile_active);
                break;
        }
    }



    private void setupFirebaseReceiver(){
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other actions match no case and are ignored.
                switch (intent.getAction()){
                    case "firebase_service_registered": //when firebase token registered, log it
                        logFirebaseToken();
                        break;
                    case "NEW_NOTIFICATION": //when new notification received, just show badge
                        showBadge();
                        break;
                }
            }
        };
        // Logs any token already stored, without waiting for a registration broadcast.
        logFirebaseToken();
    } //listen to firebase and act based on new comming notifications

    private void logFirebaseToken(){
        SharedPreferences firebasePrefs = getApplicationContext().getSharedPreferences("firebase_service", MODE_PRIVATE);
        // Null when no token has been stored yet. The same preference file holds the
        // new-notification flag, and ProfileFragment reads this token for its request header.
        String token = firebasePrefs.getString("firebase_service_token", null);

        Log.e("FCM - MainActivity", "Firebase reg id: "+token);
    } //log stored firebase token

    private void registerReceivers(){
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // unregisterReceivers removes all three registrations.
        LocalBroadcastManager.getInstance(mainTabBar_home.this).registerReceiver(notificationReceiver,new IntentFilter("firebase_service_registered"));
        LocalBroadcastManager.getInstance(mainTabBar_home.this).registerReceiver(notificationReceiver,new IntentFilter("CLICK_NOTIFICATION"));
        LocalBroadcastManager.getInstance(mainTabBar_home.this).registerReceiver(notificationReceiver,new IntentFilter("NEW_NOTIFICATION"));
    } //listen to Notification from flcm service class and toggle badge based on it

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(mainTabBar_home.this).unregisterReceiver(notificationReceiver);
    } //stop listening to notifications

    /**
     * Exceptions from either subscription are swallowed, so onResume still finishes.
     */
    private void subscribeTopics(){
        try{
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic("onscreen");
        }catch (Exception ex){
        }
    } //listen to global notification from fcm
    /**
     * Paired with subscribeTopics: "onscreen" is subscribed on every resume and dropped on every
     * pause, so it is held only while the activity is in the foreground, while "global" stays
     * subscribed.
     */
    private void unsubscribeOnscreen(){
        FirebaseMessaging.getInstance().unsubscribeFromTopic("onscreen");
    }

    private void showBadge(){
        try {
            // The navigation view's first child is its menu view, and child 1 of that is the news
            // item, matching index 1 in selectTab.
            BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)bottomNavigation.getChildAt(0);
            View newsItem = bottomNavigationMenuView.getChildAt(1);
            // The first call creates the BadgeView and later calls reuse it, so the one badge on
            // the news item is the one removeBadge hides.
            if (badge == null) badge = new BadgeView(mainTabBar_home.this);
            badge.setTargetView(newsItem);
            badge.show();
            badge.setBadgeGravity(Gravity.CENTER);
            badge.setBadgeMargin(0, 24, 13, 0);
            // If the news tab is already open, the badge shows briefly and is hidden after 5000
            // ms, which also clears the stored flag.
            if (bottomNavigation.getSelectedItemId() == R.id.action_mainFragments_news){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeBadge();
                    }
                }, 5000);
            }
        }catch (Exception ex){
            Log.e("AppError", "mainTabBar_home - insertBadge Exception: "+ex);
        }
    } //insert badge on TabBar icon (add notification badge)

    private void removeBadge(){
        try {
            // The flag is cleared before hide, so it is reset even when hide throws, for example
            // when no badge has been created yet and badge is null.
            clearNewNotificationFlag();
            badge.hide();
        } catch (Exception ex){
            Log.e("AppError", "mainTabBar_home - removeBadge Exception: "+ex);
        }
    } //remove notification badge

    private void checkNewNotification(){
        SharedPreferences firebasePrefs = getSharedPreferences("firebase_service", MODE_PRIVATE);
        // Three cases: a key that is present and true shows the badge, a key that is present and
        // false does nothing, and an absent key gets false written so later checks find it.
        if (firebasePrefs.contains("NEW_NOTIFICATION_IS_FRESHED")){
            boolean isFreshed = firebasePrefs.getBoolean("NEW_NOTIFICATION_IS_FRESHED", false);
            if (isFreshed){
                showBadge();
            }
        }else{
            firebasePrefs.edit().putBoolean("NEW_NOTIFICATION_IS_FRESHED", false).apply();
        }
    } //check if new notification exist and set badge

    private void clearNewNotificationFlag(){
        try {
            SharedPreferences firebasePrefs = getSharedPreferences("firebase_service", MODE_PRIVATE);
            firebasePrefs.edit().putBoolean("NEW_NOTIFICATION_IS_FRESHED", false).apply();
        }catch (Exception ex){}
    }

    private void setAdjustPan(){
        // Keeps the soft keyboard hidden when this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the base context with Calligraphy's wrapper, so views inflated by this activity go
        // through that library's font handling.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PublicActions.initFonts(this);

        setContentView(R.layout.main_fragments_container);

        // Must run before onResume registers the receiver it creates.
        setupFirebaseReceiver();

        bottomNavigation = findViewById(R.id.bottomNavigationView);
        BottomNavHelper.disableShiftMode(bottomNavigation);

        //Initializing all fragments
        final Fragment home = new HomeFragment();
        final Fragment news = new NotificationFragment();
        final Fragment support = new SupportFragment();
        final Fragment profile = new ProfileFragment();

        // A recreated activity gets its fragments back from the saved state, so they are added
        // only on a fresh start.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction =fragmentManager.beginTransaction();
            // Only support and home are added, both into the same container; the first tab
            // selection's replace removes every fragment there before adding its own.
            fragmentTransaction.add(R.id.fragmentContainer, support);
            fragmentTransaction.add(R.id.fragmentContainer, home);
            fragmentTransaction.commit();
        }

        // No selection event fires at startup, so selectTab is not called and the home icon is set
        // active here.
        bottomNavigation.getMenu().getItem(0).setIcon(R.mipmap.mainstartup_menu_home_active);

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Each selection builds a new transaction, and replace swaps out whatever
                        // is in the container. Returning true makes the tapped item show as
                        // selected.
                        FragmentTransaction fragmentTransaction =fragmentManager.beginTransaction();
                        switch (item.getItemId()){
                            case R.id.action_mainFragments_home:
                                selectTab(0);
                                fragmentTransaction.replace(R.id.fragmentContainer, home).commit();
                                break;

                            case R.id.action_mainFragments_support:
                                selectTab(2);
                                fragmentTransaction.replace(R.id.fragmentContainer, support).commit();
                                break;

                            case R.id.action_mainFragments_news:
                                selectTab(1);
                                fragmentTransaction.replace(R.id.fragmentContainer, news).commit();
                                break;

                            case R.id.action_mainFragments_profile:
                                selectTab(3);
                                fragmentTransaction.replace(R.id.fragmentContainer, profile).commit();
                                break;
                        }
                        return true;
                    }
                });

        try{
            // When the intent has no action, equals throws and the empty catch leaves the home tab
            // in place.
            String action = getIntent().getAction();
            if (action.equals("CLICK_NOTIFICATION")){ //when notification got clicked, open notification tab directly
                // Changing the selected id runs the listener above, which activates the news icon,
                // hides the badge and shows the news fragment.
                bottomNavigation.setSelectedItemId(R.id.action_mainFragments_news);
            }
        }catch (Exception ex){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: listeners return, the badge is rebuilt from the stored flag,
        // topics are resubscribed and the keyboard mode is set.
        registerReceivers();
        checkNewNotification();
        subscribeTopics();
        setAdjustPan();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause; broadcasts sent while paused are not delivered to this
        // activity.
        unregisterReceivers();
        unsubscribeOnscreen();
        super.onPause();
    }

    //for fixing problem of not-directly-called onRequestPermissionsResult in Fragments that belong to this Activity
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        //Get fragments and dispatch result
        List<Fragment> fragments = fragmentManager.getFragments();

        // Forwards the result to every non-null fragment in the manager's list, whichever one made
        // the request; super is not called.
        if (fragments != null)
        {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext())
            {
                Fragment fragment = iterator.next();
                if (fragment != null)
                {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        // Handles intents delivered to the running activity with the same notification-click
        // routing as onCreate. An intent without an action throws in equals and is logged.
        super.onNewIntent(intent);
        try{
            String action = intent.getAction();
            if (action.equals("CLICK_NOTIFICATION")){
                bottomNavigation.setSelectedItemId(R.id.action_mainFragments_news);
            } //when notification got clicked, open notification tab directly
        }catch (Exception ex){
            Log.e("AppError", "mainHome - onNewIntent: "+ex);
        }
    }
}
