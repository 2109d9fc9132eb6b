/*
 * Shows each renewal product as a grid card and turns a tap into either a purchase order or a
 * reserve notice. onCreateViewHolder inflates a card and builds its holder, and the holder also
 * writes the card's Context and a fresh PaymentOrderSubmitter into adapter fields that later
 * clicks use. bindServiceView fills the title, description and price and attaches the click
 * handler. The product list is held by reference, so the owner can change its contents and call
 * notifyDataSetChanged to refresh the cards. The reserve flag, remaining days and land line are
 * fixed at construction and apply to every card.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement.serviceManagements;
import ir.zenmelio.fiberman.redesign.payment.webPayment.PaymentOrderSubmitter;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenewServiceAdapter extends RecyclerView.Adapter {

    /**
     * Stored as given rather than copied, so getItemCount and binding always read the caller's
     * current contents.
     */
    private List<ServiceProduct> services;
    /**
     * Only set by the holder constructor, so it is null until the first holder exists; both click
     * paths depend on it.
     */
    private Context context;
    /**
     * Each new holder replaces it, so a purchase goes through whichever instance was created last.
     */
    private PaymentOrderSubmitter paymentHandler = null;
    private RelativeLayout container;
    /**
     * When true, every tap shows the reserve notice instead of starting a purchase.
     */
    private Boolean hasReserve = false;
    private String remainsDay;
    private String landLine;

    RecyclerView recyclerView;

    public RenewServiceAdapter(List<ServiceProduct> services, RelativeLayout container, Boolean hasReserve, String remainsDay, String landLine) {

        this.services = services;
        this.container = container;
        this.hasReserve = hasReserve;
        this.remainsDay = remainsDay;
        this.landLine = landLine;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Inflates without attaching (false), because RecyclerView attaches holder views itself.
     */
    public ServiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.adsl_chargeservice_list_item, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindServiceView((ServiceViewHolder) viewHolder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public TextView priceView;
        public LinearLayout containerView;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // titleView
            titleView = itemView.findViewById(R.id.chargeService_item_txt_title);
            // descriptionView
            descriptionView = itemView.findViewById(R.id.chargeService_item_txt_description);
            // price
            priceView = itemView.findViewById(R.id.chargeService_item_txt_price);
            // containerView
            containerView = itemView.findViewById(R.id.chargeService_item_container);

            paymentHandler = new PaymentOrderSubmitter();
        }
    }

    /**
     * Fills one card. For example, volume 50 gives the title "50 " followed by the scale text. A
     * price of 1500000 shows as 1,500,000 with the fixed currency suffix, because US grouping
     * gives Latin digits and commas whatever the device locale.
     */
    public void bindServiceView(ServiceViewHolder serviceViewHolder, int position) {
        final ServiceProduct product = services.get(position);
        // titleView
        serviceViewHolder.titleView.setText(product.getVolume() + " " + product.getScale());
        // descriptionView
        serviceViewHolder.descriptionView.setText(product.getDescription());
        // price
        serviceViewHolder.priceView.setText(NumberFormat.getNumberInstance(Locale.US).format(product.getPrice()) + " ریال");

        // The listener captures this position's product, and rebinding a recycled holder replaces
        // it, so a tap acts on the product currently shown.
        serviceViewHolder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasReserve) {
                    showReservedMessage();
                } else {
                    purchaseService(product);
                }
            }
        });
    }

    /**
     * Builds the body {rows:[{id, qty:"1", params:{land_line}}]}, one row of quantity one, and
     * passes it to the submitter with the product id and remaining days. A JSONException is only
     * logged, and no payment starts.
     */
    private void purchaseService(ServiceProduct product) {
        try {
            JSONObject orderData = new JSONObject()
                    .put("rows", (new JSONArray())
                            .put(0, new JSONObject()
                                    .put("id", product.getId())
                                    .put("qty", "1")
                                    .put("params", (new JSONObject()).put("land_line", landLine))
                            ));
            paymentHandler.setup(context, true, false, orderData, "purchase_plan", product.getId(), true, remainsDay);
        } catch (JSONException e) {
            Log.i("AppError", "renewServiceAdapter - renewContainerClicked - JSONException: " + e);
        }
    }

    /**
     * Shows a long Snackbar on the container; its yellow action opens serviceManagements using the
     * stored context.
     */
    private void showReservedMessage() {
        Snackbar.make(container, "شما یک سرویس رزرو دارید.", Snackbar.LENGTH_LONG)
                .setAction("نمایش", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, serviceManagements.class);
                        context.startActivity(intent);
                    }
                }).setActionTextColor(context.getResources().getColor(R.color.base_yellow)).show();
    }
}
