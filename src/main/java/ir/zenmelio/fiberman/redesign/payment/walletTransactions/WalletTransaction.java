/*
 * Holds one wallet transaction's id, title, formatted date and description, which the list adapter
 * reads through the getters.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactions;

public class WalletTransaction {
    public Integer id;
    public String title, date, description;
    private WalletTransaction cachedInstance = null;

    public WalletTransaction() {

    }

    public WalletTransaction(Integer id, String title, String date, String description) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.description = description;
    }

    /**
     * Returns the instance built on the first call for this object; later calls ignore their
     * arguments, so callers make a new WalletTransaction for each row.
     */
    public WalletTransaction create(Integer id, String title, String date, String description) {
        if (cachedInstance == null)
            cachedInstance = new WalletTransaction(id, title, date, description);
        return cachedInstance;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }
}
