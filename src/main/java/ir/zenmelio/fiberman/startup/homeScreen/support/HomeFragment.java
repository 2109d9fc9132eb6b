/*
 * Builds the home screen: it fetches one home-init JSON object with Volley, fills a banner slider
 * and an ADSL service slider from it, and sends menu taps to other activities. onCreateView
 * inflates and binds the views once, and bindViews also schedules the statement alarm and the
 * welcome notification; onResume, pull-to-refresh and the retry view all call loadHomeData. A
 * response goes through onHomeDataLoaded, which empties the banners and services lists and refills
 * them through parseBanners, parseServices and checkForcedUpdate, while each failure ends in
 * showError and the no-services state. The services list and currentServiceIndex are shared by the
 * pager arrows, the page listener and the charge and renew handlers, and bannerTimer is shared by
 * auto-slide, banner touch handling and onDestroyView.
 */
package ir.zenmelio.fiberman.startup.homeScreen.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;
import ir.zenmelio.fiberman.attr.Services.StatementService.StatementReceiver;
import ir.zenmelio.fiberman.attr.packages.dialogs.ServiceWarningDialog;
import ir.zenmelio.fiberman.attr.packages.retryview.RetryView;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.swipeSelector.BannerItem;
import ir.zenmelio.fiberman.attr.swipeSelector.FixedDurationScroller;
import ir.zenmelio.fiberman.attr.swipeSelector.ImageSliderAdapter;
import ir.zenmelio.fiberman.attr.swipeSelector.ServicesSliderAdapter;
import ir.zenmelio.fiberman.attr.tracking.TrackerSetup;
import ir.zenmelio.fiberman.database.model.NotificationModel;
import ir.zenmelio.fiberman.fromMainView.PayBill.importBill;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService.chargeService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService.renewService;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.serviceSelection;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.servicesStuck;
import ir.zenmelio.fiberman.redesign.mainServices.mobileChargeService.mobileCharge;
import ir.zenmelio.fiberman.redesign.payment.walletTransactions.walletTransactions;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    private ViewPager bannersPager;
    private ViewPager servicesPager;
    private ImageButton serviceRightButton;
    private ImageButton serviceLeftButton;
    TextView messageText;
    AppCompatButton addServiceButton;
    private LinearLayout servicesContainer;
    private LinearLayout walletLayout;
    private LinearLayout chargeLayout;
    private LinearLayout renewLayout;
    private LinearLayout mobileChargeLayout;
    private LinearLayout emptyLayout;
    private LinearLayout loadingLayout;
    private LinearLayout servicesManagementLayout;
    SwipeRefreshLayout swipeRefresh;
    private ScrollView menuScroll;

    /**
     * Page index shown in servicesPager; the arrow buttons and onPageSelected keep it in step, and
     * parseServices sets it back to 0 on each non-empty load.
     */
    private int currentServiceIndex = 0;
    /**
     * Filled by parseService on every load; its size picks the path taken by the charge and renew
     * buttons, and the whole list is put into the selection screen's Intent.
     */
    private ArrayList<servicesStuck> services = new ArrayList<>();
    private ArrayList<BannerItem> banners = new ArrayList<>();
    private ImageSliderAdapter bannerAdapter;
    /**
     * Null while no auto-slide is running; startBannerAutoSlide sets it, and a banner touch-down,
     * setupBannerSlider and onDestroyView cancel it and set it back to null.
     */
    private Timer bannerTimer;
    /**
     * Read from the response's remainingDaysAlertLimit, or -1 when that field is JSON null; it is
     * only updated when the adsl array has entries, and it is forwarded as the
     * remaining_days_alert_limit extra.
     */
    private int remainingDaysAlertLimit;
    /**
     * Server text for the empty-services state; null means showEmptyServicesState uses the default
     * string and shows the add-service button.
     */
    private String emptyMessage = null;
    /**
     * Saved in onAttach and used for dialogs, colours and preferences, including from the delayed
     * welcome-notification runnable.
     */
    private Context context;
    private GestureDetector gestureDetector;
    FirebaseAnalytics analytics;
    /**
     * Kept for the fragment's lifetime, so a later onCreateView returns the same view without
     * inflating or binding it again.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, so bindViews, and with it the view_home_screen event, the
        // alarm and the welcome-notification check, runs once per fragment instance, while the
        // tracker at 118 is set up on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_fragments_home_fragment, container, false);
            bindViews(rootView);
            setupClickListeners();
        }

        new TrackerSetup().initTracker(getActivity(), "HomeScrn");
        return rootView;
    }

    /**
     * Wires every tappable view, so it must run after bindViews, which assigns all the fields used
     * here.
     */
    private void setupClickListeners() {
        serviceRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one page forward only while a next page exists; with 3 services and index
                // 2, 2 + 1 < 3 fails and nothing happens. The pager's onPageSelected then stores
                // the same index again and updates arrow visibility.
                if (currentServiceIndex + 1 < services.size()) {
                    currentServiceIndex++;
                    servicesPager.setCurrentItem(currentServiceIndex, true);
                }
            }
        });

        serviceLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back one page unless the first page is shown; index 0 leaves the tap
                // without effect.
                if (currentServiceIndex > 0) {
                    currentServiceIndex--;
                    servicesPager.setCurrentItem(currentServiceIndex, true);
                }
            }
        });

        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent walletIntent = new Intent(getActivity(), walletTransactions.class);
                getActivity().startActivity(walletIntent);
                TransitionUtils.enterTransition(getActivity());
            }
        });


        chargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityToGo;

                // Three-way branch on the services count: none opens service management to add
                // one; more than one opens the selection screen with the list, target name
                // "chargeService" and the alert limit; exactly one goes through
                // openServiceOrChoose, and the return skips the shared startActivity because
                // activityToGo is never assigned on that path.
                if (services.size() < 1) {
                    activityToGo = new Intent(getActivity(), serviceManagements.class);

                } else if (services.size() > 1) {
                    activityToGo = new Intent(getActivity(), serviceSelection.class);
                    activityToGo.putExtra("servicesList", services);
                    activityToGo.putExtra("goToClass", "chargeService");
                    activityToGo.putExtra("remaining_days_alert_limit", remainingDaysAlertLimit);

                } else {
                    openServiceOrChoose(
                            services.get(0).getReserved(),
                            services.get(0).getId(),
                            services.get(0).getRemainsDay(),
                            services.get(0).getTrafficsErrorMessage(),
                            services.get(0).getServiceErrorMessage(),
                            services.get(0).getServiceDeactivatedMessage(),
                            chargeService.class,
                            services.get(0).getServicePhone()
                    );
                    return;
                }
                getActivity().startActivity(activityToGo);
            }
        });

        renewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityToGo;

                // Same branch as the charge button, except the selection screen gets goToClass
                // "renewService" and no remaining_days_alert_limit extra.
                if (services.size() < 1) {
                    activityToGo = new Intent(getActivity(), serviceManagements.class);

                } else if (services.size() > 1) {
                    activityToGo = new Intent(getActivity(), serviceSelection.class);
                    activityToGo.putExtra("servicesList", services);
                    activityToGo.putExtra("goToClass", "renewService");

                } else {
                    openServiceOrChoose(
                            services.get(0).getReserved(),
                            services.get(0).getId(),
                            services.get(0).getRemainsDay(),
                            services.get(0).getTrafficsErrorMessage(),
                            services.get(0).getServiceErrorMessage(),
                            services.get(0).getServiceDeactivatedMessage(),
                            renewService.class,
                            services.get(0).getServicePhone()
                    );
                    return;
                }

                getActivity().startActivity(activityToGo);
            }
        });

        // The bill-payment item has no field; it is looked up on rootView here, so this must run
        // after rootView is inflated.
        rootView.findViewById(R.id.mainFragmentHome_layout_billPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), importBill.class));
                TransitionUtils.enterTransition(getActivity());
            }
        });

        mobileChargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mobileChargeIntent = new Intent(getActivity(), mobileCharge.class);
                getActivity().startActivity(mobileChargeIntent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        // This button, the empty-state layout and the services-management item all open the same
        // serviceManagements screen with the enter transition.
        addServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceManagementIntent = new Intent(getActivity(), serviceManagements.class);
                getActivity().startActivity(serviceManagementIntent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceManagementIntent = new Intent(getActivity(), serviceManagements.class);
                getActivity().startActivity(serviceManagementIntent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        servicesManagementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceManagementIntent = new Intent(getActivity(), serviceManagements.class);
                getActivity().startActivity(serviceManagementIntent);
                TransitionUtils.enterTransition(getActivity());
            }
        });

        // A pull starts loadHomeData, whose showLoading keeps the spinner on until hideLoading
        // turns it off after a response, an error or a parse failure.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHomeData();
            }
        });

        swipeRefresh.setColorSchemeResources(
                R.color.base_green,
                R.color.base_red,
                R.color.base_orange,
                R.color.base_yellow
        );
    }

    /**
     * Returns true only for a single tap-up, so gestureDetector.onTouchEvent in the banner touch
     * listener is true only for a tap, which is how a tap is told apart from a swipe or a press.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Starts goToClass for one service with its id, phone, reserve flag, remaining days and the
     * current alert limit as extras; unlike the menu items, no enter transition is run.
     */
    private void openServiceScreen(int hasReserve, int serviceID, String remainsDay, Class goToClass, String servicePhone) {
        Intent serviceIntent = new Intent(getActivity(), goToClass);
        serviceIntent.putExtra("service_id", serviceID);
        serviceIntent.putExtra("service_phone", servicePhone);
        serviceIntent.putExtra("has_reserve", hasReserve);
        serviceIntent.putExtra("remains_day", remainsDay);
        serviceIntent.putExtra("remaining_days_alert_limit", remainingDaysAlertLimit);
        getActivity().startActivity(serviceIntent);
    }

    /**
     * Chooses between a warning dialog and the service screen for a single service. A deactivated
     * message wins over everything and is shown as a plain warning; only with no deactivation
     * message are the error messages checked, and the screen opens only when the message relevant
     * to goTo is null.
     */
    private void openServiceOrChoose(int hasReserve, int servicesID,
                                     String remainsDay, String trafficsErrorMessage,
                                     String serviceErrorMessage, String serviceDeactivatedMessage,
                                     Class goTo, String servicePhone) {

        /*
        *   hasReserve == 1 when the service is reserved, 0 when it isn't
         */

        if (serviceDeactivatedMessage == null) {

            /*
            *   the charge screen looks at serviceErrorMessage,
            *   any other screen looks at trafficsErrorMessage
             */

            if (goTo == chargeService.class) {

                // The order of checks matters: reserved with an error gets the management warning;
                // unreserved with no traffic error gets the renew warning, which is given the id,
                // reserve flag and phone; anything else with an error gets a plain warning.
                // Example: hasReserve 0, serviceErrorMessage "x", trafficsErrorMessage "y" fails
                // the first two tests and shows the plain warning.
                if (hasReserve == 1 && serviceErrorMessage != null) {
                    new ServiceWarningDialog().showManagementWarning(context, serviceErrorMessage);
                } else if (serviceErrorMessage != null && hasReserve == 0 && trafficsErrorMessage == null) {
                    new ServiceWarningDialog().showRenewWarning(context, serviceErrorMessage, servicesID, hasReserve, servicePhone);
                } else if (serviceErrorMessage != null) {
                    new ServiceWarningDialog().showWarning(context, serviceErrorMessage);
                } else {
                    openServiceScreen(hasReserve, servicesID, remainsDay, goTo, servicePhone);
                }

            } else if (trafficsErrorMessage != null && hasReserve == 1) {
                // For screens other than charge, a traffic error on a reserved service gets the
                // management warning, and on an unreserved one the plain warning at 322.
                new ServiceWarningDialog().showManagementWarning(context, trafficsErrorMessage);
            } else if (trafficsErrorMessage != null) {
                new ServiceWarningDialog().showWarning(context, trafficsErrorMessage);
            } else {

                /*
                *   no error, open the requested screen
                 */

                openServiceScreen(hasReserve, servicesID, remainsDay, goTo, servicePhone);
            }
        } else new ServiceWarningDialog().showWarning(context, serviceDeactivatedMessage);
    }

    /**
     * Called by the banner touch listener only for events the gesture detector did not take as a
     * tap; moves and other actions leave the timer as it is.
     */
    private void handleBannerTouch(MotionEvent event) {
        try {
            // Touching the banner stops auto-sliding, and lifting the finger, or losing the gesture
            // to the scroll view, starts it again with a fresh 7-second delay.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (bannerTimer != null) {
                    bannerTimer.cancel();
                    bannerTimer = null;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                startBannerAutoSlide();
            }

        } catch (Exception x) {
            Log.e("AppError", "onImageSlickerTouched - Exception: " + x.getMessage());
        }
    }

    /**
     * The error's network response, which Volley leaves null when nothing came back, goes to
     * PublicActions.checkResponse with rootView and the context; the screen then leaves loading
     * and shows the no-services state.
     */
    private void showVolleyError(final VolleyError error) {
        NetworkResponse response = error.networkResponse;
        PublicActions.checkResponse(
                rootView,
                response,
                "هیچ سرویسی",
                this.getClass().getName() + " - " + this.getClass().getEnclosingMethod(),
                error.getMessage(),
                false,
                context);

        hideLoading();
        showNoServicesState();
    }

    /**
     * Builds a dialog from a custom layout that can't be dismissed: exit finishes the hosting
     * activity, and update opens url_string with ACTION_VIEW while the dialog stays up.
     */
    private void showForcedUpdateDialog(String title_string, String content_string, final String url_string) {
        // The typeface is loaded from the asset file on each call and applied to the title,
        // content and both buttons.
        Typeface myTypeFaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Vazir-Light-FD.ttf");
        // Uses the shared Global.layoutInflater rather than this fragment's inflater, with no
        // parent, so the layout's root parameters are not applied.
        View forcedUpdateViewDialog = Global.layoutInflater.inflate(R.layout.attr_custom_alert_dialog, null);

        TextView title = forcedUpdateViewDialog.findViewById(R.id.alertDialog_txt_title);
        TextView content = forcedUpdateViewDialog.findViewById(R.id.alertDialog_txt_content);
        AppCompatButton updateButton = forcedUpdateViewDialog.findViewById(R.id.alertDialog_btn_rightGreen);
        AppCompatButton exitButton = forcedUpdateViewDialog.findViewById(R.id.alertDialog_btn_leftOrange);

        title.setTypeface(myTypeFaceLight);
        content.setTypeface(myTypeFaceLight);
        exitButton.setTypeface(myTypeFaceLight);
        updateButton.setTypeface(myTypeFaceLight);

        title.setText(title_string);
        content.setText(content_string);

        exitButton.setText("خروج");
        exitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.base_orange));
        updateButton.setText("به\u200cروزرسانی");
        updateButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.base_green));


        AlertDialog.Builder forcedUpdateDialog = new AlertDialog.Builder(getActivity());
        forcedUpdateDialog.setView(forcedUpdateViewDialog);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics
                        .getInstance(getActivity())
                        .logEvent("open_forced_update", null);

                Intent forcedUpdateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_string));
                startActivity(forcedUpdateIntent);
            }
        });

        AlertDialog updateAlertDialog = forcedUpdateDialog.create();
        // Both settings are needed: setCancelable(false) blocks the back key and
        // setCanceledOnTouchOutside(false) blocks taps outside, so only the two buttons act.
        updateAlertDialog.setCancelable(false);
        updateAlertDialog.setCanceledOnTouchOutside(false);
        updateAlertDialog.show();

        FirebaseAnalytics
                .getInstance(getActivity())
                .logEvent("view_forced_update", null);
    }

    /**
     * Handles a successful response. Both lists are cleared first so a reload does not add entries
     * to the last load's items; parsing then goes banners, services, forced update. Each parse
     * method catches its own JSONException and calls showError, so the catch here sees other
     * exceptions, such as one from a view call.
     */
    private void onHomeDataLoaded(JSONObject response) {
        try {
            // The placeholder background shows behind the pager whenever the banners array is
            // empty or while images load.
            bannersPager.setBackgroundResource(R.drawable.banner_placeholder);
            banners.clear();
            services.clear();
            parseBanners(response);
            parseServices(response);
            checkForcedUpdate(response);
            hideLoading();
            menuScroll.setVisibility(View.VISIBLE);
        } catch (Exception x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Starts a GET with no body to the home-init URL; Volley calls the listeners on the main
     * thread, so they can touch views directly. getHeaders runs when the request is sent, so it
     * reads the current access token and Firebase token from their preference files at that time.
     */
    private void loadHomeData() {
        showLoading();
        try {
            Log.e("API_URL_v2", "is: " + "https://core.isp.example/2.0/app/home-init");
            JsonObjectRequest homeInitRequest = new JsonObjectRequest(Request.Method.GET, "https://core.isp.example/2.0/app/home-init", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onHomeDataLoaded(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showVolleyError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    SharedPreferences preference = getActivity().getSharedPreferences("Auth_1", Context.MODE_PRIVATE);
                    headers.put("Authorization", "Bearer " + preference.getString("access_token", null));
                    headers.put("Firebase-Token", getActivity()
                            .getApplicationContext()
                            .getSharedPreferences("firebase_service", Context.MODE_PRIVATE)
                            .getString("firebase_service_token", null));
                    return headers;
                }
            };
            // 20000 ms timeout, one retry, backoff multiplier 1, so the retry waits 20000 + 20000
            // × 1 = 40000 ms before the error listener is called.
            homeInitRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
            // Global.requestQueue is the shared queue; the request is only queued here, and the
            // result comes through the listeners.
            Global.requestQueue.add(homeInitRequest);

        } catch (Exception x) {
            // Only failures while building or queuing the request arrive here; the retry view is
            // shown over the swipe container and its retry calls loadHomeData again.
            hideLoading();
            new RetryView().showRetryWithBack(getActivity(),
                    rootView.findViewById(R.id.container),
                    0, null, new RetryView.RetryListener() {
                        @Override
                        public void onRetry() {
                            retryLoad();
                        }
                    });
            Log.e("Error |", "0");
            Log.e("AppInClassError", "Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Shared end state for network and parse failures. The message depends on connectivity: with a
     * network, the server-unreachable text plus an emoji built by toCodePointString; without one,
     * the no-internet string. The service pager and add button are hidden and the empty layout
     * shown.
     */
    private void showNoServicesState() {
        adjustLayoutHeights();
        if (isNetworkAvailable()) {
            messageText.setText("دسترسی به سرویس\u200cدهنده مقدور نیست" + toCodePointString(0x1F625));
        } else {
            messageText.setText(R.string.strings_NoInternetCon);
        }
        messageText.setTextColor(
                ContextCompat.getColor(
                        context, R.color.gray_shade_900));

        addServiceButton.setVisibility(View.GONE);
        servicesContainer.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        menuScroll.setVisibility(View.VISIBLE);
    }

    /**
     * The menu is scrolled to the top before it is hidden, so it reappears at the top after the
     * load.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        menuScroll.fullScroll(ScrollView.FOCUS_UP);
        menuScroll.scrollTo(0, 0);
        menuScroll.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Reverses showLoading and recomputes the banner and service heights before the menu is shown
     * again.
     */
    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        menuScroll.setVisibility(View.VISIBLE);
        adjustLayoutHeights();
        swipeRefresh.setRefreshing(false);
    }

    private void retryLoad() {
        loadHomeData();
    }

    /**
     * The pager is made visible even with no banners, so the placeholder background is shown; the
     * slider is only set up when at least one banner was parsed.
     */
    private void showBanners() {
        adjustLayoutHeights();
        if (banners.size() > 0) {
            setupBannerSlider();
        }
        bannersPager.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the banner from screen width and the service areas from screen height. Example on a
     * 1080×1920 screen: banner 1080 × 0.4 = 432 px, services container and empty layout 1920 / 5 =
     * 384 px each. Failures are only logged, leaving the old sizes.
     */
    private void adjustLayoutHeights() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            ViewGroup.LayoutParams params = bannersPager.getLayoutParams();
            params.height = (int) (displaymetrics.widthPixels * 0.400);
            servicesContainer.getLayoutParams().height = (displaymetrics.heightPixels / 5);
            emptyLayout.getLayoutParams().height = (displaymetrics.heightPixels / 5);
        } catch (Exception x) {
            Log.e("AppError", "failed to get displayMetric: " + x.getMessage());
        }
    }

    /**
     * The running timer is cancelled first so that a reload does not leave an old timer advancing
     * the new adapter.
     */
    private void setupBannerSlider() {
        try {
            if (bannerTimer != null) {
                bannerTimer.cancel();
                bannerTimer = null;
            }
        } catch (Exception x) {
            Log.e("AppError", "bannerSwipeSlider - Exception: " + x.getMessage());
        }

        bannersPager.setVisibility(View.VISIBLE);

        // replace the pager's scroller through reflection
        try {
            // If the lookup of ViewPager's mScroller field or the set fails, the exception is
            // swallowed and the pager keeps its own scroller, so the slider still works without the
            // fixed-duration animation.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller durationScroller = new FixedDurationScroller(bannersPager.getContext());
            mScroller.set(bannersPager, durationScroller);
        } catch (Exception x) {
            // ignore
        }

        // The adapter gets the banners list itself, the same list onHomeDataLoaded clears and
        // refills.
        bannerAdapter = new ImageSliderAdapter(getActivity(), banners);
        bannersPager.setAdapter(bannerAdapter);
        // The slider starts on page 20; onBannerClicked maps any page to a banner with
        // getCurrentItem() % banners.size(), so with 3 banners page 20 is banner 2.
        bannersPager.setCurrentItem(20);

        startBannerAutoSlide();

        // A new detector is built on each setup; the touch listener below reads it through the
        // field.
        gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        bannersPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Swipe-to-refresh is turned off while a finger is on the banner, so dragging the
                // banner does not also start a reload. It is turned back on at ACTION_UP, or at
                // ACTION_CANCEL when the scroll view takes the gesture over.
                swipeRefresh.setEnabled(false);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    swipeRefresh.setEnabled(true);
                }

                // A tap is consumed and opens the banner; any other event goes to
                // handleBannerTouch and returns false, so the pager still handles swipes.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    onBannerClicked();

                    return true;
                }

                handleBannerTouch(motionEvent);

                return false;
            }
        });
    }

    /**
     * Restarts auto-slide, logs open_banner with the banner id as "id_<id>", then opens the
     * banner's url in a viewer when it has one.
     */
    private void onBannerClicked() {
        startBannerAutoSlide();

        // Converts the pager position to a list index; with 4 banners, page 22 gives 22 % 4 = 2.
        int currentPage = bannersPager.getCurrentItem() % banners.size();

        Bundle bannerOpenEvent = new Bundle();
        bannerOpenEvent.putString(FirebaseAnalytics.Param.ITEM_ID, "id_" + banners.get(currentPage).getId());
        FirebaseAnalytics
                .getInstance(getActivity())
                .logEvent("open_banner", bannerOpenEvent);

        // A url sent as JSON null is read by getString in parseBanner as the text "null", so that
        // text means the banner has no link.
        if (!banners.get(currentPage).getUrl().equals("null")) {
            Intent bannerLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banners.get(currentPage).getUrl()));
            startActivity(bannerLinkIntent);
        }
    }

    /**
     * Called only for a non-empty adsl array; sizes the areas, then rebuilds the service pager.
     */
    private void updateServicesView() {
        adjustLayoutHeights();
        setupServicePager();
    }

    /**
     * The empty layout's height is set in a one-shot layout listener that removes itself on its
     * first call, using the removal method the running API level offers; the Jelly Bean check
     * picks the newer name. A server message hides the add button, and the default string shows
     * it.
     */
    private void showEmptyServicesState() {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        emptyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    emptyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    emptyLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                emptyLayout.getLayoutParams().height = (displaymetrics.heightPixels / 5);
                emptyLayout.requestLayout();
            }
        });

        if (emptyMessage != null) {
            messageText.setText(emptyMessage);
            addServiceButton.setVisibility(View.GONE);
        } else {
            messageText.setText(R.string.homeInit_serviceSlider_isEmpty_notServiceDefined);
            addServiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the service pager from the services list: the same fixed-duration scroller swap as
     * the banner pager, arrows reset so the left one is hidden and the right one shows only with
     * more than one service, a new adapter, and a page listener that keeps currentServiceIndex and
     * arrow visibility in step.
     */
    private void setupServicePager() {
        // replace the pager's scroller through reflection
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller durationScroller = new FixedDurationScroller(servicesPager.getContext());
            mScroller.set(servicesPager, durationScroller);
        } catch (Exception x) {
            // ignore
        }

        if (services.size() > 1) {
            serviceRightButton.setVisibility(View.VISIBLE);
        } else {
            serviceRightButton.setVisibility(View.INVISIBLE);
        }
        serviceLeftButton.setVisibility(View.INVISIBLE);

        try {
            servicesPager.setAdapter(new ServicesSliderAdapter(getActivity(), services));
        } catch (Exception x) {
            Log.e("AppError", "cannot setAdapter for serviceViewPager because of: " + x.getMessage());
        }

        servicesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentServiceIndex = position;
                // Arrow visibility by page, traced for 3 services: page 0 shows only right, page 1
                // shows both, page 2 (2 + 1 >= 3) shows only left.
                if (currentServiceIndex == 0) {
                    serviceRightButton.setVisibility(View.VISIBLE);
                    serviceLeftButton.setVisibility(View.INVISIBLE);
                } else if (currentServiceIndex + 1 >= services.size()) {
                    serviceRightButton.setVisibility(View.INVISIBLE);
                    serviceLeftButton.setVisibility(View.VISIBLE);
                } else {
                    serviceRightButton.setVisibility(View.VISIBLE);
                    serviceLeftButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * A java.util.Timer runs its tasks on its own background thread, so each tick posts to a
     * Handler made on the calling thread, and the page change runs there. The first advance comes
     * 7000 ms after the call, then one more page every 7000 ms, with the fixed-duration scroller
     * where it was installed.
     */
    private void startBannerAutoSlide() {
        final Handler handler = new Handler();
        final Runnable nextSlide = new Runnable() {
            public void run() {
                bannersPager.setCurrentItem(bannersPager.getCurrentItem() + 1);
            }
        };

        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(nextSlide);
            }
        }, 7000, 7000);
    }

    /**
     * Runs only while welcomeNotificationRecieved is absent; that key is written by
     * sendWelcomeNotification, so until the delayed runnable has run, each bindViews schedules it
     * again, 10000 ms later on the main thread.
     */
    private void scheduleWelcomeNotification() {
        SharedPreferences appPrefs = getActivity().getSharedPreferences("appSettings_1", Context.MODE_PRIVATE);
        if (!appPrefs.contains("welcomeNotificationRecieved")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWelcomeNotification();
                }
            }, 10000);
        }
    }

    /**
     * Creates and saves the welcome NotificationModel, stamped with the current time converted by
     * PublicActions.toJalaliDateTime, then flags the notification list as fresh, tells in-process
     * listeners, and records that the welcome was sent so it is not sent again.
     */
    private void sendWelcomeNotification() {
        String eventTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        NotificationModel welcomeNotification = new NotificationModel(
                -1,
                1,
                "خوش\u200cآمدید " + toCodePointString(0x1F60A),
                PublicActions.toJalaliDateTime(eventTimeStamp),
                "بعد از اضافه کردن شماره تلفن مخابرات، می\u200cتوانید برای حساب اینترنت خود حجم خریداری کنید و سرویس خود را تمدید کرده یا تغییر دهید. " +
                        "\n" +
                        "علاوه بر اپ، از راه وب\u200cسایت و کد USSD ایکس\u200cلینک \u200e*700*0000# نیز می\u200cتوانید سرویس خود را مدیریت کنید.\n" +
                        "از بخش پشتیبانی اپ می\u200cتوانید با ما در ارتباط باشید.",
                null,
                true);
        welcomeNotification.save();

        // Uses the Context kept from onAttach rather than getActivity(), since this runs 10
        // seconds after scheduling, when the fragment may have left its activity.
        SharedPreferences.Editor appNotifPreferences = context.getSharedPreferences("firebase_service", Context.MODE_PRIVATE).edit();
        appNotifPreferences.putBoolean("NEW_NOTIFICATION_IS_FRESHED", true);
        appNotifPreferences.apply();

        // Sent through LocalBroadcastManager, so only receivers in this process registered for
        // NEW_NOTIFICATION get it.
        Intent newNotificationIntent = new Intent("NEW_NOTIFICATION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(newNotificationIntent);

        SharedPreferences.Editor appSettings = context.getSharedPreferences("appSettings_1", Context.MODE_PRIVATE).edit();
        appSettings.putBoolean("welcomeNotificationRecieved", true);
        appSettings.apply();
    }

    /**
     * Cancels, then re-registers, a repeating broadcast to StatementReceiver. The Intent and
     * request code 0 match the PendingIntent from any earlier call, so the cancel removes the
     * earlier alarm. The first trigger is now, then every 1000 × 60 × 60 × 12 = 43200000 ms (12
     * hours), and RTC_WAKEUP wakes the device for it.
     */
    private void scheduleStatementAlarm() {
        Intent alarmIntent = new Intent(getActivity(), StatementReceiver.class);
        PendingIntent statementPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmIntent, 0);
        Global.alarmManager.cancel(statementPendingIntent);
        Global.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                1000 * 60 * 60 * 12, statementPendingIntent);
    }

    /**
     * Logs view_home_screen, looks up every view field, then schedules the alarm and the welcome
     * notification. swipeRefresh is the view with id container, the same view loadHomeData gives
     * to RetryView.
     */
    private void bindViews(View view) {
        FirebaseAnalytics
                .getInstance(getActivity())
                .logEvent("view_home_screen", null);

        bannersPager = view.findViewById(R.id.bannersViewPager);
        servicesPager = view.findViewById(R.id.servicesViewPager);
        serviceRightButton = view.findViewById(R.id.serviceSwipeRightBTn);
        serviceLeftButton = view.findViewById(R.id.serviceSwipeLeftBTn);
        addServiceButton = view.findViewById(R.id.addNewService_btn);
        messageText = view.findViewById(R.id.serviceSliderIsEmpty_title);
        servicesContainer = view.findViewById(R.id.servicesContainer);
        walletLayout = view.findViewById(R.id.mainFragmentHome_layout_wallet);
        chargeLayout = view.findViewById(R.id.mainFragmentHome_layout_chargeService);
        renewLayout = view.findViewById(R.id.mainFragmentHome_layout_renewsService);
        mobileChargeLayout = view.findViewById(R.id.mainFragmentHome_layout_mobileCharge);
        emptyLayout = view.findViewById(R.id.servicesIsEmpty);
        loadingLayout = view.findViewById(R.id.loadingProgress);
        servicesManagementLayout = view.findViewById(R.id.profileMenuItem_servicesManagement);
        swipeRefresh = view.findViewById(R.id.container);
        menuScroll = view.findViewById(R.id.menusContainer);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // schedule required tasks
        scheduleStatementAlarm();
        scheduleWelcomeNotification();
    }

    /**
     * Shared failure path for parsing: leaves loading, shows the no-services state and logs tag,
     * which names the class and the caught exception.
     */
    private void showError(String tag) {
        hideLoading();
        showNoServicesState();
        Log.e("Error |", "1");
        Log.e("AppInClassError", tag);
    }

    /**
     * A missing or non-array banners key goes straight to showError and skips showBanners; a bad
     * single entry is handled in parseBanner and the loop continues with the rest.
     */
    private void parseBanners(JSONObject jsonObject) {
        try {
            JSONArray bannerArray = jsonObject.getJSONArray("banners");
            for (int i = 0; i < bannerArray.length(); i++) {
                parseBanner(bannerArray.getJSONObject(i));
            }
            showBanners();
        } catch (JSONException x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Each banner needs an int id and imageUrl and url values; a failing entry is dropped and
     * showError runs, while the other entries are still added.
     */
    private void parseBanner(JSONObject jsonObject) {
        try {
            BannerItem bannerItem = new BannerItem(jsonObject.getInt("id"),
                    jsonObject.getString("imageUrl"),
                    jsonObject.getString("url"));
            banners.add(bannerItem);
        } catch (JSONException x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Reads services.adsl. A non-empty array sets the alert limit, rebuilds the list, shows the
     * service pager and resets to page 0; an empty array shows the empty layout with the server
     * message, if any. A missing services or adsl key goes to showError.
     */
    private void parseServices(JSONObject jsonObject) {
        try {
            JSONArray servicesArray = jsonObject
                    .getJSONObject("services")
                    .getJSONArray("adsl");
            if (servicesArray.length() > 0) {
                if (!jsonObject.isNull("remainingDaysAlertLimit")) {
                    remainingDaysAlertLimit = jsonObject.getInt("remainingDaysAlertLimit");
                } else {
                    remainingDaysAlertLimit = -1;
                }
                services.clear();
                for (int i = 0; i < servicesArray.length(); i++) {
                    parseService(servicesArray.getJSONObject(i));
                }
                // Here emptyMessage is set only when the array was non-empty but no entry could
                // be parsed; an empty array reads it below.
                if (services.size() < 1 && !jsonObject.getJSONObject("services").isNull("message")) {
                    emptyMessage = jsonObject.getJSONObject("services").getString("message");
                } else emptyMessage = null;
                currentServiceIndex = 0;
                servicesContainer.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                updateServicesView();
            } else {
                // With an empty array, emptyMessage is services.message, or null when that field
                // is JSON null or absent, which makes showEmptyServicesState show the default text
                // and the add button.
                emptyMessage = jsonObject.getJSONObject("services").isNull("message") ? null : jsonObject.getJSONObject("services").getString("message");
                servicesContainer.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                showEmptyServicesState();
            }
        } catch (JSONException x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Two entry shapes. Without message, quotaLeft and daysToExpiry become strings or null,
     * reserved becomes 1 or 0, and the app subscribes to a topic named from the number's first two
     * characters, for example "2112345678" gives "adsl_province_21". With message, quota and days
     * are "0", reserve is 0, the message itself is passed, and trafficsErrorMessage is read
     * instead of quotaErrorMessage.
     */
    private void parseService(JSONObject jsonObject) {
        try {
            if (jsonObject.isNull("message")) {
                services.add(new servicesStuck()
                        .setData(
                                jsonObject.getInt("id"),
                                jsonObject.getString("number"),
                                null,
                                null,
                                (jsonObject.isNull("quotaLeft")) ? null : String.valueOf(jsonObject.getInt("quotaLeft")),
                                (jsonObject.isNull("daysToExpiry")) ? null : String.valueOf(jsonObject.getInt("daysToExpiry")),
                                (jsonObject.getBoolean("reserved")) ? 1 : 0,
                                null,
                                (jsonObject.has("serviceErrorMessage")) ? jsonObject.getString("serviceErrorMessage") : null,
                                (jsonObject.has("quotaErrorMessage")) ? jsonObject.getString("quotaErrorMessage") : null
                        )
                );
                // A number shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException, which this catch does not handle, so it reaches
                // the catch in onHomeDataLoaded.
                FirebaseMessaging
                        .getInstance()
                        .subscribeToTopic("adsl_province_" + jsonObject.getString("number").substring(0, 2));
            } else {
                services.add(new servicesStuck()
                        .setData(
                                jsonObject.getInt("id"),
                                jsonObject.getString("number"),
                                null,
                                null,
                                "0",
                                "0",
                                0,
                                jsonObject.getString("message"),
                                (jsonObject.has("serviceErrorMessage")) ? jsonObject.getString("serviceErrorMessage") : null,
                                (jsonObject.has("trafficsErrorMessage")) ? jsonObject.getString("trafficsErrorMessage") : null
                        )
                );

            }
        } catch (JSONException x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    /**
     * Compares the server's forcedUpdate.version with the installed versionCode; any exception,
     * such as a missing forcedUpdate object or a non-numeric version, goes to showError.
     */
    private void checkForcedUpdate(JSONObject jsonObject) {
        try {
            JSONObject forcedUpdateDetail = jsonObject.getJSONObject("forcedUpdate");
            PackageInfo installedAppInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // version is a string parsed as an int; for example "57" against installed versionCode
            // 56 stores the four fields and shows the dialog, while "56" shows nothing.
            if (Integer.parseInt(forcedUpdateDetail.getString("version")) > installedAppInfo.versionCode) {
                SharedPreferences forcedUpdatePrefs = getActivity().getSharedPreferences("forcedUpdate", Context.MODE_PRIVATE);
                forcedUpdatePrefs.edit().putString("forcedUpdate_title", forcedUpdateDetail.getString("title")).apply();
                forcedUpdatePrefs.edit().putString("forcedUpdate_content", forcedUpdateDetail.getString("content")).apply();
                forcedUpdatePrefs.edit().putString("forcedUpdate_url", forcedUpdateDetail.getString("url")).apply();
                forcedUpdatePrefs.edit().putString("forcedUpdate_version", forcedUpdateDetail.getString("version")).apply();

                showForcedUpdateDialog(forcedUpdateDetail.getString("title"),
                        forcedUpdateDetail.getString("content"),
                        forcedUpdateDetail.getString("url"));
            }
        } catch (Exception x) {
            showError("Exception in - "
                    + this.getClass().getName()
                    + " - "
                    + this.getClass().getEnclosingMethod()
                    + " - for: "
                    + x.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so later work, such as the 10-second welcome runnable and the dialogs, has a
        // Context without calling getActivity().
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reports whether an active network is connected; if the check itself throws, it returns true,
     * so showNoServicesState shows the server-unreachable text rather than the no-internet one.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getContext().getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            return (connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnected());
        } catch (Exception x) {
            Log.e("AppError", "homeFragment - isNetworkAvailable: " + x.getMessage());
            return true;
        }
    }

    public String toCodePointString(int codePoint) {
        // Character.toChars returns a surrogate pair for code points above 0xFFFF, so 0x1F625
        // becomes a two-char String holding one emoji.
        return new String(Character.toChars(codePoint));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so returning from any screen opened here
        // refreshes banners, services and the forced-update check.
        loadHomeData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The auto-slide timer ends with the view; when the fragment comes back, onResume's load
        // sets the slider up again.
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }
}
