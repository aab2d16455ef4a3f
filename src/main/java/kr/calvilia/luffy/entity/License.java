/*
 * Serializable snapshot of the license-management settings and counters stored in LicenseEntity:
 * user and notification limits, a last-login value, deactivation and reporting schedules, source,
 * target and notification group names, group counts with their dates as strings, active-user
 * settings and license-keeping options. The static convert builds one from a stored row by calling
 * each entity getter and the matching setter here, and callers then read the snapshot instead of
 * the row. Fields that convert does not set keep Java defaults of 0, false or null.
 */
package kr.calvilia.luffy.entity;

import java.io.Serializable;

public class License implements Serializable {
    /**
     * Fixed at 1, so Java serialization still accepts data written before fields were added or
     * removed; new fields then come back as 0, false or null.
     */
    private static final long serialVersionUID = 1L;
    private int userLimit;
    private int notiLimit;
    private int lastLogin;
    private int deactiveScheduleHour;
    private int deactiveScheduleMin;
    private int deactiveScheduleInterval;
    private boolean deactiveEnabled;
    private int reportingScheduleHour;
    /**
     * Boolean flags use getIs and setIs accessor names, matching the getters on LicenseEntity, so
     * convert can pair each one with its setter.
     */
    private boolean isInactive;
    private boolean isReactive;
    private boolean isNotLogin;
    /**
     * Group names are plain strings; nothing here looks them up or validates them, and null stays
     * null.
     */
    private String sourceGroup;
    private String targetGroup;
    /**
     * Both group counts are ints and stay 0 when a License is built without convert.
     */
    private int countSourceGroup;
    private int countCanuseGroup;
    /**
     * Count dates are kept as strings, matching the entity's String columns; no date format is
     * enforced here.
     */
    private String countSourceDate;
    private String countCanuseDate;
    private String countSyncDate;
    private String notiGroup;
    private String flexurl;
    /**
     * convert does not copy activeUserCnt or activeUserTerm, so a converted License has both null
     * until a caller sets them.
     */
    private String activeUserCnt;
    private String activeUserTerm;

    public String getActiveUserCnt() { return  activeUserCnt; }
    public void setActiveUserCnt(String activeUserCnt) { this.activeUserCnt = activeUserCnt; }
    public String getActiveUserTerm() { return  activeUserTerm; }
    public void setActiveUserTerm(String activeUserTerm) { this.activeUserTerm = activeUserTerm; }
    /**
     * convert copies deactiveScheduleWeek and deactiveScheduleDay; the day is a string with no
     * format enforced here.
     */
    private int deactiveScheduleWeek;
    private String deactiveScheduleDay;
    /**
     * isAutoLogin is a primitive here, while the entity returns a boxed Boolean; see convert for
     * the unboxing.
     */
    private boolean isAutoLogin;
    private boolean isKeepingLicense;
    private int licenseKeepingCount;
    private boolean isNotLoginInLicense;
    /**
     * licenseKeepingTimeUnit is an int code that this class does not interpret, so any int is
     * kept.
     */
    private int licenseKeepingTimeUnit;
    private int licenseKeepingInterval;

    public int getCountSourceGroup() {
        return countSourceGroup;
    }

    public void setCountSourceGroup(int countSourceGroup) {
        this.countSourceGroup = countSourceGroup;
    }

    public int getCountCanuseGroup() {
        return countCanuseGroup;
    }

    public void setCountCanuseGroup(int countCanuseGroup) {
        this.countCanuseGroup = countCanuseGroup;
    }

    public String getCountSourceDate() {
        return countSourceDate;
    }

    public void setCountSourceDate(String countSourceDate) {
        this.countSourceDate = countSourceDate;
    }

    public String getCountCanuseDate() {
        return countCanuseDate;
    }

    public void setCountCanuseDate(String countCanuseDate) {
        this.countCanuseDate = countCanuseDate;
    }

    public String getCountSyncDate() {
        return countSyncDate;
    }

