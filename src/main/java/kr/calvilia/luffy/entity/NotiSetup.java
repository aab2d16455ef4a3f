/*
 * Serializable snapshot of the notification schedule settings: an in-use flag, an hour, an
 * interval, a limit, a week number and a day string. The static convert copies all six columns
 * from a NotiSetupEntity row into a fresh instance, so later reads use the snapshot rather than
 * the row.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;

public class NotiSetup implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean inUse;
    private int scheduleHour;
    private int scheduleInterval;
    private int notiLimit;
    private int scheduleWeek;
    /**
     * scheduleDay is a string with no format enforced here, unlike the int schedule fields.
     */
    private String scheduleDay;

    public boolean getInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public int getScheduleHour() {
        return scheduleHour;
    }

    public void setScheduleHour(int scheduleHour) {
        this.scheduleHour = scheduleHour;
    }

    public int getScheduleInterval() {
        return scheduleInterval;
    }

    public void setScheduleInterval(int scheduleInterval) {
        this.scheduleInterval = scheduleInterval;
    }

    public int getNotiLimit() {
        return notiLimit;
    }

    public void setNotiLimit(int notiLimit) {
        this.notiLimit = notiLimit;
    }

    public int getScheduleWeek() {return scheduleWeek;}

    public void setScheduleWeek(int scheduleWeek) {this.scheduleWeek = scheduleWeek;}

    public String getScheduleDay() {return scheduleDay;}

    public void setScheduleDay(String scheduleDay) {this.scheduleDay = scheduleDay;}

    /**
     * Copies every column; because all fields are primitives or Strings, the result shares no
     * mutable state with the entity. A null argument throws NullPointerException.
     */
    public static NotiSetup convert(NotiSetupEntity notiSetupEntity) {
        NotiSetup notiSetupModel = new NotiSetup();
        notiSetupModel.setInUse(notiSetupEntity.getInUse());
        notiSetupModel.setScheduleHour(notiSetupEntity.getScheduleHour());
        notiSetupModel.setScheduleInterval(notiSetupEntity.getScheduleInterval());
        notiSetupModel.setNotiLimit(notiSetupEntity.getNotiLimit());
        notiSetupModel.setScheduleWeek(notiSetupEntity.getScheduleWeek());
        notiSetupModel.setScheduleDay(notiSetupEntity.getScheduleDay());
        return notiSetupModel;
    }
}
