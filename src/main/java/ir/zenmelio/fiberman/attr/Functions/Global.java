/*
 * Application subclass that, when the process starts, fills public static fields with the
 * application context, a layout inflater, the alarm manager and one Volley request queue, and also
 * initialises Sugar ORM and Google Analytics. These fields stay null until onCreate has run, and
 * getTracker needs the analytics instance set there.
 */
package ir.zenmelio.fiberman.attr.Functions;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ir.zenmelio.fiberman.R;

public class Global extends Application{

    public static Context appContext;


    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static LayoutInflater layoutInflater;
    public static AlarmManager alarmManager;
    public static RequestQueue requestQueue;

    /**
     * Synchronized so that two threads asking at the same moment build only one tracker, which is
     * created on first use from the tracker configuration resource.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // once onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Set first because each call below reads appContext.
        Global.appContext = getApplicationContext();

        com.orm.SugarContext.init(appContext);

        Global.layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Every request goes through this one queue, so its dispatcher threads are started once
        // for the process rather than for each request.
        requestQueue = Volley.newRequestQueue(appContext);

        analytics = GoogleAnalytics.getInstance(this);

    }

    @Override
    public void onTerminate(){
        super.onTerminate();

        com.orm.SugarContext.terminate();

    }

}
