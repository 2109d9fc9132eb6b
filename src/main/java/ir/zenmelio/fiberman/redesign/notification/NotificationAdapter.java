/*
 * Shows stored notifications in a list: fresh ones have a white background and read ones gray.
 * Type 0 items open notificationShowNews with their URL, and every other type shows a custom alert
 * dialog. Opening a fresh item marks it read in its NotificationModel row and in the in-memory
 * item, then turns the row gray. Only the show-content button logs a Firebase "open_notification"
 * event; tapping the row opens the item without logging.
 */
package ir.zenmelio.fiberman.redesign.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.Functions.Global;
import ir.zenmelio.fiberman.database.model.NotificationModel;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * The adapter constructor does not set this; each NotificationViewHolder constructor sets it,
     * and colors, dialogs, analytics and startActivity depend on it.
     */
    private Context context;

    private List<NotificationItem> items;

    RecyclerView recyclerView;
    FirebaseAnalytics analytics;

    public NotificationAdapter(List<NotificationItem> items) {
        this.items = items;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_fragments_notifications_list_item, parent, false);


        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    public void bindItem(final NotificationViewHolder holder, final int position) {
        final NotificationItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.dateTimeText.setText(item.getDateTime());
        holder.contentText.setText(item.getContent());
        // Type 0 is treated as news and any other value as an alert, here and in both click
        // handlers.
        if (item.getType() == 0) {
            holder.showContentButton.setText(R.string.notification_list_btn_more_news);

        } else {
            holder.showContentButton.setText(R.string.notification_list_btn_more_alert);
        }

        // The background is set in both branches, so a recycled row never keeps the previous
        // item's color.
        if (item.isFresh()) {
            holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.base_white));
        } else {
            holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_shade_100));
        }

        holder.showContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getType() == 0) {
                    logNewsOpened(item.getNotifyId());
                    openUrl(item.getUrl(), item.getTitle());
                } else {
                    logAlertOpened(item.getNotifyId());
                    showAlertDialog(item.getTitle(), item.getContent());
                }

                // Because markAsRead sets the item to not fresh, later taps on the same row skip
                // the database write.
                if (item.isFresh()) {
                    markAsRead(item.getId(), item);
                    holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_shade_100));
                }

            }
        });

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getType() == 0) {
                    openUrl(item.getUrl(), item.getTitle());
                } else {
                    showAlertDialog(item.getTitle(), item.getContent());
                }

                if (item.isFresh()) {
                    markAsRead(item.getId(), item);
                    holder.containerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_shade_100));
                }
            }
        });
    }

    /**
     * The event name is the same as for news; the prefix tells them apart, so id 42 is logged as
     * "alert_id_42".
     */
    private void logAlertOpened(int id) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "alert_id_" + id);
        mFirebaseAnalytics.logEvent("open_notification", bundle);
    }

    private void logNewsOpened(int id) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "news_id_" + id);
        mFirebaseAnalytics.logEvent("open_notification", bundle);
    }

    /**
     * The font is loaded from assets on each call, and the layout is inflated with no parent; only
     * the green button is visible, labeled OK, and it closes the dialog.
     */
    private void showAlertDialog(String title, String content) {
        Typeface vazirFont = Typeface.createFromAsset(context.getAssets(), "fonts/Vazir-Light-FD.ttf");
        View dialogLayout = Global.layoutInflater.inflate(R.layout.attr_custom_alert_dialog, null);

        TextView alertDialog_title = dialogLayout.findViewById(R.id.alertDialog_txt_title);
        TextView alertDialog_content = dialogLayout.findViewById(R.id.alertDialog_txt_content);
        AppCompatButton alertDialog_btn_exit = dialogLayout.findViewById(R.id.alertDialog_btn_rightGreen);
        AppCompatButton alertDialog_btn_back = dialogLayout.findViewById(R.id.alertDialog_btn_leftOrange);

        alertDialog_title.setTypeface(vazirFont);
        alertDialog_content.setTypeface(vazirFont);
        alertDialog_btn_exit.setTypeface(vazirFont); //vazirLight

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(dialogLayout);

        alertDialog_btn_back.setVisibility(View.GONE);

        alertDialog_title.setText(title);
        alertDialog_content.setText(content);

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Setting the label and listener after show still works, because these are the same view
        // objects the dialog displays.
        alertDialog_btn_exit.setText(R.string.notification_list_btn_ok);
        alertDialog_btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void openUrl(String url, String title) {
        Intent intent = new Intent(context, notificationShowNews.class).putExtra("news_url", url).putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Looks up the row by the local database id (from NotificationModel.getId when the item was
     * built), saves it as not fresh, then updates the in-memory item so it matches.
     */
    private void markAsRead(Long id, NotificationItem item) {
        NotificationModel notificationModel = NotificationModel.findById(NotificationModel.class, id);

        notificationModel.notifyIsFresh = false;
        notificationModel.save();

        item.setFresh(false);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }


    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout containerLayout;
        public TextView titleText;
        public TextView dateTimeText;
        public TextView contentText;
        public AppCompatButton showContentButton;


        public NotificationViewHolder(View v) {
            super(v);
            // Besides finding the row's views, this constructor sets the adapter's context field
            // and its analytics instance from the item view.
            context = v.getContext();


            containerLayout = v.findViewById(R.id.notificationList_item_layout_container);
            titleText = v.findViewById(R.id.notificationList_item_txt_title);
            dateTimeText = v.findViewById(R.id.notificationList_item_txt_dateTime);
            contentText = v.findViewById(R.id.notificationList_item_txt_content);
            showContentButton = v.findViewById(R.id.notificationList_item_btn_showContent);

            analytics = FirebaseAnalytics.getInstance(context);
        }
    }
}
