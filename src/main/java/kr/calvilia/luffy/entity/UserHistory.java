/*
 * Immutable display form of one user history entry: every field is final, set once in the
 * constructor, and there are no setters. The constructor takes six values in a fixed order: three
 * user strings, then the label, the time and the actor. Swapping two adjacent string arguments
 * still compiles but mislabels the row.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One user history row as shown: historyType is already the translated label.
 */
public class UserHistory implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String userId;
    private final String userName;
    private final String userMail;
    private final String historyType;
    private final Timestamp createdAt;
    private final String createdBy;

    public UserHistory(String userId, String userName, String userMail, String historyType, Timestamp createdAt, String createdBy) {
        this.userId = userId;
        this.userName = userName;
        this.userMail = userMail;
        this.historyType = historyType;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
    }

    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getUserMail() { return userMail; }
    public String getHistoryType() { return historyType; }
    public Timestamp getCreatedAt() { return createdAt; }
    public String getCreatedBy() { return createdBy; }
}
