/*
 * Enumerates the unit and label words that go with system history attribute values: people and day
 * counts, the last day, the three notification target kinds, the seven weekdays and the three
 * schedule intervals.
 */
package kr.calvilia.luffy.entity;

/**
 * Words put after or in place of an attribute value, translated under "-log.system-log.attr."
 * plus the key.
 */
public enum SysHistoryAttributesSuffixType {
    PEOPLE("suffix.people"),
    DAYS("suffix.days"),
    DAY("suffix.day"),
    LAST_DAY("suffix.last-day"),
    NOTI_GROUP("suffix.noti.group"),
    NOTI_USER("suffix.noti.user"),
    NOTI_EXTERNAL_EMAIL("suffix.noti.external-email"),
    WEEK_SUN("suffix.week.sun"),
    WEEK_MON("suffix.week.mon"),
    WEEK_TUE("suffix.week.tue"),
    WEEK_WED("suffix.week.wed"),
    WEEK_THU("suffix.week.thu"),
    WEEK_FRI("suffix.week.fri"),
    WEEK_SAT("suffix.week.sat"),
    INTERVAL_MONTHLY("suffix.interval.monthly"),
    INTERVAL_WEEKLY("suffix.interval.weekly"),
    INTERVAL_DAILY("suffix.interval.daily")
    ;

    /**
     * Only the key suffix is stored, and it differs from the constant's name (LAST_DAY holds
     * "suffix.last-day"), so message keys must be built from getKey and not from name().
     */
    private final String key;

    private SysHistoryAttributesSuffixType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
