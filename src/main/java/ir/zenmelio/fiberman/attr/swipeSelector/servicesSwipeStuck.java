/*
 * A subclass of servicesStuck that adds nothing beyond a constructor calling the superclass one.
 */
package ir.zenmelio.fiberman.attr.swipeSelector;

import ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection.servicesStuck;

public class servicesSwipeStuck extends servicesStuck {

    public servicesSwipeStuck() {

        super();
    }
}
