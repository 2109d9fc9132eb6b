/*
 * Shows one row per servicesStuck entry in a RecyclerView and decides what a tap on that row does.
 * Binding fills in the phone, the current and reserve service labels, and the remaining volume and
 * days. If an entry carries a service warning, both the row and its button only show that warning.
 * Otherwise handleServiceClick chooses between warning dialogs and startDetailActivity, based on
 * the target class, the charge and renew warnings, and the reserve flag. The context that clicks
 * use is written by each ServiceViewHolder constructor, so it exists once any holder has been
 * created.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.packages.dialogs.ServiceWarningDialog;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService.chargeService;

import java.util.List;

public class ServiceSelectionAdapter extends RecyclerView.Adapter<ServiceSelectionAdapter.ServiceViewHolder> {
    /**
     * The adapter keeps the caller's list by reference, so changes the caller makes to it need a
     * notify call on this adapter before they appear.
     */
    private List<servicesStuck> services;

    /**
     * The adapter constructor does not set this; each ServiceViewHolder constructor overwrites it
     * with its item view's context, and the dialogs and startActivity use it.
     */
    private Context context;
    /**
     * This activity is launched for a service that has no blocking warning; when it is exactly
     * chargeService.class, handleServiceClick uses the charge-warning branch.
     */
    private Class targetClass;

    RecyclerView recyclerView;

    /**
     * The value is not used inside the adapter; it is passed unchanged to the launched activity as
     * the "remaining_days_alert_limit" extra.
     */
    private int remainingDaysAlertLimit;


    public ServiceSelectionAdapter(List<servicesStuck> services, Class targetClass, int remainingDaysAlertLimit) {
        this.services = services;
        this.targetClass = targetClass;
        this.remainingDaysAlertLimit = remainingDaysAlertLimit;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    public ServiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adsl_serviceselection_list_item, parent, false);
        return new ServiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, final int position) {
        bindServiceItem(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Each bind sets both click listeners again, so a recycled holder never keeps the previous
     * item's behavior; a null current or reserve service hides that label with GONE, so it takes
     * no space.
     */
    public void bindServiceItem(ServiceViewHolder holder, final int position) {
        final servicesStuck service = services.get(position);

        holder.titleText.setText(service.getServicePhone());

        if (service.getCurrentService() != null) {
            holder.currentServiceText.setText(service.getCurrentService());
            holder.currentServiceText.setVisibility(View.VISIBLE);
        } else {
            holder.currentServiceText.setVisibility(View.GONE);
        }

        if (service.getReserveService() != null) {
            holder.reserveServiceText.setText(service.getReserveService());
            holder.reserveServiceText.setVisibility(View.VISIBLE);
        } else {
            holder.reserveServiceText.setVisibility(View.GONE);
        }

        if (service.getServiceWarning() == null) {
            // A missing volume or day count shows "-"; otherwise the volume goes through
            // formatVolume, so "2048" shows as 2.00 gigabytes and "300" stays 300 megabytes.
            holder.remainVolumeText.setText("حجم باقی\u200cمانده: " + (service.getRemainVolume() == null ? "-" : formatVolume(service.getRemainVolume())));
            holder.remainDaysText.setText("زمان باقی\u200cمانده: \u200e" + (service.getRemainDays() == null ? "-" : service.getRemainDays() + " روز"));

            // The row and the button run the same handler; both capture this bind's final service,
            // not the position, so a later change to the list does not change what an earlier
            // click uses.
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleServiceClick(
                            service.getHasReserve(),
                            service.getServiceId(),
                            service.getRemainDays(),
                            service.getRenewWarning(),
                            service.getChargeWarning(),
                            service.getServicePhone()
                    );
                }
            });
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleServiceClick(
                            service.getHasReserve(),
                            service.getServiceId(),
                            service.getRemainDays(),
                            service.getRenewWarning(),
                            service.getChargeWarning(),
                            service.getServicePhone()
                    );
                }
            });
        } else {
            // With a service warning the stored volume and days are ignored, and every tap only
            // shows that warning.
            holder.remainVolumeText.setText("حجم باقی\u200cمانده: -");
            holder.remainDaysText.setText("زمان باقی\u200cمانده: -");

            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ServiceWarningDialog().showWarning(context, service.getServiceWarning());
                }
            });
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ServiceWarningDialog().showWarning(context, service.getServiceWarning());
                }
            });
        }
    }

    // volume is given in megabytes; larger values are shown in gigabytes
    private String formatVolume(String volStr) {
        String volumeStr;
        // Text that is not an integer makes parseInt throw NumberFormatException, which this
        // method does not catch.
        Integer volInt = Integer.parseInt(volStr);

        // Values above 1000 are divided by 1024 and shown with two decimals: 1500 gives "1.46".
        // A negative volume is unknown; 0 to 1000 stay in megabytes.
        if (volInt > 1000) {
            // String.format without a locale uses the device default, so the decimal separator may
            // differ between devices.
            volumeStr = "\u200e" + String.format("%.2f", ((double) volInt / 1024)) + " گیگابایت";
        } else if (volInt < 0) {
            volumeStr = "نامشخص";
        } else {
            volumeStr = "\u200e" + volInt + " مگابایت";
        }

        return volumeStr;
    }

    /**
     * The launched screen gets the id, phone, reserve flag, remaining days (which can be null) and
     * the alert limit as intent extras.
     */
    private void startDetailActivity(int hasReserve, int serviceId, String remainDay, String servicePhone) {
        Intent intent = new Intent(context, targetClass);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("service_phone", servicePhone);
        intent.putExtra("has_reserve", hasReserve);
        intent.putExtra("remains_day", remainDay);
        intent.putExtra("remaining_days_alert_limit", remainingDaysAlertLimit);
        context.startActivity(intent);
    }

    /**
     * For the charge target: a charge warning with hasReserve 1 shows the management dialog; a
     * charge warning with hasReserve 0 and no renew warning shows the renew dialog; any other
     * charge warning shows a plain warning; no charge warning opens the screen. Example: charge
     * warning set, hasReserve 0, renew warning set gives the plain warning. For other targets the
     * renew warning plays this role, but there is no renew-dialog branch.
     */
    private void handleServiceClick(int hasReserve, int serviceId, String remainDay, String renewWarning, String chargeWarning, String servicePhone) {
        if (targetClass == chargeService.class) {
            if (chargeWarning != null && hasReserve == 1) {
                new ServiceWarningDialog().showManagementWarning(context, chargeWarning);
            } else if (chargeWarning != null && hasReserve == 0 && renewWarning == null) {
                new ServiceWarningDialog().showRenewWarning(context, chargeWarning, serviceId, hasReserve, servicePhone);
            } else if (chargeWarning != null) {
                new ServiceWarningDialog().showWarning(context, chargeWarning);
            } else {
                startDetailActivity(hasReserve, serviceId, remainDay, servicePhone);
            }
        } else {
            if (renewWarning != null && hasReserve == 1) {
                new ServiceWarningDialog().showManagementWarning(context, renewWarning);
            } else if (renewWarning != null) {
                new ServiceWarningDialog().showWarning(context, renewWarning);
            } else {
                startDetailActivity(hasReserve, serviceId, remainDay, servicePhone);
            }
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView currentServiceText;
        public TextView reserveServiceText;
        public TextView remainVolumeText;
        public TextView remainDaysText;
        public LinearLayout containerLayout;
        public AppCompatButton selectButton;

        /**
         * Besides finding the row's views, this constructor sets the enclosing adapter's context
         * field from the item view.
         */
        public ServiceViewHolder(View v) {
            super(v);
            context = v.getContext();


            titleText = v.findViewById(R.id.adslServiceSelection_item_txt_title);
            currentServiceText = v.findViewById(R.id.adslServiceSelection_item_txt_currentService);
            reserveServiceText = v.findViewById(R.id.adslServiceSelection_item_txt_reserveService);
            remainVolumeText = v.findViewById(R.id.adslServiceSelection_item_txt_remainVol);
            remainDaysText = v.findViewById(R.id.adslServiceSelection_item_txt_remainDay);
            containerLayout = v.findViewById(R.id.adslServiceSelection_item_layout_container);
            selectButton = v.findViewById(R.id.adslServiceSelection_item_btn_select);

        }
    }
}
