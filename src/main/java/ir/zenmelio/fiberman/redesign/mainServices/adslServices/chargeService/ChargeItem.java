/*
 * Holds one charge package's order, id, volume, scale, description and price, plus two comparators
 * over the order value. Values are set only through init, which builds a separate object to hold
 * them, while the empty receiver stays unfilled. ChargeSorter uses the comparators to reorder a
 * list, and the list screen stores each row's response index as its order.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService;

import java.util.Comparator;

public class ChargeItem {
    // Order field
    private Integer order;

    // Menu id
    private Integer id;

    // Menu volume
    private Integer volume;

    // Menu scale
    private String scale;

    // Menu description
    private String description;

    // Menu price
    private Long price;

    // Instance created by init
    private ChargeItem instance = null;

    public ChargeItem() {
    }

    private ChargeItem(Integer order, Integer id, Integer volume, String scale, String description, Long price) {
        this.order = order;
        this.id = id;
        this.volume = volume;
        this.scale = scale;
        this.description = description;
        this.price = price;
    }

    /**
     * Creates the populated object on the first call and returns it; later calls on the same
     * receiver return that first object and ignore their arguments. The receiver's own fields stay
     * null throughout.
     */
    public ChargeItem init(Integer order, Integer id, Integer volume, String scale, String description, Long price){
        if (instance == null)
            instance = new ChargeItem(order, id, volume, scale, description, price);

        return instance;
    }

    // Order field getter
    public Integer getOrder() {
        return order;
    }

    // Menu id getter
    public Integer getId() {
        return id;
    }

    // Menu volume getter
    public Integer getVolume() {
        return volume;
    }

    // Menu scale getter
    public String getScale() {
        return scale;
    }

    // Menu description getter
    public String getDescription() {
        return description;
    }

    // Menu price getter
    public Long getPrice() {
        return price;
    }

    //Sort Descending Implementation
    public static Comparator<ChargeItem> descendingOrder = new Comparator<ChargeItem>() {

        // Larger order sorts first, so orders 0, 1, 2 come out as 2, 1, 0; orders must be non-null
        // because they are unboxed for the comparison.
        public int compare(ChargeItem p1, ChargeItem p2) {
            int order = 0;
            if(p2.getOrder() < p1.getOrder())
            {
                order = -1;
            }else if(p2.getOrder() == p1.getOrder())
            {
                order = 0;
            }else
            {
                order = 1;
            }
            return order;
        }
    };

    //Sort Ascending Implementation
    public static Comparator<ChargeItem> ascendingOrder = new Comparator<ChargeItem>() {

        // Smaller order sorts first, so orders 2, 0, 1 come out as 0, 1, 2.
        public int compare(ChargeItem p1, ChargeItem p2) {
            int order = 0;
            if(p2.getOrder() >= p1.getOrder() && p2.getOrder() !=p1.getOrder())
            {
                order = -1;
            }else{
                order = 1;
            }
            return order;
        }
    };
}
