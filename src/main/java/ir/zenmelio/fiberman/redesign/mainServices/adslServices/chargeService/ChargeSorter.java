/*
 * Sorts a list of charges in place by their order value, either ascending or descending, using the
 * comparators on ChargeItem.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.chargeService;

import java.util.ArrayList;
import java.util.Collections;

public class ChargeSorter {
    ArrayList<ChargeItem> items = new ArrayList<ChargeItem>();

    public ChargeSorter(ArrayList<ChargeItem> data) {
        // The given list itself is kept and sorted, so the caller's list and each return value are
        // the same object.
        items = data;
    }

    public ArrayList<ChargeItem> sortDescending()
    {
        Collections.sort(items, ChargeItem.descendingOrder);
        return items;
    }

    public ArrayList<ChargeItem> sortAscending()
    {
        Collections.sort(items, ChargeItem.ascendingOrder);
        return items;
    }
}
