/*
 * Binds the activity's shared list of WalletTransaction objects to list rows and opens the details
 * screen for a tapped row. Each holder's constructor takes the context from its inflated view. The
 * click handlers set in bindHolder use that context to start the details activity with the
 * transaction id. The list is held by reference, so the activity refreshes the rows by changing
 * the list and calling notifyDataSetChanged.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactions;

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
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails.walletTransactionDetails;

import java.util.List;

public class WalletTransactionsAdapter extends RecyclerView.Adapter<WalletTransactionsAdapter.TransactionViewHolder> {
    RecyclerView recyclerView;
    /**
     * Set by every TransactionViewHolder constructor, so it holds a context once the first row
     * exists; the handlers read it only at click time.
     */
    private Context context;
    private List<WalletTransaction> transactions;

    /**
     * The list is stored, not copied. Its size drives getItemCount, and each bind reads it at the
     * bound position.
     */
    public WalletTransactionsAdapter(List<WalletTransaction> transactions) {
        this.transactions = transactions;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public WalletTransactionsAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public WalletTransactionsAdapter.TransactionViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false so that the RecyclerView adds the row itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.payment_wallettransactions_list_item, viewGroup, false);
        return new WalletTransactionsAdapter.TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder transactionViewHolder, int i) {
        bindHolder(transactionViewHolder, i);
    }

    public void bindHolder(WalletTransactionsAdapter.TransactionViewHolder holder, int position) {
        // Listeners are replaced on every bind because holders are recycled. Each one closes over
        // the transaction for this position, so a tap opens the row currently shown.
        final WalletTransaction transaction = transactions.get(position);
        holder.titleText.setText(transaction.getTitle());
        holder.dateText.setText("تاریخ: " + transaction.getDate());
        holder.detailsText.setText(transaction.getDescription());

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the more button and the whole row open the same details screen, passing the
                // id as orderID and then running the enter transition.
                Intent intent = new Intent(context, walletTransactionDetails.class);
                intent.putExtra("orderID", transaction.getId());
                context.startActivity(intent);
                TransitionUtils.enterTransition(context);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, walletTransactionDetails.class);
                intent.putExtra("orderID", transaction.getId());
                context.startActivity(intent);
                TransitionUtils.enterTransition(context);
            }
        });
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, dateText, detailsText;
        public LinearLayout container;
        public AppCompatButton moreButton;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            container = itemView.findViewById(R.id.paymentWalletTransactions_item_layout_container);
            titleText = itemView.findViewById(R.id.paymentWalletTransactions_item_txt_title);
            dateText = itemView.findViewById(R.id.paymentWalletTransactions_item_txt_dateTime);
            detailsText = itemView.findViewById(R.id.paymentWalletTransactions__item_txt_details);
            moreButton = itemView.findViewById(R.id.paymentWalletTransactions__item_btn_more);
        }
    }
}
