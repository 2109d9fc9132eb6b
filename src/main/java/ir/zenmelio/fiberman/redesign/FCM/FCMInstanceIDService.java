/*
 * Responds to Firebase token refreshes by reading the current instance-ID token and storing it in
 * the private "firebase_service" preferences under "firebase_service_token". It then announces the
 * token to in-process receivers through a local broadcast and logs it next to the stored value.
 * Both private helpers write the same value to the same key.
 */
package ir.zenmelio.fiberman.redesign.FCM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService
{
    //region public methods

    @Override
    public void onTokenRefresh()
    {

        //refreshTokens
        super.onTokenRefresh();

        String recentToken = FirebaseInstanceId.getInstance().getToken();

        saveToken(recentToken);
        saveTokenAndLog(recentToken);

        // Receivers registered with LocalBroadcastManager for "firebase_service_registered" get
        // the token in the "token" extra; the broadcast never leaves this process.
        Intent registrationComplete = new Intent("firebase_service_registered");
        registrationComplete.putExtra("token", recentToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        //log
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
        Log.e(logTag, "token: " + recentToken + " | " + prefs.getString("firebase_service_token", null));
    }

    //endregion

    //region private methods

    private void saveToken(String token){
        // Saving reg id to shared preferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read of the same key right after already returns the new token.
        pref.edit().putString("firebase_service_token", token).apply();

    }
    private void saveTokenAndLog(String token){
        // Saving reg id to shared preferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
        pref.edit().putString("firebase_service_token", token).apply();

        //Log Token
        Log.e(logTag, "token: " + token + " | " + pref.getString("firebase_service_token", null));

    }

    //endregion

    //region fields

    private static final String logTag = FCMInstanceIDService.class.getSimpleName();

    //endregion
}
