/*
 * Drives the RecyclerView on the service-management screen, over a list that the activity owns and
 * refills. Each row shows a phone number plus either its current and reserved services or a server
 * message. Delete removes the row at once and shows an Undo snackbar. Only if five seconds pass
 * without Undo is a DELETE request sent, and a failed request puts the row back. Activating a
 * reserved service goes through a confirmation dialog, a national-ID dialog and a PUT request,
 * after which the activity reloads the list. The activity's actionsEnabled flag is shared state
 * that blocks further deletes and navigation while a delete is pending.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.attr.Functions.PublicActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Relies on onAttachedToRecyclerView and on at least one inflated row before any delete or dialog
 * runs, because recyclerView and context are set there rather than in the constructor.
 */
public class ServiceManagementAdapter extends RecyclerView.Adapter<ServiceManagementAdapter.ServiceViewHolder> {

    // services shown in the list and services removed but not yet deleted on the server
    private List<ServiceItem> items = null;
    /**
     * Gains an item when it leaves the list and loses it again on restore, matched by identity
     * because ServiceItem keeps Object's equals.
     */
    private List<ServiceItem> removedItems = null;

    /**
     * Anchor for the delete snackbar and target of scrollToPosition on restore.
     */
    private RecyclerView recyclerView;
    /**
     * Assigned by every ServiceViewHolder constructor; the dialogs, font loading, error strings
     * and request headers all read it.
     */
    private Context context;

    private View emptyView;
    private serviceManagements activity;

    /**
     * Keeps the caller's list object itself, so entries the activity clears and adds appear here
     * once it calls notifyDataSetChanged; the empty view starts hidden whatever the list holds.
     */
    public ServiceManagementAdapter(List<ServiceItem> items, View emptyView, serviceManagements activity) {

        this.items = items;
        this.removedItems = new ArrayList<>();
        this.emptyView = emptyView;
        this.activity = activity;

        hideEmptyView();
    }

    // Provide a reference to the number of elements of the data set
    @Override
    public int getItemCount() {
        return items.size();
    }

