package kr.calvilia.luffy.entity;

import java.sql.Timestamp;

import net.java.ao.Entity;

/**
 * Stored user history row. progressId links a FORCE_REMOVE row to the reduction that wrote it.
 */
public interface UserHistoryEntity extends Entity {

    public String getUserId();
    public void setUserId(String userId);
    public String getUserName();
    public void setUserName(String userName);
    public String getUserMail();
    public void setUserMail(String userMail);
    public String getHistoryType();
    public void setHistoryType(String historyType);
    public Timestamp getCreatedAt();
    public void setCreatedAt(Timestamp createdAt);
    public String getCreatedBy();
    public void setCreatedBy(String createdBy);
    public int getProgressId();
    public void setProgressId(int progressId);
}
