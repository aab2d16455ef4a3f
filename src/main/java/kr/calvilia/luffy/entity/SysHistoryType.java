package kr.calvilia.luffy.entity;

/**
 * Stored in the ACTION column, searched by value, and translated under
 * "-log.system-log.type." plus the value.
 */
public enum SysHistoryType {
    SETTING_CHANGE("SETTING_CHANGE"),
    NOTIFICATION_EXECUTE("NOTIFICATION_EXECUTE"),
    AUTO_REMOVE_EXECUTE("AUTO_REMOVE_EXECUTE"),
    FORCE_REMOVE_EXECUTE("FORCE_REMOVE_EXECUTE"),
    MAINTAIN_LICENSE_USER_COUNT_EXECUTE("MAINTAIN_LICENSE_USER_COUNT_EXECUTE"),
    EXCLUDE_TARGET_SETTING_CHANGE("EXCLUDE_TARGET_SETTING_CHANGE")
    ;

    private final String value;

    private SysHistoryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