    public ServiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adslsection_management_list_item, parent, false);

        return new ServiceViewHolder(itemView);
    }

    /**
     * This is automatically called by the provider
     *
     * @param viewHolder The instance of the ViewHolder from the provider
     * @param position   The position of the items to be bound
     */
    @Override
    public void onBindViewHolder(final ServiceViewHolder viewHolder, int position) {

        bindServiceView(viewHolder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * The reserve button uses the item captured at bind time, while delete asks the holder for its
     * current adapter position at click time, because rows shift as others are removed or
     * restored.
     */
    public void bindServiceView(final ServiceViewHolder viewHolder, final int position) {
        // get the updated item belonging to the ViewHolder
        final ServiceItem item = items.get(position);
        bindServiceItem(item, viewHolder);

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are dropped while an earlier delete is still waiting out its Undo window.
                if (activity.actionsEnabled)
                    deleteWithUndo(viewHolder.getAdapterPosition());
            }
        });

        viewHolder.activeReserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item's id, not its list position, goes along and ends up in the reserve URL.
                showActiveReserveDialog(item.id);
            }
        });
    }

    /**
     * Treats the text "null" as an absent value. A message other than "null" takes over the
     * current-service line and hides the reserved line and its button. Otherwise each line shows
     * only when its value is present, and the activation button follows the reserved service.
     * Example: message "null", current "A", reserved "null" shows only the current-service line.
     */
    private void bindServiceItem(ServiceItem serviceItem, ServiceViewHolder serviceViewHolder) {

        serviceViewHolder.title.setText(serviceItem.getPhoneNumber());

        // Every branch sets each view's visibility explicitly, because holders are recycled and
        // would otherwise keep the previous row's state.
        if (serviceItem.getMessage().equals("null")) {
            if (!serviceItem.getCurrentService().equals("null")) {
                serviceViewHolder.currentService.setText("سرویس فعلی: " + serviceItem.getCurrentService());
                serviceViewHolder.currentService.setVisibility(View.VISIBLE);
            } else
                serviceViewHolder.currentService.setVisibility(View.GONE);

            if (!serviceItem.getReservedService().equals("null")) {
                serviceViewHolder.reservedService.setText("سرویس رزرو: " + serviceItem.getReservedService());
                serviceViewHolder.reservedService.setVisibility(View.VISIBLE);
                serviceViewHolder.activeReserveButton.setVisibility(View.VISIBLE);
            } else {
                serviceViewHolder.reservedService.setVisibility(View.GONE);
                serviceViewHolder.activeReserveButton.setVisibility(View.GONE);
            }
        } else {
            serviceViewHolder.currentService.setText(serviceItem.getMessage());
            serviceViewHolder.currentService.setVisibility(View.VISIBLE);
            serviceViewHolder.reservedService.setVisibility(View.GONE);
            serviceViewHolder.activeReserveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView currentService;
        public TextView reservedService;
        public AppCompatButton activeReserveButton;
        public AppCompatButton deleteButton;


        public ServiceViewHolder(View itemView) {
            super(itemView);
            // Sets the adapter-wide context, not a holder field; this is the first point at which
            // it becomes non-null.
            context = itemView.getContext();

            title = itemView.findViewById(R.id.adslServiceManagement_item_txt_title);
            currentService = itemView.findViewById(R.id.adslServiceManagement_item_txt_currentService);
            reservedService = itemView.findViewById(R.id.adslServiceManagement_item_txt_reserveService);
            deleteButton = itemView.findViewById(R.id.adslServiceManagement_item_btn_deleteService);
            activeReserveButton = itemView.findViewById(R.id.adslServiceManagement_item_btn_activeReserve);
        }
    }

    /**
     * position is the adapter position at click time. The delayed delete and Undo both capture it,
     * and restoreService clamps it if the list has shrunk since.
     */
    private void deleteWithUndo(int position) {
        final ServiceItem item = items.get(position);

        final String message = item.getPhoneNumber();
        // Held false for the Undo window so that no second delete, add or back navigation can
        // start.
        activity.actionsEnabled = false;

        // Created on the click's thread, the main thread, so the delayed runnables also run there
        // and can touch the list and views.
        final Handler handler = new Handler();

        // the server request is sent only if the user does not undo within the snackbar time
        final Runnable pendingDelete = new Runnable() {
            @Override
            public void run() {
                deleteService(item, position);
                // Re-enabled once the request is queued, not when the server answers, so the
                // response may still restore the row later.
                activity.actionsEnabled = true;
            }
        };
        // 5000 ms matches the snackbar duration set below, so the request goes out as Undo stops
        // being offered.
        handler.postDelayed(pendingDelete, 5000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.actionsEnabled = true;
            }
        }, 5000 + 500);
        Snackbar.make(recyclerView, "سرویس '" + message + "' حذف شد", Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.YELLOW)
                .setAction("برش گردون", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.actionsEnabled = true;
                        // Cancels the pending delete and its 5500 ms re-enable, so that re-enable
                        // cannot fall within a delete started after this Undo.
                        handler.removeCallbacksAndMessages(null);
                        restoreService(item, position);
                    }
                })
                .setDuration(5000).show();

        // The row leaves the list immediately; the server only hears of it when pendingDelete
        // runs.
        items.remove(position);
        notifyItemRangeChanged(position, items.size());
        notifyItemRemoved(position);
        removedItems.add(item);

        // Shows the empty view when this was the last row.
        if (items.size() < 1)
            showEmptyView();
        else
            hideEmptyView();
    }

    /**
     * Shows progressLayout centred at containerLayout's height. containerLayout becomes INVISIBLE
     * rather than GONE, so it keeps its space while the progress is shown.
     */
    private void showCentered(LinearLayout progressLayout, LinearLayout containerLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        // Uses the container's declared height, which may be an exact size or the MATCH_PARENT or
        // WRAP_CONTENT constant. CENTER_IN_PARENT takes effect only if the progress layout's
        // parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerLayout.getLayoutParams().height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.setLayoutParams(layoutParams);

        containerLayout.setVisibility(TextView.INVISIBLE);
    }

    /**
     * Hides the progress and brings the main layout back so the user can edit the ID and press
     * Continue again. The validation failure and the reserve request's error paths all end here.
     */
    private void showError(String errorText, TextView exceptionsText, LinearLayout progressLayout, LinearLayout mainLayout) {
        progressLayout.setVisibility(LinearLayout.GONE);
        exceptionsText.setText(errorText);
        exceptionsText.setVisibility(LinearLayout.VISIBLE);
        mainLayout.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Inserts at the original index, or at the end when later deletes have shortened the list
     * since. Called on Undo, on a failed delete request, and when building the request throws.
     */
    private void restoreService(ServiceItem item, int position) {
        // Example: an item is deleted at index 3 from five rows, then a second delete leaves three
        // rows; when the first is restored, min(3, 3) puts it at index 3, the end.
        position = Math.min(position, items.size());
        items.add(position, item);
        notifyItemRangeChanged(position, items.size());
        notifyItemInserted(position);
        // Brings the restored row into view, since it may sit outside the visible range.
        recyclerView.scrollToPosition(position);
        removedItems.remove(item);

        if (items.size() < 1)
            showEmptyView();
        else
            hideEmptyView();
    }

    /**
     * Sends DELETE for the item's id. On success it only logs and leaves the FCM topic, because
     * the row is already gone. On failure the row goes back at its old position before
     * handleUnauthorized gets the response. Header values are read from shared preferences when
     * Volley asks for them, not when the request is built.
     */
    private void deleteService(final ServiceItem item, final int position) {
        try {
            String URL = "https://core.api.example/2.0/app/services/" + item.getId();
            StringRequest stringRequest = new StringRequest(Request.Method.DELETE, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("action", "service deleted: " + item.getId());
                            // The topic name uses the first two characters of the phone number,
                            // e.g. "0311234567" gives "adsl_province_03".
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("adsl_province_" + item.getPhoneNumber().substring(0, 2));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("AppError", "deleteServiceItem: " + error);
                            restoreService(item, position);
                            PublicActions.handleUnauthorized(context, error.networkResponse);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));

                    return headers;
                }
            };
            // 10 s first timeout and one retry; with multiplier 1.0 the retry gets 10000 + 10000 ×
            // 1.0 = 20000 ms. A failure can therefore take about 30 s to reach the error listener,
            // which still restores the row at the captured position.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
            stringRequest.setRetryPolicy(retryPolicy);
            // Volley delivers both listeners on the main thread, which restoreService needs
            // because it edits the list and notifies the adapter.
            Global.requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Any exception while building or queuing the request puts the row back at once.
            restoreService(item, position);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * First step of activation. This dialog can be cancelled by back or an outside touch, and
     * Continue replaces it with the identity dialog for the same service id.
     */
    private void showActiveReserveDialog(final int serviceId) {
        // The font is loaded from assets again each time the dialog opens.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");
        final View dialogView = Global.layoutInflater.inflate(R.layout.adslservicesmanagement_activereserve_dialog, null);
        TextView txtTitle = dialogView.findViewById(R.id.alertDialog_txt_title);
        TextView txtContent = dialogView.findViewById(R.id.alertDialog_txt_content);
        TextView txtError = dialogView.findViewById(R.id.alertDialog_txt_error);
        final LinearLayout progressLayout = dialogView.findViewById(R.id.alertDialog_progress);
        AppCompatButton btnContinue = dialogView.findViewById(R.id.alertDialog_btn_ok);
        AppCompatButton btnCancel = dialogView.findViewById(R.id.alertDialog_btn_cancel);
        EditText editTextIdentity = dialogView.findViewById(R.id.alertDialog_editText_identity);

        // The shared dialog layout also holds the progress, identity field and error text, and
        // this step hides all three.
        progressLayout.setVisibility(View.GONE);
        editTextIdentity.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);

        txtTitle.setTypeface(typeface);
        txtContent.setTypeface(typeface);
        txtError.setTypeface(typeface);
        btnContinue.setTypeface(typeface);
        btnCancel.setTypeface(typeface);
        editTextIdentity.setTypeface(typeface);

        txtTitle.setText(R.string.serviceManagement_activeReserve_confirmationDialog_title);
        txtContent.setText(R.string.serviceManagement_activeReserve_confirmationDialog_message);
        btnContinue.setText(R.string.serviceManagement_activeReserve_dialog_ok);
        btnCancel.setText(R.string.serviceManagement_activeReserve_dialog_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        dialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showIdentityDialog(serviceId);
            }
        });
    }

    /**
     * Second step. It reuses the same layout but cannot be cancelled by back or an outside touch,
     * so only its Cancel button or a successful request closes it. Continue does not dismiss it,
     * so after an error the user stays here and can correct the ID.
     */
    private void showIdentityDialog(final int serviceId) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");
        final View dialogView = Global.layoutInflater.inflate(R.layout.adslservicesmanagement_activereserve_dialog, null);
        TextView txtTitle = dialogView.findViewById(R.id.alertDialog_txt_title);
        TextView txtContent = dialogView.findViewById(R.id.alertDialog_txt_content);
        TextView txtProgressLabel = dialogView.findViewById(R.id.progressLabel);
        final TextView txtError = dialogView.findViewById(R.id.alertDialog_txt_error);
        final LinearLayout progressLayout = dialogView.findViewById(R.id.alertDialog_progress);
        final LinearLayout mainLayout = dialogView.findViewById(R.id.notificationList_item_layout_container);
        AppCompatButton btnContinue = dialogView.findViewById(R.id.alertDialog_btn_ok);
        AppCompatButton btnCancel = dialogView.findViewById(R.id.alertDialog_btn_cancel);
        final EditText editTextIdentity = dialogView.findViewById(R.id.alertDialog_editText_identity);

        txtTitle.setTypeface(typeface);
        txtContent.setTypeface(typeface);
        txtError.setTypeface(typeface);
        btnContinue.setTypeface(typeface);
        btnCancel.setTypeface(typeface);
        editTextIdentity.setTypeface(typeface);
        txtProgressLabel.setTypeface(typeface);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so each press validates the current text.
                validateAndReserve(serviceId, editTextIdentity.getText().toString(), dialog, txtError, progressLayout, mainLayout);
            }
        });

        editTextIdentity.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error and the form first. showError makes the form visible again on failure, while
     * reserveActiveService swaps it for the progress. The check counts the untrimmed length and
     * does not look at which characters were entered: "1234567890" passes and "123456789" fails.
     */
    private void validateAndReserve(int serviceId, String nationalId, AlertDialog dialog, TextView txtError, LinearLayout llProgress, LinearLayout llContainer) {
        txtError.setVisibility(View.GONE);
        llContainer.setVisibility(View.GONE);
        if (nationalId.trim().isEmpty() || nationalId.length() != 10)
            showError("کد ملی باید ۱۰ رقمی باشد.", txtError, llProgress, llContainer);
        else
            reserveActiveService(serviceId, nationalId, dialog, txtError, llProgress, llContainer);
    }

    /**
     * PUTs {"nationalId": ...} to the reserved-active endpoint for the given id. Success closes
     * the dialog and reloads the list. On failure it shows the server's "message" field if the
     * body is JSON with one, otherwise a generic string, and leaves the dialog open.
     */
    private void reserveActiveService(final int id, String nationalId, final AlertDialog dialog, final TextView txtError, final LinearLayout llProgress, final LinearLayout llContainer) {
        try {
            showCentered(llProgress, llContainer);
            String url = "https://core.api.example/2.0/app/phones/" + id + "/reserved-active";

            // JSONObject.put can throw JSONException, which the outer catch turns into the generic
            // error.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, new JSONObject().put("nationalId", nationalId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showActivationSuccess(dialog);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // When no response arrived (networkResponse null, as on a timeout)
                                // or the body has no "message", the exception falls to the catch
                                // and the generic text is shown.
                                String res = new String(error.networkResponse.data);
                                JSONObject jsonRes = new JSONObject(res);
                                String messageText = jsonRes.getString("message");
                                showError(messageText, txtError, llProgress, llContainer);
                            } catch (Exception e) {
                                showError(context.getResources().getString(R.string.strings_problem_caused), txtError, llProgress, llContainer);
                            }
                            PublicActions.handleUnauthorized(context, error.networkResponse);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).getString("access_token", null));
                    headers.put("Firebase-Token", context.getApplicationContext().getSharedPreferences("firebase_service", Context.MODE_PRIVATE).getString("firebase_service_token", null));

                    return headers;
                }
            };
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1.0f);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            Global.requestQueue.add(jsonObjectRequest);
        } catch (Exception exception) {
            // Covers failures while building or queuing the request: the progress is hidden and
            // the form shown again.
            showError(context.getResources().getString(R.string.strings_problem_caused), txtError, llProgress, llContainer);
            Log.e("AppInClassError", "Exception in - " + super.getClass().getName() + " - " + this.getClass().getEnclosingMethod() + " - for: " + exception.toString());
        }
    }

    /**
     * The snackbar is anchored to emptyView, a view in the activity, because the dialog is
     * dismissed just before. loadServices then refetches and rebuilds the whole list.
     */
    private void showActivationSuccess(AlertDialog dialog) {
        dialog.dismiss();

        Snackbar.make(emptyView, "درخواست شما دریافت شده و سرویس رزرو تا دقایقی دیگر  فعال خواهد شد.", Snackbar.LENGTH_LONG).setDuration(4000).show();
        activity.loadServices();
    }
}
