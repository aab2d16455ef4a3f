/*
 * Defines string key constants, each beginning with "-mail.", in four groups: subjects, over-user
 * warnings, remove-user details and common parts used by both kinds of mail.
 */
package kr.calvilia.luffy.constants;

public class MailConstants {
    /**
     * Subject keys: one for each mail kind, paired with the over-user and remove-user groups
     * below.
     */
    public static final String SUBJECT_OVER_USER = "-mail.subject.over-user";
    public static final String SUBJECT_REMOVE_USER = "-mail.subject.remove-user";

    public static final String OVER_USER_LICENSED_GROUP_ALERT_COUNT = "-mail.over-user.licensed-group-alert-count";
    public static final String OVER_USER_WARNING_DESCRIPTION_ONE = "-mail.over-user.description.warning-1";
    public static final String OVER_USER_WARNING_DESCRIPTION_TWO = "-mail.over-user.description.warning-2";

    /**
     * Remove-user keys cover the date, the license group name, the last-login day setting, the
     * removed and current user counts, and two description lines.
     */
    public static final String REMOVE_USER_DATE = "-mail.remove-user.date";
    public static final String REMOVE_USER_LICENSE_GROUP_NAME = "-mail.remove-user.license-group-name";
    public static final String REMOVE_USER_LAST_LOGIN_DAY_SET= "-mail.remove-user.last-login-day-set";
    public static final String REMOVE_USER_REMOVED_USERS_COUNT= "-mail.remove-user.removed-users-count";
    public static final String REMOVE_USER_CURRENT_USERS_COUNT= "-mail.remove-user.current-users-count";
    public static final String REMOVE_USER_DESCRIPTION_ONE = "-mail.remove-user.description.remove-1";
    public static final String REMOVE_USER_DESCRIPTION_TWO = "-mail.remove-user.description.remove-2";

    /**
     * Common keys belong to neither mail kind and follow both groups above.
     */
    public static final String COMMON_BUTTON = "-mail.common.button";
    public static final String COMMON_FOOTER = "-mail.common.footer";
    public static final String COMMON_COPYLIGHT = "-mail.common.copylight";
}
