/*
 * Holds one line of a wallet transaction's details: id, unit price kept as text, description,
 * provider name, remarks and quantity; the adapter reads it through the getters.
 */
package ir.zenmelio.fiberman.redesign.payment.walletTransactionsDetails;

public class TransactionDetailItem {

    public Integer id;
    public String unitPrice;
    public String description;
    public String providerName;
    public String remarks;
    public Integer quantity;
    /**
     * Set only by initOnce, so each instance caches at most one item, and that item is separate
     * from this instance's own fields.
     */
    private TransactionDetailItem cachedItem = null;
    public TransactionDetailItem() {
    }
    public TransactionDetailItem(Integer id, String unitPrice, String description, String providerName, String remarks, Integer quantity) {
        this.id = id;
        this.unitPrice = unitPrice;
        this.description = description;
        this.providerName = providerName;
        this.remarks = remarks;
        this.quantity = quantity;
    }
    // Builds the cached item on the first call; later calls return that same item
    public TransactionDetailItem initOnce(Integer id, String unitPrice, String description, String providerName, String remarks, Integer quantity){
        // Arguments passed on later calls are ignored, so showOrder creates a fresh instance for
        // each row to get a distinct item.
        if (this.cachedItem == null){
            this.cachedItem = new TransactionDetailItem(id,unitPrice,  description, providerName, remarks, quantity);
        }
        return this.cachedItem;
    }
    public Integer getQuantity() {
        return quantity;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Kept as text; the adapter parses it with Double.parseDouble, so it must hold a decimal
     * number.
     */
    public String getUnitPrice() {
        return unitPrice;
    }

    public String getDescription() {
        return description;
    }

    public String getRemarks() {
        return remarks;
    }
}
