package kr.calvilia.luffy.entity;

/**
 * Stored in the HISTORY_TYPE column and translated under "-log.user-log.type." plus the value.
 */
public enum UserHistoryType {
    ADD("ADD"),
    REMOVE("REMOVE"),
    AUTO_ADD("AUTO_ADD"),
    AUTO_REMOVE("AUTO_REMOVE"),
    FORCE_REMOVE("FORCE_REMOVE")
    ;

    private final String value;

    private UserHistoryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
