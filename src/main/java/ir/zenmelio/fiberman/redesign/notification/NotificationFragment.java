/*
 * Shows the ten newest stored notifications and reloads them when a local "NEW_NOTIFICATION"
 * broadcast arrives while the fragment is resumed. onCreateView finds the views, builds the
 * adapter around the notifications list and does the first load. onResume registers the receiver
 * and reloads, and onPause unregisters it. The adapter holds the same ArrayList that
 * loadNotifications clears and refills, so notifyDataSetChanged is enough to refresh the rows.
 */
package ir.zenmelio.fiberman.redesign.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.database.model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment {

    /**
     * Shared by reference with the adapter; loadNotifications changes it in place and never
     * replaces it.
     */
    private ArrayList<NotificationItem> notifications = new ArrayList<>();

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private View rootView;
    private BroadcastReceiver newNotificationReceiver;

    private Toolbar toolbar;


    public NotificationFragment() {
    }

    private void setupList() {
        adapter = new NotificationAdapter(notifications);
        // The layout manager gets the application context, while the toolbar setup below needs the
        // hosting activity to be an AppCompatActivity.
        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

        // Reloads only on the "NEW_NOTIFICATION" action. The receiver is created here but is
        // registered in onResume() and unregistered in onPause().
        newNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The receiver is registered only with the "NEW_NOTIFICATION" filter, so in
                // practice this case is the one that runs.
                switch (action) {

                    case "NEW_NOTIFICATION":

                        loadNotifications();

                        break;
                }
            }
        };

        loadNotifications();
    }

    private void loadNotifications() {
        hideEmptyView();
        // Rows come newest first by database id, limited by the bound argument "10"; with 15
        // stored rows, ids 15 down to 6 are shown.
        List<NotificationModel> notificationModels = NotificationModel.findWithQuery(NotificationModel.class, "Select * from NOTIFICATION_MODEL order by ID desc limit ? ", "10");

        // Clearing before refilling keeps repeated loads from duplicating entries; onCreateView
        // and onResume both load when the fragment first appears.
        notifications.clear();

        for (int i = 0; i < notificationModels.size(); i++) {
            notifications.add(new NotificationItem()
                            .setValues(notificationModels.get(i).getId(), notificationModels.get(i).notifyID, notificationModels.get(i).notifyType, notificationModels.get(i).notifyTitle
                                    , notificationModels.get(i).notifyDateTime, notificationModels.get(i).notifyContent, notificationModels.get(i).notifyURL, notificationModels.get(i).notifyIsFresh)
            );
        }

        // The empty view is hidden at the start of each load and shown again only when the query
        // returns no rows.
        if (notificationModels.size() < 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        refreshAdapter();
    }

    private void refreshAdapter() {

        adapter.notifyDataSetChanged();
    }

    private void showEmptyView() {
        rootView.findViewById(R.id.emptyItems).setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        rootView.findViewById(R.id.emptyItems).setVisibility(View.GONE);
    }

    private void findViews() {
        recyclerView = rootView.findViewById(R.id.notificationsList_recyclerView);
        toolbar = rootView.findViewById(R.id.notificationsList_Toolbar);
    }

    /**
     * setupList() must run here, before onResume() registers the receiver, because it creates
     * newNotificationReceiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragments_notifications_list, container, false);

        findViews();

        setupList();

        TrackerSetup ts = new TrackerSetup();
        ts.initTracker(getActivity(), "NewsScrn");

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("onResume", "onResume");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newNotificationReceiver,
                new IntentFilter("NEW_NOTIFICATION"));

        // Reloading here picks up notifications stored while paused, when the receiver was not
        // registered.
        loadNotifications();

    }

    /**
     * Unregisters the same receiver that onResume() registered, keeping the pair balanced.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.e("onPause", "onPause");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newNotificationReceiver);
    }
}
