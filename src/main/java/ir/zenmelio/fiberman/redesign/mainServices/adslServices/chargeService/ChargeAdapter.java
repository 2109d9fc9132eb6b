/*
 * Shows charge packages as grid rows and starts an online purchase when a row is tapped.
 * onCreateViewHolder inflates a row through createChargeViewHolder, and onBindViewHolder hands
 * each holder to bindItem, which fills the title, description and price from the ChargeItem at
 * that position and installs a click listener. The list is held by reference, so the owning
 * activity changes it in place and then calls notifyDataSetChanged. The click handler reads the
 * adapter-wide context and paymentLauncher fields, which only holder construction sets.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.redesign.payment.webPayment.PaymentOrderSubmitter;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; getItemCount and bindItem read whatever the caller has put in this list
     * at that moment.
     */
    private List<ChargeItem> charges;
    private String servicePhone;
    /**
     * Passed through unchanged to every purchase started from a row.
     */
    private String remainsDay;
    /**
     * Overwritten by each ChargeViewHolder constructor with that row view's context; the click
     * handler uses whichever value was set last.
     */
    private Context context;
    RecyclerView recyclerView;

    //Initiate PaymentOrderSubmitter
    private PaymentOrderSubmitter paymentLauncher = null;

    public ChargeAdapter(List<ChargeItem> charges, String remainsDay, String servicePhone) {
        this.charges = charges;
        this.remainsDay = remainsDay;
        this.servicePhone = servicePhone;
    }

    @Override
    public int getItemCount() {
        return charges.size();
    }

    // inflates the row layout from xml when needed
    public ChargeViewHolder createChargeViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the xml layout params apply.
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adsl_chargeservice_list_item, parent, false);
        return new ChargeViewHolder(holderView);
    }

    // binds the data to the textviews in each row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder packageHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a ChargeViewHolder.
        bindItem((ChargeViewHolder) packageHolder, position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ChargeViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, descriptionView, priceView;
        public LinearLayout containerView;

        /**
         * Besides finding the row's views, each construction replaces the adapter's shared context
         * and paymentLauncher, so a click on any row uses the instance from the most recently
         * created holder.
         */
        public ChargeViewHolder(View view) {
            super(view);
            context = view.getContext();

            titleView = view.findViewById(R.id.chargeService_item_txt_title);
            descriptionView = view.findViewById(R.id.chargeService_item_txt_description);
            priceView = view.findViewById(R.id.chargeService_item_txt_price);
            containerView = view.findViewById(R.id.chargeService_item_container);

            //Start PaymentOrderSubmitter
            paymentLauncher = new PaymentOrderSubmitter();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView=recyclerView;
    }

    public void bindItem(ChargeViewHolder packageHolder, int position) {
        final ChargeItem item = charges.get(position);

        // A volume of 5 with scale "GB" shows as "5 GB".
        packageHolder.titleView.setText(item.getVolume() + " " + item.getScale());
        packageHolder.descriptionView.setText(item.getDescription());
        // Locale.US fixes comma grouping and ASCII digits, so a price of 1500000 shows as
        // 1,500,000 followed by a fixed suffix.
        packageHolder.priceView.setText(NumberFormat.getNumberInstance(Locale.US).format(item.getPrice())+" ریال");

        packageHolder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds {"rows":[{"id":<item
                    // id>,"qty":"1","params":{"land_line":<servicePhone>}}]}, a single row for the
                    // tapped item, with the quantity sent as the string "1".
                    JSONObject object = new JSONObject()
                            .put("rows", new JSONArray().put(0, new JSONObject()
                                            .put("id", item.getId())
                                            .put("qty", "1")
                                            .put("params", new JSONObject()
                                                    .put("land_line", servicePhone)
                                            )
                            ));
                    //Call online purchase
                    paymentLauncher.setup(context, true, false, object, "purchase_quota", item.getId(), true, remainsDay);
                } catch (JSONException e) {
                    // A failed JSON build is only logged; no purchase starts and nothing is shown
                    // to the user.
                    Log.i("ProviderError", "chargeServiceAdapter - chargeContainerClicked - JSONException: " + e);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChargeViewHolder(parent,viewType);
    }
}
