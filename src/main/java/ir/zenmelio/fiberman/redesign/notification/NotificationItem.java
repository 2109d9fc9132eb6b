/*
 * Holds one notification's values for the list: setValues fills them all and returns the same
 * object for chaining, the getters read them, and setFresh is the only way to change a value
 * afterwards.
 */
package ir.zenmelio.fiberman.redesign.notification;

/**
 * One stored notification as the list shows it. id is the stored record's id, notifyId the
 * server's.
 */
public class NotificationItem {

    /**
     * The boxed Long and Integer types let these ids be null, while type is a plain int.
     */
    private Long id;
    private Integer notifyId;
    private int type;
    private String title;
    private String dateTime;
    private String content;
    private String url;
    private Boolean fresh;

    public NotificationItem setValues(Long id, Integer notifyId, int type, String title, String dateTime, String content, String url, Boolean fresh) {
        this.id = id;
        this.notifyId = notifyId;
        this.type = type;
        this.title = title;
        this.dateTime = dateTime;
        this.content = content;
        this.url = url;
        this.fresh = fresh;
        return this;
    }

    public Long getId() {
        return id;
    }

    public Integer getNotifyId() {
        return notifyId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFresh() {
        return fresh;
    }

    /**
     * Changes only this object's flag; nothing stored is touched here.
     */
    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }
}
