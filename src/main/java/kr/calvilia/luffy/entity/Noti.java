package kr.calvilia.luffy.entity;

import java.io.Serializable;

// === NOTIFICATION TARGET ===
public class Noti implements Serializable {

    /**
     * notificationType is 1 for a group, 2 for a user and 3 for an e-mail address.
     */
    private static final long serialVersionUID = 1L;
    private int notificationType;
    private String notificationTarget;

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationTarget() {
        return notificationTarget;
    }

    public void setNotificationTarget(String notificationTarget) {
        this.notificationTarget = notificationTarget;
    }
}
