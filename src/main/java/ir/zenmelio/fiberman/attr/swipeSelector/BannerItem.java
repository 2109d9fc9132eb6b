/*
 * Immutable holder: the constructor sets the three values once, they are only read afterwards, and
 * null or empty strings are not checked.
 */
package ir.zenmelio.fiberman.attr.swipeSelector;

/**
 * One home banner: its id, the image the slider shows and the link a tap opens. org.json gives a
 * missing link as the text "null".
 */
public class BannerItem {

    private int id;
    private String imageUrl;
    private String url;

    public BannerItem(int id, String imageUrl, String url) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
