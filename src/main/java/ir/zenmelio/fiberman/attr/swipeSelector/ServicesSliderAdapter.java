/*
 * Pages through a list of services, one slide each, showing the service name, remaining days and
 * remaining traffic. The traffic is stored as an integer string; formatAmount scales it, unitFor
 * picks the matching unit label, and textSizeFor shrinks long numbers. A service with a non-null
 * error, or a missing value, shows a dash in place of the number.
 */
package ir.zenmelio.fiberman.attr.swipeSelector;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.servicesStuck;

import java.util.ArrayList;

public class ServicesSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<servicesStuck> services;

    public ServicesSliderAdapter(Context context, ArrayList<servicesStuck> services) {

        this.context = context;
        this.services = services;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Scales by 1024 once from 1024 up to 999999, and twice from 1000000. For example, "2048"
     * gives "2.00", "1500000" gives about "1.43", and "500" stays "500". Decimals use the default
     * locale, and non-numeric input throws NumberFormatException.
     */
    private String formatAmount(String amount) {

        String finalNumber = "";

        Integer newAmount = Integer.parseInt(amount);
        if (1024 <= newAmount && newAmount <= 999999) {
            finalNumber = String.format("%.2f", newAmount / 1024D);
        } else if (1000000 <= newAmount) {
            finalNumber = String.format("%.2f", (newAmount / 1024D) / 1024D);
        } else
            finalNumber = "" + newAmount;

        return finalNumber;
    }

    /**
     * Strings longer than four characters get size 17, others 21: "2.00" keeps 21, while "976.56"
     * drops to 17.
     */
    private Integer textSizeFor(String amount) {

        Integer amountLength = amount.length(), defaultSize = 21, newSize = 17;
        return (amountLength > 4) ? newSize : defaultSize;
    }

    /**
     * Uses the same thresholds as formatAmount so the label matches the scaled number; change both
     * together. Below 1024 the first label is kept.
     */
    private String unitFor(String amount) {

        String unit = "مِگ";
        Integer newAmount = Integer.parseInt(amount);
        if (1024 <= newAmount && newAmount <= 999999) {
            unit = "گیگ";
        } else if (1000000 <= newAmount) {
            unit = "ترابایت";
        }
        return unit;
    }

    @Override
    public int getCount() {

        return services.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = inflater.inflate(R.layout.mainstartup_home_services_slider_item, container, false);

        TextView swipeItem_Title = view.findViewById(R.id.swipeItem_Title);
        TextView swipeItem_day = view.findViewById(R.id.swipeItem_day);
        TextView swipeItem_dayTitle = view.findViewById(R.id.swipeItem_dayTitle);
        TextView swipeItem_gig = view.findViewById(R.id.swipeItem_gig);
        TextView swipeItem_gigTitle = view.findViewById(R.id.swipeItem_gigTitle);

        swipeItem_Title.setText("مانده سرویس " + services.get(position).getServiceName());
        if (services.get(position).getError() == null) {
            // Remaining days are shown as given, without any formatting.
            swipeItem_day.setText((services.get(position).getRemainingDays() == null) ? "-" : services.get(position).getRemainingDays());
            swipeItem_gig.setText((services.get(position).getRemainingTraffic() == null) ? "-" : formatAmount(services.get(position).getRemainingTraffic()));
            // A missing traffic value gets size 22. Otherwise the size follows the length of the
            // formatted text, not the raw string.
            swipeItem_gig.setTextSize((services.get(position).getRemainingTraffic() == null) ? 22 : textSizeFor(formatAmount(services.get(position).getRemainingTraffic())));
            // A missing value is passed as "0", so the label falls back to the smallest unit.
            swipeItem_gigTitle.setText(unitFor((services.get(position).getRemainingTraffic() == null) ? "0" : services.get(position).getRemainingTraffic()));
        } else {
            swipeItem_day.setText("-");
            swipeItem_gig.setText("-");
            swipeItem_gigTitle.setText("مِگ");
        }
        swipeItem_dayTitle.setText("روز");

        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return view.equals(o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
