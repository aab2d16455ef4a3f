/*
 * Active Objects table holding the license-management settings. Active Objects builds the
 * implementation and the columns from these getter and setter pairs, and Entity supplies the int
 * ID. @Preload makes fetched rows load every column at once rather than on first access.
 * License.convert reads most of these columns into a detached License.
 */
package kr.calvilia.luffy.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface LicenseEntity extends Entity {

    public int getUserLimit();

    public void setUserLimit(int userLimit);

    public int getNotiLimit();

    public void setNotiLimit(int notiLimit);

    public int getLastLogin();

    public void setLastLogin(int lastLogin);

    public int getDeactiveScheduleHour();

    public void setDeactiveScheduleHour(int deactiveScheduleHour);

    public int getDeactiveScheduleMin();

    public void setDeactiveScheduleMin(int deactiveScheduleMin);

    public int getDeactiveScheduleInterval();

    public void setDeactiveScheduleInterval(int deactiveScheduleInterval);

    /**
     * Active Objects derives each column name from the accessor name, so this is-style getter and
     * the getIs getters must keep their names as written; renaming an accessor points it at a
     * different column.
     */
    public boolean isDeactiveEnabled();

    public void setDeactiveEnabled(boolean deactiveEnabled);

    public int getReportingScheduleHour();

    public void setReportingScheduleHour(int reportingScheduleHour);

    public boolean getIsInactive();

    public void setIsInactive(boolean isInactive);

    public boolean getIsReactive();

    public void setIsReactive(boolean isReactive);

    public boolean getIsNotLogin();

    public void setIsNotLogin(boolean isNotLogin);

    public String getSourceGroup();

    public void setSourceGroup(String sourceGroup);

    public String getTargetGroup();

    public void setTargetGroup(String targetGroup);

    public int getCountSourceGroup();

    public void setCountSourceGroup(int countSourceGroup);

    public int getCountCanuseGroup();

    public void setCountCanuseGroup(int countCanuseGroup);

    public String getCountSourceDate();

    public void setCountSourceDate(String countSourceDate);

    public String getCountCanuseDate();

    public void setCountCanuseDate(String countCanuseDate);

    public String getCountSyncDate();

    public void setCountSyncDate(String countSyncDate);

    public String getNotiGroup();

    public void setNotiGroup(String notiGroup);

    /**
     * canUpdateTime is a Boolean column that can hold null; License has no field for it, so
     * convert leaves it out.
     */
    public void setCanUpdateTime(Boolean canUpdateTime);

    public Boolean getCanUpdateTime();

    public void setActiveUserCnt(String activeUserCnt);
    public String getActiveUserCnt();
    public void setActiveUserTerm(String activeUserTerm);
    public String getActiveUserTerm();

    public String getFlexUrl();

    /**
     * The accessor name FlexUrl decides the column, not the parameter name; License reads it
     * through getFlexUrl.
     */
    public void setFlexUrl(String flexurl);

    public int getDeactiveScheduleWeek();

    public void setDeactiveScheduleWeek(int deactiveScheduleWeek);

    public String getDeactiveScheduleDay();

    public void setDeactiveScheduleDay(String deactiveScheduleDay);

    /**
     * Boxed Boolean, unlike the primitive flags, so the column can hold null; License.convert
     * unboxes it and fails on null.
     */
    public Boolean getIsAutoLogin();

    public void setIsAutoLogin(Boolean isAutoLogin);

    public boolean getIsKeepingLicense();

    public void setIsKeepingLicense(boolean isKeepingLicense);

    public int getLicenseKeepingCount();

    public void setLicenseKeepingCount(int licenseKeepingCount);

    public boolean getIsNotLoginInLicense();

    public void setIsNotLoginInLicense(boolean isNotLoginInLicense);

    public int getLicenseKeepingTimeUnit();

    public void setLicenseKeepingTimeUnit(int licenseKeepingTimeUnit);

    public int getLicenseKeepingInterval();

    public void setLicenseKeepingInterval(int licenseKeepingInterval);

}
