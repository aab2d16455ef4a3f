/*
 * Holds one notification target of a system history row, ready for display, together with the time
 * that target row was written.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One notification target of a system history row, as shown: the type is a translated label.
 */
public class NtfTrgLog implements Serializable {
    /**
     * notificationType is a String here, unlike the int in Noti, so it carries readable text and
     * not the 1, 2 or 3 code.
     */
    private static final long serialVersionUID = 1L;
    private String notificationType;
    private String notificationTarget;
    private Timestamp createdAt;

    public String getNotificationType() { return notificationType; }
    public void setNotificationType(String notificationType) { this.notificationType = notificationType; }
    public String getNotificationTarget() { return notificationTarget; }
    public void setNotificationTarget(String notificationTarget) { this.notificationTarget = notificationTarget; }
    public Timestamp getCreatedAt() { return createdAt; }
    public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; }
}
