/*
 * Active Objects table for the notification schedule, with the same six columns that NotiSetup
 * holds; NotiSetup.convert reads every one of them, and Entity supplies the int ID.
 */
package kr.calvilia.luffy.entity;

import net.java.ao.Entity;

public interface NotiSetupEntity extends Entity {



    public boolean getInUse();

    public void setInUse(boolean inUse);

    public int getScheduleHour();

    public void setScheduleHour(int scheduleHour);

    public int getScheduleInterval();

    public void setScheduleInterval(int scheduleInterval);

    public int getNotiLimit();

    public void setNotiLimit(int notiLimit);

    public int getScheduleWeek();

    public void setScheduleWeek(int scheduleWeek);

    public String getScheduleDay();

    public void setScheduleDay(String scheduleDay);

}
