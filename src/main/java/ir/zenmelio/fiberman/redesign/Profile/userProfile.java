/*
 * Activity that lets the signed-in user edit a profile made of a name, a province chosen from a
 * spinner and an avatar chosen from a carousel of nine images. Setup loads the profile with an
 * authenticated GET, fills the fields and caches the name and avatar index in the "userDetails_1"
 * preferences. The save menu action sends the three values with a PUT, updates push topics and
 * analytics according to the avatar's group, and closes the screen once a confirmation snackbar is
 * dismissed. Logout asks for confirmation and calls a revoke endpoint, then clears local data and
 * opens Startup whether that call answers or fails. Each request reads its access token from
 * "Auth_1" and its push token from "firebase_service" when it is sent, and a shared waiting dialog
 * is shown while each request runs.
 */
package ir.zenmelio.fiberman.redesign.Profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.isapanah.awesomespinner.AwesomeSpinner;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.base.BaseActivity;
import ir.zenmelio.fiberman.attr.packages.CarouselPicker.CarouselPicker;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.snackbar.SnackbarUtils;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.startup.Startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Profile editing screen; the spinner position and the carousel position are used directly as the
 * province_id and avatar_id that are exchanged with the server.
 */
public class userProfile extends BaseActivity {
    Toolbar toolbar;
    AwesomeSpinner provincesSpinner;
    AppCompatEditText nameInput, mobileInput;
    CarouselPicker carouselPicker;
    CarouselPicker.CarouselAdapter carouselAdapter;
    /**
     * One image item per avatar resource, in the same order as the resource array, so a carousel
     * position equals an avatar_id.
     */
    List<CarouselPicker.CarouselItem> items;
    LinearLayout contentContainer;
    AppCompatButton logoutButton;
    /**
     * Set by populateProfile to the avatar index it applied, which is the server value or the
     * default 4.
     */
    int avatarId;

