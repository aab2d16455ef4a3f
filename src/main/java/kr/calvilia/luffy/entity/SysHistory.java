/*
 * Serializable record of one history entry: an int id, an action and an action detail key, an
 * attributes string, a creation Timestamp and creator, a list of NtfTrgLog entries, and status and
 * summary strings. It can be built only through the nine-argument constructor, because declaring
 * that constructor removes Java's default no-argument one; the setters then change single fields.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

public class SysHistory implements Serializable {

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    int id;
    String action;
    String actionDKey;
    String attributes;
    Timestamp createdAt;
    String createdBy;
    /**
     * Both the constructor and the setter store the list reference as given, so later edits to the
     * caller's list show up here, and a null list is kept as null.
     */
    List<NtfTrgLog> ntfTrgLogs;
    String logStatus;
    String logSummary;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionDKey() {
        return actionDKey;
    }

    public void setActionDKey(String actionDKey) {
        this.actionDKey = actionDKey;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public List<NtfTrgLog> getNtfTrgLogs() {
        return ntfTrgLogs;
    }

    public void setNtfTrgLogs(List<NtfTrgLog> ntfTrgLog) {
        this.ntfTrgLogs = ntfTrgLog;
    }

    public String getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(String logStatus) {
        this.logStatus = logStatus;
    }

    public String getLogSummary() {
        return logSummary;
    }

    public void setLogSummary(String logSummary) {
        this.logSummary = logSummary;
    }

    public SysHistory(int id, String action, String actionDKey, String attributes, Timestamp createdAt, String createdBy, List<NtfTrgLog> ntfTrgLog, String logStatus, String logSummary) {
        this.id = id;
        this.action = action;
        this.actionDKey = actionDKey;
        this.attributes = attributes;
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.ntfTrgLogs = ntfTrgLog;
        this.logStatus = logStatus;
        this.logSummary = logSummary;
    }
}
