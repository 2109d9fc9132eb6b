/*
 * A Sugar ORM record for notifications. Each public field is stored as a column, filled either by
 * the seven-argument constructor or by the ORM through the empty one. notifyID is an ordinary
 * column, separate from the row id that getId passes through from SugarRecord.
 */
package ir.zenmelio.fiberman.database.model;

import com.orm.dsl.Table;
import com.orm.SugarRecord;

@Table
public class NotificationModel extends SugarRecord {

    public Integer notifyID;
    public String notifyTitle;

    public String notifyDateTime;
    public String notifyContent;
    public String notifyURL;
    /**
     * A Boolean object, so it can be null besides true and false.
     */
    public Boolean notifyIsFresh;

    public int notifyType;

    public NotificationModel() {


    }

    public NotificationModel(
            Integer notifyID,
            int notifyType,
            String notifyTitle,
            String notifyDateTime,
            String notifyContent,
            String notifyURL,
            Boolean notifyIsFresh
    ) {

        this.notifyID = notifyID;
        this.notifyTitle = notifyTitle;
        this.notifyDateTime = notifyDateTime;
        this.notifyContent = notifyContent;
        this.notifyURL = notifyURL;
        this.notifyType = notifyType;
        this.notifyIsFresh = notifyIsFresh;
    }

    @Override
    public Long getId() {

        return super.getId();
    }
}
