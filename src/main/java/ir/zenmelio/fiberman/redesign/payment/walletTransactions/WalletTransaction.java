package ir.zenmelio.fiberman.redesign.payment.walletTransactions;

public class WalletTransaction {
    public Integer id;
    public String title, date, description;
    private WalletTransaction cachedInstance = null;

    public WalletTransaction() {

    }

    public WalletTransaction(Integer i, String t, String d, String dd) {
        this.id = i;
        this.title = t;
        this.date = d;
        this.description = dd;
    }

    /**
     * Returns the first instance this receiver built and ignores later arguments. Callers use a
     * new WalletTransaction each time, so each call gives a new object.
     */
    public WalletTransaction create(Integer i, String t, String d, String dd) {
        if (cachedInstance == null)
            cachedInstance = new WalletTransaction(i, t, d, dd);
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
