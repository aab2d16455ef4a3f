/*
 * Fixed set of history action kinds, each tied to a dotted string key that getValue returns; all
 * fourteen keys are distinct.
 */
package kr.calvilia.luffy.entity;

public enum SysHistoryActionDetailType {
    NOTIFICATION_SETUP_INUSE_CHANGE("noti.setup.inuse.change"),
    NOTIFICATION_TARGET_CHANGE("noti.target.change"),
    /**
     * The key here is noti.setup.schedule.change, which does not follow the constant name, so code
     * that matches keys must use getValue rather than derive them from names.
     */
    NOTIFICATION_SCHEDULE_CHANGE("noti.setup.schedule.change"),
    AUTO_LOGIN_SETUP_INUSE_CHANGE("auto.login.setup.inuse.change"),
    MAINTAIN_LICENSE_SETUP_INUSE_CHANGE("maintain.license.setup.inuse.change"),
    AUTO_LOGIN_SETUP_CHANGE("auto.login.setup.change"),
    MAINTAIN_LICENSE_SETUP_CHANGE("maintain.license.setup.change"),
    AUTO_REMOVE_SETUP_ENABLED_CHANGE("auto.remove.setup.enabled.change"),
    AUTO_REMOVE_SCHEDULE_CHANGE("auto.remove.setup.schedule.change"),
    NOTIFICATION_ACTION("noti.action"),
    AUTO_REMOVE_ACTION("auto.remove.action"),
    FORCE_REMOVE_ACTION("force.remove.action"),
    MAINTAIN_LICENSE_ACTION("maintain.license.action"),
    EXCLUDE_TARGET_CHANGE("exclude.target.change")
    ;

    /**
     * Set once by the private constructor and never changed, so each constant maps to exactly one
     * key for the whole run.
     */
    private final String value;

    private SysHistoryActionDetailType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
