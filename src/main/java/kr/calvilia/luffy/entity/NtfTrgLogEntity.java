/*
 * Active Objects table logging notification targets, each row holding a type, a target and a
 * creation Timestamp.
 */
package kr.calvilia.luffy.entity;

import java.sql.Timestamp;

import net.java.ao.Entity;

public interface NtfTrgLogEntity extends Entity {

    public int getNotificationType();
    public void setNotificationType(int notificationType);
    public String getNotificationTarget();
    public void setNotificationTarget(String notificationTarget);
    public Timestamp getCreatedAt();
    public void setCreatedAt(Timestamp createdAt);

    /**
     * Because this accessor returns an entity type, Active Objects stores a foreign key to the
     * SysHistoryEntity table, so many log rows can point to one history row.
     */
    public SysHistoryEntity getSysHistoryEntity();

    public void setSysHistoryEntity(SysHistoryEntity sysHistoryEntity);
}
