package ir.zenmelio.fiberman.attr.tracking;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.a.f;
import com.google.android.gms.a.i;

import ir.zenmelio.fiberman.attr.Functions.Global;

public class TrackerSetup {

    Global application;
    private i tracker;

    /**
     * context must be an Activity whose application is Global, or the casts throw.
     */
    public void initTracker(Context context, final String trackID) {
        application = (Global) ((Activity) context).getApplication();

        tracker = application.getTracker();

        tracker.a(trackID);
        tracker.a(new f.c_2().a());
    }
}
