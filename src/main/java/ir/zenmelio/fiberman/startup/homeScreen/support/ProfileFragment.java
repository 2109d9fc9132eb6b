/*
 * Shows the signed-in user's mobile, name and circular avatar on a profile tab, with menu rows
 * that open the profile, settings and about screens or a share chooser. Each resume reloads the
 * "userDetails_1" preferences. When no name key is stored, it also requests the profile from the
 * server, and applyProfile writes the returned name and avatar id back to those preferences and
 * picks Firebase gender topics from the avatar id. The inflated view is kept in rootView, so views
 * are bound and listeners set once per fragment instance.
 */
package ir.zenmelio.fiberman.startup.homeScreen.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.redesign.Profile.about;
import ir.zenmelio.fiberman.redesign.Profile.settings;
import ir.zenmelio.fiberman.redesign.Profile.userProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends Fragment
{

    /**
     * Bound once in bindViews and reused for the fragment's lifetime.
     */
    LinearLayout profileItem, shareItem, settingsItem, aboutItem, userInfoContainer;
    ImageView avatar;
    TextView nameText, mobileText;
    /**
     * Holds the inflated layout across onCreateView calls, so it is built only once.
     */
    View rootView;

    /**
     * Runs from onResume() on each call, so the screen reflects the latest stored values.
     */
    private void loadUserDetails(){
        SharedPreferences userDetails = getActivity().getSharedPreferences("userDetails_1", Context.MODE_PRIVATE);
        // The stored login name is what the mobile field shows.
        String mobile = userDetails.getString("user_loggedName", null);

        mobileText.setText(mobile);

        // A missing name key shows the placeholder and starts a fetch whose response can replace
        // it; a stored but blank name shows the placeholder without fetching.
        if (!userDetails.contains("user_name"))
        {
            nameText.setText("نام شما");
            fetchProfile();
        }
        else
        {
            if (userDetails.getString("user_name", null).trim().isEmpty())
                nameText.setText("نام شما");
            else
                nameText.setText(userDetails.getString("user_name", null));
        }

        if(userDetails.contains("user_avatar_id")){

            // The avatar id picks a mipmap by name, for example id 3 resolves "mipmap/avatar_3" in
            // this package. The key was checked with contains, so the default 4 is not reached
            // here.
            Glide.with(getActivity()).load(getResources().getIdentifier("mipmap/avatar_"+userDetails.getInt("user_avatar_id",4),null,getActivity().getPackageName())).asBitmap().centerCrop()
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Replaces Glide's plain bitmap with a circular drawable before it
                            // reaches the ImageView.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ProfileFragment.this.getActivity().getResources(), resource);
                            drawable.setCircular(true);
                            avatar.setImageDrawable(drawable);
                        }
                    });
        }
        else
        {
            // Without a stored id, avatar_4 is the default avatar.
            Glide.with(getActivity()).load(R.mipmap.avatar_4).asBitmap().centerCrop()
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ProfileFragment.this.getActivity().getResources(), resource);
                            drawable.setCircular(true);
                            avatar.setImageDrawable(drawable);
                        }
                    });
        }
        // Runs on every resume, and each call adds its own one-shot layout listener.
        adjustMenuHeight();
    } // load User Details from shared preferences

    private void applyProfile(JSONObject response){
        try {
            SharedPreferences userDetails = getActivity().getSharedPreferences("userDetails_1", Context.MODE_PRIVATE);

            // A null or blank name leaves both the shown text and the stored name unchanged.
            if (response.isNull("name") || response.getString("name").trim().isEmpty()) {
            } else {
                nameText.setText(response.getString("name"));
                userDetails.edit().putString("user_name",response.getString("name")).apply();
            }

            if (!response.isNull("avatar_id")) {

                // load avatar
                Glide.with(getActivity())
                        .load(getResources().getIdentifier("mipmap/avatar_" + response.getInt("avatar_id"), null, getActivity().getPackageName())).asBitmap()
                        .centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(avatar) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ProfileFragment.this.getActivity().getResources(), resource);
                        drawable.setCircular(true);
                        avatar.setImageDrawable(drawable);
                    }
                });

                // Stored so later resumes show this avatar from preferences without asking the
                // server.
                userDetails.edit().putInt("user_avatar_id",response.getInt("avatar_id")).apply();

                // Ids 0, 2, 5 and 7, and ids 1, 3, 6 and 8, each subscribe one topic and unsubscribe
                // the other. Any other id, including the default 4, subscribes both topics.
                switch (response.getInt("avatar_id"))
                {
                    case 0:
                    case 2:
                    case 5:
                    case 7:
                        FirebaseMessaging.getInstance().subscribeToTopic("gender_female");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("gender_male");
                        break;
                    case 1:
                    case 3:
                    case 6:
                    case 8:
                        FirebaseMessaging.getInstance().subscribeToTopic("gender_male");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("gender_female");
                        break;
                    default:
                        FirebaseMessaging.getInstance().subscribeToTopic("gender_male");
                        FirebaseMessaging.getInstance().subscribeToTopic("gender_female");
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + ex.toString());
        }
    } // updating UI with Profile data

    private void shareApp(){
        // Logs the share event to Firebase Analytics with no parameters before the chooser opens.
        FirebaseAnalytics.getInstance(getActivity()).logEvent("recommend_to_friend", null);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                "معرفی به دوستان");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://land.provider.example/app/index.html");
        // The chooser reuses the subject text as its title and lets the user pick the target app.
        startActivity(
                Intent.createChooser(sendIntent, "معرفی به دوستان"));
    } // sharing App (link)

    private void adjustMenuHeight(){
        // Screen size is read when the listener is added and captured for use after layout.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        userInfoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display.

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    userInfoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    userInfoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                ViewGroup.LayoutParams layoutParams = userInfoContainer.getLayoutParams();
                // The header gets the screen height divided by 2.7, truncated to int; on a 1920 px
                // tall display that is 711 px.
                layoutParams.height = (int) (displayMetrics.heightPixels / 2.7);
                userInfoContainer.requestLayout();
            }
        });
    }

    private void fetchProfile()
    {
        try
        {
            String profileUrl = "https://core.provider.example/2.0/app/profile";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    profileUrl,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            // A successful GET passes the JSON body to applyProfile.
                            applyProfile(response);
                        }
                    }, new Response.ErrorListener()
            {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors hand the error's network response to
                            // PublicActions.handleUnauthorized.
                            PublicActions.handleUnauthorized(getActivity(), error.networkResponse);
                        }
                    })
            {
                // Headers are built when Volley sends the request, so they use the tokens stored
                // at that moment: a Bearer access token from "Auth_1" and the Firebase token from
                // "firebase_service".
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();

                    SharedPreferences authPrefs = ProfileFragment.this.getActivity().getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String accessToken =authPrefs.getString("access_token",null);
                    String authorization = "Bearer "+accessToken;

                    headers.put("Authorization", authorization);

                    SharedPreferences firebasePrefs = ProfileFragment.this.getActivity().getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE);
                    String token = firebasePrefs.getString("firebase_service_token", null);
                    headers.put("Firebase-Token", token);

                    return headers;
                }
            };

            // Sets a 10000 ms initial timeout, one retry and backoff multiplier 1. Volley adds
            // timeout times multiplier after a failure, so the retry waits up to 20000 ms.
            jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1f));

            // Queued on the shared request queue held by Global; the callbacks run later, after
            // this method has returned.
            Global.requestQueue.add(jsonObjectRequest);

        }catch (Exception ex)
        {
            Log.e("AppInClassError", "Exception in - "+super.getClass().getName()+" - "+this.getClass().getEnclosingMethod()+" - for: "+ex.toString());
        }
    } // fetch Profile from server

    private void setClickListeners()
    {
        // The profile row and the user-info header both open userProfile; each navigation starts
        // the activity and then applies the enter transition.
        profileItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), userProfile.class);
                getActivity().startActivity(intent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        userInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), userProfile.class);
                getActivity().startActivity(intent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        shareItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareApp();
            }
        });

        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), settings.class);
                getActivity().startActivity(intent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), about.class);
                getActivity().startActivity(intent);
                TransitionUtils.enterTransition(getActivity());
            }
        });
    } // setup click listeners

    /**
     * Called once from onCreateView; the other methods rely on these fields being set.
     */
    private void bindViews(View view){
        avatar = view.findViewById(R.id.profile_menuItem_img_icon);
        profileItem = view.findViewById(R.id.profileMenuItem_userProfile);
        shareItem = view.findViewById(R.id.profileMenuItem_share);
        settingsItem = view.findViewById(R.id.profileMenuItem_settings);
        aboutItem = view.findViewById(R.id.profileMenuItem_aboutZenmelio);
        userInfoContainer = view.findViewById(R.id.userInfoContainer);
        nameText = view.findViewById(R.id.profileFragment_name);
        mobileText = view.findViewById(R.id.profileFragment_mobile);
    } // bind views

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the same fragment instance is shown again after being replaced, the kept rootView
        // is returned instead of inflating and binding a new one.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.main_fragments_profile_fragment, container, false);
            bindViews(rootView);
            setClickListeners();
        }
        ///////////////////////////////////////////////ANALYTIC INIT
        new TrackerSetup().initTracker(getActivity(), "ProfileScrn");
        ///////////////////////////////////////////////END ANALYTIC
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every resume, so values written to the preferences since the last resume
        // appear.
        loadUserDetails();
    }
}