    public void setCountSyncDate(String countSyncDate) {
        this.countSyncDate = countSyncDate;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public void setUserLimit(int userLimit) {
        this.userLimit = userLimit;
    }

    public int getNotiLimit() {
        return notiLimit;
    }

    public void setNotiLimit(int notiLimit) {
        this.notiLimit = notiLimit;
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(int lastLogin) {
        this.lastLogin = lastLogin;
    }

    public int getDeactiveScheduleHour() {
        return deactiveScheduleHour;
    }

    public void setDeactiveScheduleHour(int deactiveScheduleHour) {
        this.deactiveScheduleHour = deactiveScheduleHour;
    }

    public int getDeactiveScheduleMin() {
        return deactiveScheduleMin;
    }

    public void setDeactiveScheduleMin(int deactiveScheduleMin) {
        this.deactiveScheduleMin = deactiveScheduleMin;
    }

    public int getDeactiveScheduleInterval() {
        return deactiveScheduleInterval;
    }

    public void setDeactiveScheduleInterval(int deactiveScheduleInterval) {
        this.deactiveScheduleInterval = deactiveScheduleInterval;
    }

    /**
     * Uses is-style naming, unlike the getIs flags, to follow the entity's isDeactiveEnabled
     * getter.
     */
    public boolean isDeactiveEnabled() {
        return deactiveEnabled;
    }

    public void setDeactiveEnabled(boolean deactiveEnabled) {
        this.deactiveEnabled = deactiveEnabled;
    }

    public int getReportingScheduleHour() {
        return reportingScheduleHour;
    }

    public void setReportingScheduleHour(int reportingScheduleHour) {
        this.reportingScheduleHour = reportingScheduleHour;
    }

    public boolean getIsInactive() {
        return isInactive;
    }

    public void setIsInactive(boolean isInactive) {
        this.isInactive = isInactive;
    }

    public boolean getIsReactive() {
        return isReactive;
    }

    public void setIsReactive(boolean isReactive) {
        this.isReactive = isReactive;
    }

    public boolean getIsNotLogin() {
        return isNotLogin;
    }

    public void setIsNotLogin(boolean isNotLogin) {
        this.isNotLogin = isNotLogin;
    }

    public String getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(String sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    /**
     * Copies the entity row field by field into a new License. deactiveScheduleMin, activeUserCnt
     * and activeUserTerm are not among the copied values, so they stay 0, null and null, and the
     * entity's canUpdateTime has no field here. A null licenseEntity throws NullPointerException
     * at the first call.
     */
    public static License convert(LicenseEntity licenseEntity) {
        License license = new License();
        license.setUserLimit(licenseEntity.getUserLimit());
        license.setNotiLimit(licenseEntity.getNotiLimit());
        license.setLastLogin(licenseEntity.getLastLogin());
        license.setDeactiveScheduleHour(licenseEntity.getDeactiveScheduleHour());
        license.setDeactiveScheduleInterval(licenseEntity.getDeactiveScheduleInterval());
        license.setDeactiveEnabled(licenseEntity.isDeactiveEnabled());
        license.setReportingScheduleHour(licenseEntity.getReportingScheduleHour());
        license.setIsInactive(licenseEntity.getIsInactive());
        license.setIsReactive(licenseEntity.getIsReactive());
        license.setIsNotLogin(licenseEntity.getIsNotLogin());
        license.setSourceGroup(licenseEntity.getSourceGroup());
        license.setTargetGroup(licenseEntity.getTargetGroup());
        license.setCountCanuseDate(licenseEntity.getCountCanuseDate());
        license.setCountCanuseGroup(licenseEntity.getCountCanuseGroup());
        license.setCountSourceDate(licenseEntity.getCountSourceDate());
        license.setCountSourceGroup(licenseEntity.getCountSourceGroup());
        license.setCountSyncDate(licenseEntity.getCountSyncDate());
        license.setNotiGroup(licenseEntity.getNotiGroup());
        // The entity getter is getFlexUrl while the setter here is setFlexurl; the case differs,
        // so renaming either side means editing this line.
        license.setFlexurl(licenseEntity.getFlexUrl());
        license.setDeactiveScheduleWeek(licenseEntity.getDeactiveScheduleWeek());
        license.setDeactiveScheduleDay(licenseEntity.getDeactiveScheduleDay());
        // getIsAutoLogin returns a Boolean that is unboxed into the primitive field, so a null
        // column value throws NullPointerException and aborts the whole conversion.
        license.setIsAutoLogin(licenseEntity.getIsAutoLogin());
        license.setIsKeepingLicense(licenseEntity.getIsKeepingLicense());
        license.setLicenseKeepingCount(licenseEntity.getLicenseKeepingCount());
        license.setIsNotLoginInLicense(licenseEntity.getIsNotLoginInLicense());
        license.setLicenseKeepingTimeUnit(licenseEntity.getLicenseKeepingTimeUnit());
        // Every field is a primitive or a String, so the returned License shares no mutable state
        // with the entity: later changes to the row do not reach it, and changes to it do not
        // reach the row.
        license.setLicenseKeepingInterval(licenseEntity.getLicenseKeepingInterval());
        return license;
    }

    public String getNotiGroup() {
        return notiGroup;
    }

    public void setNotiGroup(String notiGroup) {
        this.notiGroup = notiGroup;
    }

    public String getFlexurl() {
        return flexurl;
    }

    public void setFlexurl(String flexurl) {
        this.flexurl = flexurl;
    }

    public int getDeactiveScheduleWeek () {return deactiveScheduleWeek;}

    public void setDeactiveScheduleWeek(int deactiveScheduleWeek) {this.deactiveScheduleWeek = deactiveScheduleWeek;}

    public String getDeactiveScheduleDay () {return deactiveScheduleDay;}
    public void setDeactiveScheduleDay(String deactiveScheduleDay) {this.deactiveScheduleDay = deactiveScheduleDay;}

    public boolean getIsAutoLogin() {
        return isAutoLogin;
    }

    public void setIsAutoLogin(boolean isAutoLogin) {
        this.isAutoLogin = isAutoLogin;
    }

    public boolean getIsKeepingLicense() {
        return isKeepingLicense;
    }

    public void setIsKeepingLicense(boolean isKeepingLicense) {
        this.isKeepingLicense = isKeepingLicense;
    }

    public int getLicenseKeepingCount () {return licenseKeepingCount;}
    public void setLicenseKeepingCount(int licenseKeepingCount) {this.licenseKeepingCount = licenseKeepingCount;}

    public boolean getIsNotLoginInLicense() {
        return isNotLoginInLicense;
    }

    public void setIsNotLoginInLicense(boolean isNotLoginInLicense) {
        this.isNotLoginInLicense = isNotLoginInLicense;
    }

    public int getLicenseKeepingTimeUnit () {return licenseKeepingTimeUnit;}
    public void setLicenseKeepingTimeUnit(int licenseKeepingTimeUnit) {this.licenseKeepingTimeUnit = licenseKeepingTimeUnit;}

    public int getLicenseKeepingInterval () {return licenseKeepingInterval;}
    public void setLicenseKeepingInterval(int licenseKeepingInterval) {this.licenseKeepingInterval = licenseKeepingInterval;}

}
