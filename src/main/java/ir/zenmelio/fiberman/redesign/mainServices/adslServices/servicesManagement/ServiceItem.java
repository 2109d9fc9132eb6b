/*
 * Holds one ADSL service row as parsed from the server: its id, phone number, current and reserved
 * service names and a message, all as public fields with plain getters. populate builds a separate
 * ServiceItem from its arguments and stores it on the receiver. Only the first call on a given
 * instance uses its arguments; every later call returns that same first copy.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesManagement;

public class ServiceItem {

    /**
     * Filled only by populate; populate leaves the receiver's own fields untouched.
     */
    private ServiceItem cachedCopy = null;
    public Integer id;
    public String phoneNumber;
    public String currentService;
    public String reservedService;
    public String message;

    public ServiceItem() { }

    public ServiceItem(Integer id, String phoneNumber, String currentService, String reservedService, String message) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.currentService = currentService;
        this.reservedService = reservedService;
        this.message = message;
    }

   public ServiceItem populate( Integer id, String phoneNumber, String currentService, String reservedService,String message ) {
        // Create the copy only once; later calls return the same copy
        if ( cachedCopy == null ) {

            cachedCopy = new ServiceItem ( id,  phoneNumber,  currentService,  reservedService, message );

        }

        // Return it
        return cachedCopy;
    }

    // Getters
    public Integer getId() {
        return id;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public String getCurrentService() {
        return currentService;
    }
    public String getReservedService() {
        return reservedService;
    }
    public String getMessage() {
        return message;
    }
}
