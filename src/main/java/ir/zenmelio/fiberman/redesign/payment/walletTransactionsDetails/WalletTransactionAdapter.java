/*
 * Shows TransactionDetailItem rows in a RecyclerView. onCreateViewHolder inflates a row through
 * createHolder, and onBindViewHolder fills it through bindItem. The constructor keeps the owner's
 * list by reference, so the owner changes that list in place and then calls notifyDataSetChanged.
 * Each bound row shows the description, the formatted unit price, the provider and the quantity,
 * plus remarks as a track id when they are present.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.zenmelio.fiberman.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class WalletTransactionAdapter extends RecyclerView.Adapter<WalletTransactionAdapter.ItemViewHolder> {
        /**
         * The caller's list, not a copy, so getItemCount always reports its current size.
         */
        private List<TransactionDetailItem> items;

        public WalletTransactionAdapter(List<TransactionDetailItem> items) {
            this.items = items;
        }
        /**
         * Each row's views are looked up once, when the holder is created, so bindItem does not
         * search the layout on every bind.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public Context context;
            public TextView reasonText, priceText, issuerText, qtyText, trackIdText;
            public LinearLayout dividerLayout;
            public ItemViewHolder(View v) {
                super(v);
                context = v.getContext();
                reasonText = v.findViewById(R.id.invo_detailItem_txt_reason);
                priceText = v.findViewById(R.id.invo_detailItem_txt_price);
                issuerText = v.findViewById(R.id.invo_detailItem_txt_issuer);
                qtyText = v.findViewById(R.id.invo_detailItem_txt_qty);
                trackIdText = v.findViewById(R.id.invo_detailItem_txt_trackID);
                dividerLayout = v.findViewById(R.id.invo_detailItem_ll_devider);
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        public WalletTransactionAdapter.ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself; the parent
            // is passed only so the row's layout params resolve.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_wallettrancastiondetails_list_item, parent, false);
            return new ItemViewHolder(v);
        }
        public void bindItem(ItemViewHolder holder, int position) {
            final TransactionDetailItem item = items.get(position);
            // trim removes surrounding whitespace from the server text before it is shown.
            holder.reasonText.setText(item.getDescription().trim());
            // The price text is parsed as a double and formatted with US grouping, so "125000"
            // shows as 125,000. A non-numeric price throws NumberFormatException out of the bind.
            holder.priceText.setText("قیمت واحد: "  + NumberFormat.getNumberInstance(Locale.US).format(Double.parseDouble(item.getUnitPrice())) + " ریال" );
            holder.issuerText.setText("صادر کننده: " + item.getProviderName());
            holder.qtyText.setText("تعداد: " + item.getQuantity().toString() + " عدد");
            // A null remarks value hides the track-id view, which a recycled row may still show.
            if (item.getRemarks() != null) {
                holder.trackIdText.setText("کد رهگیری: " + item.getRemarks());
                holder.trackIdText.setVisibility(View.VISIBLE);
            } else holder.trackIdText.setVisibility(View.GONE);
            // Only the first row shows the divider
            if (position > 0) holder.dividerLayout.setVisibility(View.INVISIBLE);
            else holder.dividerLayout.setVisibility(View.VISIBLE);
        }
        @Override
        public WalletTransactionAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        @Override
        public void onBindViewHolder(WalletTransactionAdapter.ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }
        RecyclerView recyclerView;
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
    }
}
