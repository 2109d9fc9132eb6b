/*
 * Sends one screen-view hit through the application's shared analytics Tracker, using trackID as
 * the screen name. context must be an Activity whose application is Global, otherwise the casts
 * throw.
 */
package ir.zenmelio.fiberman.attr.tracking;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ir.zenmelio.fiberman.attr.Functions.Global;

public class TrackerSetup {

    Global application;
    private Tracker tracker;

    public void initTracker(Context context, final String trackID) {
        application = (Global) ((Activity) context).getApplication();

        tracker = application.getTracker();

        // The screen name stays set on the shared tracker for later hits.
        tracker.setScreenName(trackID);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
