/*
 * Catalogues each attribute that a system history entry may record, grouped by feature:
 * notification, auto login, licence keeping, auto remove, forced removal and exclusion. Each
 * constant ties a message key to a fallback English name and a type label. The labels in use are
 * boolean, target, hour, interval, people, week, day, days and string. Several of them share a
 * word with the keys of SysHistoryAttributesSuffixType (people, days, day, week, interval).
 */
package kr.calvilia.luffy.entity;

/**
 * One attribute of a system history row: its key (translated under "-log.system-log.attr."), an
 * English description stored as the name, and the data type that decides how the value is shown.
 */
public enum SysHistoryAttributesType {
    /**
     * NOTIFICATION_TARGET and EXCLUDE_TARGET are the only two constants typed target.
     */
    NOTIFICATION_INUSE("noti.inuse", "Notification in use", "boolean"),
    NOTIFICATION_TARGET("noti.target", "Notification target", "target"),
    NOTIFICATION_SCHEDULE_HOUR("noti.schedule.hour", "Notification hour", "hour"),
    NOTIFICATION_SCHEDULE_INTERVAL("noti.schedule.interval", "Notification interval", "interval"),
    NOTIFICATION_LIMIT("noti.limit", "Notification limit", "people"),
    NOTIFICATION_SCHEDULE_WEEK("noti.schedule.week", "Notification day of week", "week"),
    NOTIFICATION_SCHEDULE_DAY("noti.schedule.day", "Notification day of month", "day"),
    /**
     * The two execute attributes are typed string, unlike the other notification attributes, which
     * have a specific type each.
     */
    NOTIFICATION_EXECUTE_EVENT("noti.execute.event", "Notification event", "string"),
    NOTIFICATION_EXECUTE_TARGET("noti.execute.target", "Notification targets", "string"),
    AUTO_LOGIN_INUSE("auto.login.inuse", "Auto login in use", "boolean"),
    AUTO_LOGIN_REACTIVATE("auto.login.reactivate", "Reactivate at login", "boolean"),
    MAINTAIN_LICENSE_INUSE("maintain.license.inuse", "Licence keeping in use", "boolean"),
    /**
     * MAINTAIN_LICENSE_EXCLUDE_NOT_LOGIN, AUTO_REMOVE_IS_NOT_LOGIN and
     * FORCE_REMOVE_EXECUTE_IS_NOT_LOGIN share one description but have different keys, so code
     * that must tell them apart has to compare keys or constants, not descriptions.
     */
    MAINTAIN_LICENSE_EXCLUDE_NOT_LOGIN("maintain.license.exclude.not.login", "Keep users who never logged in", "boolean"),
    MAINTAIN_LICENSE_COUNT("maintain.license.count", "Kept licence count", "people"),
    MAINTAIN_LICENSE_EXECUTE_COUNT("maintain.license.execute.count", "Users removed by licence keeping", "people"),
    AUTO_REMOVE_ENABLED("auto.remove.enabled", "Auto remove enabled", "boolean"),
    AUTO_REMOVE_SCHEDULE_HOUR("auto.remove.schedule.hour", "Auto remove hour", "hour"),
    AUTO_REMOVE_SCHEDULE_INTERVAL("auto.remove.schedule.interval", "Auto remove interval", "interval"),
    AUTO_REMOVE_SCHEDULE_WEEK("auto.remove.schedule.week", "Auto remove day of week", "week"),
    AUTO_REMOVE_SCHEDULE_DAY("auto.remove.schedule.day", "Auto remove day of month", "day"),
    /**
     * Typed days, a count of days, whereas the schedule's day of month is typed day.
     */
    AUTO_REMOVE_LAST_LOGIN("auto.remove.last.login", "Days since last login", "days"),
    AUTO_REMOVE_IS_INACTIVE("auto.remove.is.inactive", "Deactivate removed users", "boolean"),
    AUTO_REMOVE_IS_NOT_LOGIN("auto.remove.is.not.login", "Keep users who never logged in", "boolean"),
    AUTO_REMOVE_EXECUTE_COUNT("auto.remove.execute.count", "Users removed by auto remove", "people"),
    FORCE_REMOVE_EXECUTE_COUNT("force.remove.execute.count", "Users removed by reduction", "people"),
    FORCE_REMOVE_EXECUTE_IS_NOT_LOGIN("force.remove.execute.is.not.login", "Keep users who never logged in", "boolean"),
    EXCLUDE_TARGET("exclude.target", "Exclude target", "target")
    ;

    /**
     * All keys are distinct. Stored attribute JSON carries the key, name and dataType, as
     * HistoryTest's expected text for AUTO_LOGIN_INUSE shows, so renaming a key or type changes
     * what stored and rendered rows contain.
     */
    private final String key;
    private final String description;
    private final String type;

    private SysHistoryAttributesType(String key, String description, String type) {
        this.key = key;
        this.description = description;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }
}
