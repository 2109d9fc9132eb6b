/*
 * Carries one ADSL line's values between screens. setData fills all ten fields at once and returns
 * the same object, and the getters expose them, several under more than one name. The Parcelable
 * methods write and read the fields in one fixed sequence, so an Intent or Bundle can carry the
 * object. Traffic left and days to expiry are kept as text, so no parsing happens here.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.servicesSelection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ADSL line from home-init. The home screen, its slider and the selection list read the same
 * fields under their own getter names: the number is the phone and the service name, the message
 * is the deactivation message, the warning and the error, the service error is the charge warning
 * and the traffic error is the renew warning.
 */
public class servicesStuck implements Parcelable {

    private int id;
    private String number;
    private String currentService;
    private String reserveService;
    private String quotaLeft;
    private String daysToExpiry;
    /**
     * An int rather than a boolean, returned unchanged by both getReserved and getHasReserve; the
     * class gives its values no meaning.
     */
    private int reserved;
    private String message;
    private String serviceErrorMessage;
    private String trafficsErrorMessage;

    /**
     * The empty constructor lets CREATOR build an instance and then fill it through setData.
     */
    public servicesStuck() {
    }

    /**
     * Returns this, so construction and filling fit in one expression, as CREATOR does; every
     * field is overwritten with whatever is passed, null included.
     */
    public servicesStuck setData(int id, String number, String currentService, String reserveService, String quotaLeft,
                                 String daysToExpiry, int reserved, String message, String serviceErrorMessage, String trafficsErrorMessage) {
        this.id = id;
        this.number = number;
        this.currentService = currentService;
        this.reserveService = reserveService;
        this.quotaLeft = quotaLeft;
        this.daysToExpiry = daysToExpiry;
        this.reserved = reserved;
        this.message = message;
        this.serviceErrorMessage = serviceErrorMessage;
        this.trafficsErrorMessage = trafficsErrorMessage;
        return this;
    }

    public int getId() {
        return id;
    }

    public int getServiceId() {
        return id;
    }

    public String getServicePhone() {
        return number;
    }

    public String getServiceName() {
        return number;
    }

    public String getCurrentService() {
        return currentService;
    }

    public String getReserveService() {
        return reserveService;
    }

    public String getRemainVolume() {
        return quotaLeft;
    }

    public String getRemainingTraffic() {
        return quotaLeft;
    }

    public String getRemainsDay() {
        return daysToExpiry;
    }

    public String getRemainDays() {
        return daysToExpiry;
    }

    public String getRemainingDays() {
        return daysToExpiry;
    }

    public int getReserved() {
        return reserved;
    }

    public int getHasReserve() {
        return reserved;
    }

    public String getServiceDeactivatedMessage() {
        return message;
    }

    public String getServiceWarning() {
        return message;
    }

    public String getError() {
        return message;
    }

    public String getServiceErrorMessage() {
        return serviceErrorMessage;
    }

    public String getChargeWarning() {
        return serviceErrorMessage;
    }

    public String getTrafficsErrorMessage() {
        return trafficsErrorMessage;
    }

    public String getRenewWarning() {
        return trafficsErrorMessage;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries only ints and strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write sequence must match the reads in createFromParcel exactly: one int, five
        // strings, one int, then three strings. Adding or moving a field in one place but not the
        // other shifts every later value.
        out.writeInt(id);
        out.writeString(number);
        out.writeString(currentService);
        out.writeString(reserveService);
        out.writeString(quotaLeft);
        out.writeString(daysToExpiry);
        out.writeInt(reserved);
        out.writeString(message);
        out.writeString(serviceErrorMessage);
        out.writeString(trafficsErrorMessage);
    }

    public static final Creator<servicesStuck> CREATOR = new Creator<servicesStuck>() {
        @Override
        public servicesStuck createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads happen in the order written
            // and line up with setData's parameter order.
            return new servicesStuck().setData(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public servicesStuck[] newArray(int size) {
            // Gives an array of nulls of the requested size, as Parcelable arrays need.
            return new servicesStuck[size];
        }
    };
}