    /**
     * Starts screen tracking under the name "EditProfileScrn" after the base activity has been
     * created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerSetup trackerSetup = new TrackerSetup();
        trackerSetup.initTracker(this, "EditProfileScrn");
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The layout must be set before any of the findViewById lookups below, or they would
        // return null.
        setContentView(R.layout.profile_userprofile);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("open_edit_profile", null);
        toolbar = findViewById(R.id.toolbar);
        provincesSpinner = findViewById(R.id.profile_userProfile_provincesSpinner);
        nameInput = findViewById(R.id.userProfile_name);
        mobileInput = findViewById(R.id.profile_userProfile_userMobile);
        contentContainer = findViewById(R.id.userProfileContainer);
        carouselPicker = findViewById(R.id.profile_userProfile_carouselPicker);
        logoutButton = findViewById(R.id.userProfile_logout);

        // The order of this array defines the avatar ids: index i here becomes carousel position i
        // and avatar_id i on the server, and saveProfile groups these same indices by gender.
        int[] res = {
                R.mipmap.avatar_0, R.mipmap.avatar_1,
                R.mipmap.avatar_2, R.mipmap.avatar_3,
                R.mipmap.avatar_4, R.mipmap.avatar_5,
                R.mipmap.avatar_6, R.mipmap.avatar_7, R.mipmap.avatar_8
        };

        items = new ArrayList<>();
        for (int i = 0; i < res.length; i++) {
            items.add(new CarouselPicker.ImageItem(res[i]));
        }
        // The adapter inflates each avatar with the given item layout and serves the items list in
        // order.
        carouselAdapter = new CarouselPicker.CarouselAdapter(this, items, R.layout.main_fragments_profile_carousle_theme);

        carouselPicker.setAdapter(carouselAdapter);

        // A tap on the left or right third of the carousel moves it one avatar back or forward
        carouselPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    // Worked example: on a 900 px wide carousel w is 300, so a release at x = 250
                    // steps back one avatar, x = 700 steps forward one, and any x from 300 to 600
                    // leaves the selection unchanged.
                    int w = view.getWidth()/3;
                    int x = (int) motionEvent.getX();
                    if(x < w){
                        carouselPicker.setCurrentItem(carouselPicker.getCurrentItem() - 1);
                    }else if(x > (w*2)){
                        carouselPicker.setCurrentItem(carouselPicker.getCurrentItem() + 1);

                    }
                }
                // Returning false leaves the event unconsumed, so the carousel still handles its
                // own swipes after a tap has moved it.
                return false;
            }
        });

        setSupportActionBar(toolbar);
        // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // Entries come from the States array resource; because a spinner position is both read
        // from and sent as province_id, the order of this array must match the province ids the
        // server uses.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.States, android.R.layout.simple_spinner_item);
        provincesSpinner.setAdapter(adapter, 0);
        //eventListeners
        provincesSpinner.setOnSpinnerItemClickListener(new AwesomeSpinner.onSpinnerItemClickListener<String>() {
            @Override
            public void onItemSelected(int position, String itemAtPosition) {
                // Selection is only logged; the chosen position is read again at save time rather
                // than stored here.
                Log.e("position", "position: " + position + " | " + itemAtPosition);
            }
        });
        // Runs last, once every view and adapter above exists, because populateProfile writes into
        // the inputs, spinner and carousel.
        fetchProfile();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // All three page callbacks are empty, so swiping the carousel has no side effect; the
        // avatar is read from getCurrentItem at save time.
        carouselPicker.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the confirmation title and explanatory message for the custom logout
                // dialog.
                showLogoutDialog("آیا از حساب خود خارج می\u200cشوید؟", "با خروج از حساب کاربری، اطلاعات مربوط به شماره موبایل و کیف پول از گوشی شما حذف می\u200cشود. برای دسترسی دوباره به موجودی کیف پول خود، لازم است با همان شماره مجدداً اپ نتورا را فعال کنید.");
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the exit animation after the base back handling has started finishing the
        // activity.
        TransitionUtils.exitTransition(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen goes to the background, for example while
        // the name field has focus.
        closeKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inflated menu supplies the act_save item handled below.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up navigation closes the screen with the same exit animation that back uses.
                finish();
                TransitionUtils.exitTransition(this);
                break;
            case R.id.act_save:
                // Sends the current text, the spinner position and the carousel position as they
                // are at the moment of the tap, with no validation.
                saveProfile(nameInput.getText().toString(), provincesSpinner.getSelectedItemPosition(), carouselPicker.getCurrentItem());
                break;
            default:
                break;
        }
        // Every item still goes through the base handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the waiting dialog and queues an authenticated GET; a response goes to populateProfile
     * and a Volley error goes to handleProfileError, and both of them hide the dialog.
     */
    private void fetchProfile() {
        showWaiting();
        try {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, "https://core.netora.example/2.0/app/profile", null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            populateProfile(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleProfileError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    SharedPreferences sharedPreferences = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String token = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + token);
                    SharedPreferences sharedPreferencesFirebase =
                            getApplicationContext().getSharedPreferences(
                                    "firebase_service", Context.MODE_PRIVATE);
                    String firebaseToken =
                            sharedPreferencesFirebase.getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }
            };
            // A 10 000 ms timeout with one retry and a backoff multiplier of 1: Volley adds
            // timeout times multiplier before retrying, so the retry waits up to 20 000 ms.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
            Global.requestQueue.add(jsObjRequest);
        } catch (Exception exception) {
            // A failure while building or queueing the request hides the dialog and shows a retry
            // view with a generic message; its button starts the fetch again.
            hideWaiting();
            new RetryView().showRetry(userProfile.this, findViewById(R.id.container), 0, 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
            Log.e("NetoraInClassError", "Exception in - " + userProfile.super.getClass().getName() +
                    " - " + getClass().getEnclosingMethod() +
                    " - for: " + exception.toString());
        }
    }

    /**
     * Shared target for every retry button on this screen; it reruns the whole fetch, including
     * the waiting dialog.
     */
    private void retryFetch() {
        fetchProfile();
    }

    private void handleProfileError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // Passes the raw network response, which may be null, along with a placeholder message, a
        // location tag and the error text to the shared response checker, without its retry flag.
        PublicActions.checkResponse(findViewById(android.R.id.content), response, "هیچ پروفایلی",
                super.getClass().getName() +
                        " - " + getClass().getEnclosingMethod(), error.getMessage(), false, userProfile.this);
        hideWaiting();
        // When error.networkResponse is null, reading response.statusCode throws
        // NullPointerException. The catch then falls back to showRetry without it.
        try {
            // The retry view receives the HTTP status code so that it can adapt to the failure
            // type, and it also offers a back action.
            new RetryView().showRetryWithBack(userProfile.this, findViewById(R.id.container), response.statusCode, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
        } catch (Exception e) {
            new RetryView().showRetry(userProfile.this, findViewById(R.id.container), 0, 0, null, new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
        }
    }

    /**
     * Missing and JSON null keys are both caught by isNull, so the name and province are only
     * applied when present, while the avatar falls back to index 4; any parse or view exception
     * ends in the retry view.
     */
    private void populateProfile(JSONObject userinfo) {
        String userLoggedName;
        try {
            if (!userinfo.isNull("name")) {
                nameInput.setText(userinfo.getString("name"));
            }

            if (!userinfo.isNull("province_id")) {
                // The server id is used as a spinner index, so province_id 3 selects the fourth
                // States entry.
                provincesSpinner.setSelection(userinfo.getInt("province_id"));

            }
            SharedPreferences loggedIn = getSharedPreferences("userDetails_1", Context.MODE_PRIVATE);
            userLoggedName = loggedIn.getString("user_loggedName", null);
            // The mobile field is filled from the locally stored login value, not from the
            // response.
            mobileInput.setText(userLoggedName);

            if (!userinfo.isNull("name")) {
                // Keeps the cached name in step with the server: the response name, or null when
                // it has none.
                loggedIn.edit().putString("user_name", userinfo.getString("name")).apply();
            } else {
                loggedIn.edit().putString("user_name", null).apply();
            }

            if (!userinfo.isNull("avatar_id")) {
                // The avatar index is applied to the carousel, the field and the cache, in that
                // order, from the same response value.
                carouselPicker.setCurrentItem(userinfo.getInt("avatar_id"));
                avatarId = userinfo.getInt("avatar_id");
                loggedIn.edit().putInt("user_avatar_id", userinfo.getInt("avatar_id")).apply();
            } else {
                // Default avatar 4 lies in neither gender group of saveProfile, so saving it gives
                // gender "none" and subscribes both gender topics.
                carouselPicker.setCurrentItem(4);
                avatarId = 4;
                loggedIn.edit().putInt("user_avatar_id", 4).apply();
            }

            // The form is only revealed after every field has been filled, so a failed parse
            // leaves it hidden behind the retry view.
            contentContainer.setVisibility(View.VISIBLE);
            hideWaiting();
        } catch (Exception e) {
            hideWaiting();
            new RetryView().showRetry(userProfile.this, findViewById(R.id.container), 0, 0, getResources().getString(R.string.message_retry_problemCaused), new RetryView.RetryListener() {
                @Override
                public void onRetry() {
                    retryFetch();
                }
            });
            Log.e("NetoraInClassError", "Exception in - " + userProfile.super.getClass().getName() +
                    " - " + getClass().getEnclosingMethod() +
                    " - for: " + e.toString());
        }
    }

    /**
     * Derives a gender from the avatar index, updates push topics and analytics, then queues a PUT
     * with name, avatar_id and province_id; success goes to handleSaveResponse, and failure shows
     * a snackbar and passes the response to the unauthorized handler.
     */
    private void saveProfile(final String name, final int province_id, final int avatar_id) {
        showWaiting();
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            // Each avatar index stands for a gender
            String gender = "none";
            // Worked example: avatar 5 gives "female", avatar 6 gives "male", and avatar 4 keeps
            // "none".
            switch (avatar_id) {
                case 0:
                case 2:
                case 5:
                case 7:
                    gender = "female";
                    break;
                case 1:
                case 3:
                case 6:
                case 8:
                    gender = "male";
                    break;
            }

            // This switch must keep the same index groups as the one above. An index outside both
            // groups takes the default branch, which subscribes both topic names.
            switch (avatar_id) {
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
            bundle.putString("item_name", gender);
            // The gender is logged as the item name of a set_avatar event and is also stored as a
            // user property.
            mFirebaseAnalytics.logEvent("set_avatar", bundle);
            mFirebaseAnalytics.setUserProperty("user_gender", gender);
            // The province is recorded as its spinner index in text form, for example "3".
            mFirebaseAnalytics.setUserProperty("current_province", String.valueOf(province_id));
            // Uses the same three keys that populateProfile reads back from the GET response.
            JSONObject profileJson = new JSONObject();
            profileJson.put("name", name);
            profileJson.put("avatar_id", avatar_id);
            profileJson.put("province_id", province_id);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.PUT, "https://core.netora.example/2.0/app/profile", profileJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The name is the value captured when saving; the avatar index is read
                            // from the carousel when the response arrives.
                            handleSaveResponse(response, name, carouselPicker.getCurrentItem());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showErrorSnackbar(getResources().getString(R.string.strings_problem_caused), "userProfile - saveProfileChanges - cannotSaveChanges: " + error);
                            // Error responses are also given to the shared unauthorized handler,
                            // which receives the network response even when it is null.
                            PublicActions.handleUnauthorized(userProfile.this, error.networkResponse);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String token = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + token);
                    SharedPreferences sharedPreferencesFirebase =
                            getApplicationContext().getSharedPreferences(
                                    "firebase_service", Context.MODE_PRIVATE);
                    String firebaseToken =
                            sharedPreferencesFirebase.getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }
            };
            // Same policy as the fetch: 10 s for the first attempt and 20 s for the single retry.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0F));
            Global.requestQueue.add(jsObjRequest);

        } catch (Exception e) {
            // Catches JSON building or queueing failures; the error snackbar also hides the
            // waiting dialog that was opened above.
            showErrorSnackbar(getResources().getString(R.string.strings_problem_caused), "userProfile - saveProfileChanges Exepction - cannotSaveChanges: " + e);
        }

    }

    /**
     * Builds a custom alert view with its own font; the right button only closes the dialog, and
     * the left button starts logout and then closes it.
     */
    private void showLogoutDialog(String title, String message) {

        // The font is loaded from app assets each time the dialog opens and is applied to the
        // title, the message and both buttons.
        final Typeface vazir_Number = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Light-FD.ttf");
        View subView = Global.layoutInflater.inflate(R.layout.attr_custom_alert_dialog, null);
        TextView title_txt = subView.findViewById(R.id.alertDialog_txt_title);
        final TextView message_txt = subView.findViewById(R.id.alertDialog_txt_content);
        final AppCompatButton rightGreen_btn = subView.findViewById(R.id.alertDialog_btn_rightGreen);
        final AppCompatButton leftOrange_btn = subView.findViewById(R.id.alertDialog_btn_leftOrange);
        title_txt.setTypeface(vazir_Number);
        message_txt.setTypeface(vazir_Number);
        rightGreen_btn.setTypeface(vazir_Number);
        leftOrange_btn.setTypeface(vazir_Number);
        AlertDialog.Builder builder = new AlertDialog.Builder(userProfile.this);
        builder.setView(subView);
        title_txt.setText(title);
        message_txt.setText(message);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The button labels are set after show(), which works because they are plain views inside
        // the custom layout.
        rightGreen_btn.setText("خیر");
        leftOrange_btn.setText("بله مطمئنم");
        rightGreen_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        leftOrange_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Calls the revoke endpoint with the same auth headers; both the success and the error
     * callback sign out locally, so a failed revoke still clears the device, and the error case
     * also shows a snackbar.
     */
    public void logout() {
        showWaiting();
        try {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, "https://core.netora.example/access/revoke", null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onLogoutSuccess();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onLogoutSuccess();
                            showErrorSnackbar(getResources().getString(R.string.strings_problem_caused), "userProfile - saveProfileChanges - cannotSaveChanges: " + error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    String token = sharedPreferences.getString("access_token", null);
                    headers.put("Authorization", "Bearer " + token);
                    SharedPreferences sharedPreferencesFirebase =
                            getApplicationContext().getSharedPreferences(
                                    "firebase_service", Context.MODE_PRIVATE);
                    String firebaseToken =
                            sharedPreferencesFirebase.getString("firebase_service_token", null);
                    headers.put("Firebase-Token", firebaseToken);
                    return headers;
                }
            };
            // Same timeout and single-retry policy as the profile requests.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0F));
            Global.requestQueue.add(jsObjRequest);

        } catch (Exception e) {
            // Only a failure to build or queue the request skips the local sign-out; the user
            // stays signed in and sees an error snackbar.
            showErrorSnackbar(getResources().getString(R.string.strings_problem_caused), "userProfile - saveProfileChanges Exepction - cannotSaveChanges: " + e);
        }
    }

    /**
     * Clears all local app data, then shows a success snackbar; navigation to Startup waits until
     * that snackbar is dismissed, whether by timeout or by swipe.
     */
    public void onLogoutSuccess() {
        hideWaiting();
        try {
            PublicActions.clearAllData(this);
            WaitingDialog.dismissWaiting();

            Snackbar.make(findViewById(R.id.container),
                    R.string.Settings_string_successLogout, Snackbar.LENGTH_SHORT)
                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            Intent login = new Intent(userProfile.this, Startup.class);
                            startActivity(login);
                            // Finishing this activity after starting Startup means that back does
                            // not return to the profile of the signed-out account.
                            finish();
                            TransitionUtils.exitTransition(userProfile.this);
                        }
                    }).show();
        } catch (Exception e) {
            // If clearing the data throws, the user stays on this screen and sees a failure
            // snackbar.
            Snackbar.make(findViewById(R.id.container), R.string.Settings_string_unSuccessLogout, Snackbar.LENGTH_SHORT).show();
            Log.e("FiberErr: ", "publicActions - prepareClearingData: " + e.getMessage());
        }

    }

    /**
     * Hides the waiting dialog before showing a right-to-left snackbar and logging the detail, so
     * each error path that uses it also ends the waiting state.
     */
    private void showErrorSnackbar(String textToShow, String logMessage) {
        hideWaiting();
        SnackbarUtils.makeRtlSnackbar(findViewById(
                R.id.container), textToShow, Snackbar.LENGTH_SHORT).show();
        Log.e("FiberError", logMessage);
    }

    /**
     * Success is judged only by a non-null "id" in the response; the saved name and avatar are
     * then cached under the same keys that populateProfile writes.
     */
    private void handleSaveResponse(JSONObject res, String loggedNameInput, int avatarID) {
        try {
            if (!res.isNull("id")) {
                // The snackbar is shown first and the activity only finishes when it is dismissed,
                // so the preference writes below complete before the screen closes.
                showMessageAndExit("ذخیره شد.");
                SharedPreferences sharedPreferences = getSharedPreferences("userDetails_1", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("user_name", loggedNameInput).apply();
                sharedPreferences.edit().putInt("user_avatar_id", avatarID).apply();
            } else {
                // A response without an id is treated as a failure; the screen stays open with the
                // entered values.
                showErrorSnackbar(getResources().getString(R.string.strings_payment_Webv_error), "userProfile - saveProfileChangesResponse - res is not OK: ProblemisOccure");
            }
        } catch (Exception e) {
            showErrorSnackbar(getResources().getString(R.string.strings_payment_Webv_error), "userProfile - saveProfileChangesResponseException:" + e.getMessage());
        }
    }

    /**
     * Uses the window token of the focused view to hide the keyboard; with no focused view nothing
     * happens, and any exception is only logged.
     */
    private void closeKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("NetoraError", "userProfile - closeKeyboard: " + e);
        }
    }

    /**
     * Hides the waiting dialog and shows the message; the keyboard is closed and the screen
     * finished only once the snackbar is dismissed.
     */
    private void showMessageAndExit(String message) {
        hideWaiting();
        Snackbar.make(findViewById(R.id.container),
                message, Snackbar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                closeKeyboard();
                finish();
                TransitionUtils.exitTransition(userProfile.this);
            }

            @Override
            public void onShown(Snackbar transientBottomBar) {

            }
        }).show();
    }

    /**
     * Every network method opens this dialog before queueing, and each result path closes it
     * through hideWaiting, showErrorSnackbar or showMessageAndExit.
     */
    private void showWaiting() {
        WaitingDialog.showWaiting(this);
    }

    private void hideWaiting() {
        try {
            // Any exception from dismissing is swallowed, so an error or success callback is never
            // broken by the dialog's state.
            WaitingDialog.dismissWaiting();
        } catch (Exception ignored){}
    }

}
