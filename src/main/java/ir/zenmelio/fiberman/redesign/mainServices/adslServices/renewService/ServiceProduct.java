/*
 * Holds one renewal product's fields as parsed from the server, read through getters by the filter
 * and the list cards, with no setters. Products are made by calling populate on an empty instance,
 * which builds and returns a second, filled object.
 */
package ir.zenmelio.fiberman.redesign.mainServices.adslServices.renewService;

public class ServiceProduct {
    private Integer id;
    private Integer volume;
    private String scale;
    private Integer period;
    private Integer rate;
    private String title;
    private String description;
    /**
     * Kept as a Long; the adapter formats it with digit grouping.
     */
    private Long price;

    /**
     * Holds what populate built on this receiver; each empty instance has its own, so new
     * ServiceProduct().populate(...) always yields a new product.
     */
    private ServiceProduct cachedInstance = null;

    public ServiceProduct() {
    }

    private ServiceProduct(Integer serviceId, Integer serviceVolume, String serviceScale, Integer servicePeriod, Integer serviceRate, String serviceTitle, String serviceDescription, Long servicePrice) {
        this.id = serviceId;
        this.volume = serviceVolume;
        this.scale = serviceScale;
        this.period = servicePeriod;
        this.rate = serviceRate;
        this.title = serviceTitle;
        this.description = serviceDescription;
        this.price = servicePrice;
    }

    // Builds the product on the first call; later calls return that same instance.
    public ServiceProduct populate(Integer serviceId, Integer serviceVolume, String serviceScale, Integer servicePeriod, Integer serviceRate, String serviceTitle, String serviceDescription, Long servicePrice) {
        if (cachedInstance == null) {
            cachedInstance = new ServiceProduct(serviceId, serviceVolume, serviceScale, servicePeriod, serviceRate, serviceTitle, serviceDescription, servicePrice);
        }
        return cachedInstance;
    }

    public Integer getId() {
        return id;
    }

    public Integer getVolume() {
        return volume;
    }

    public String getScale() {
        return scale;
    }

    public Integer getPeriod() {
        return period;
    }

    public Integer getRate() {
        return rate;
    }

    public String getDescription() {
        return description;
    }

    public Long getPrice() {
        return price;
    }
}
