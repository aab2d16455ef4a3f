/*
 * Active Objects table of notification targets, each row an int type and a target string; the
 * static convert copies a row into a detached Noti.
 */
package kr.calvilia.luffy.entity;

import net.java.ao.Entity;

public interface NotiEntity extends Entity {

    /**
     * A null entity throws NullPointerException at the first getter call.
     */
    public static Noti convert(NotiEntity notiEntity) {
        Noti notiModel = new Noti();
        notiModel.setNotificationTarget(notiEntity.getNotificationTarget());
        notiModel.setNotificationType(notiEntity.getNotificationType());
        return notiModel;
    }

    public int getNotificationType();

    public void setNotificationType(int notificationType);

    public String getNotificationTarget();

    public void setNotificationTarget(String notificationTarget);


}
