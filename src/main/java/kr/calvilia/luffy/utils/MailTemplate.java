/*
 * Builds the subjects and HTML bodies of two notification mails, one for an alert on the licensed
 * user count and one reporting removed users. All methods are static and take an I18nResolver and
 * a Locale. Each visible label comes from a MailConstants key, so callers only supply values and
 * the text follows the locale. The two bodies share the same three-row table: a header with logo
 * and title plus content, a centred button linking to baseurl, and a footer. Only the content rows
 * differ.
 */
package kr.calvilia.luffy.utils;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import kr.calvilia.luffy.constants.MailConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailTemplate {
  private static final Logger log = LoggerFactory.getLogger(MailTemplate.class);

  /**
   * The no-argument constructor only lets the class be injected, because all of its methods are
   * static and keep no state.
   */
  @Inject
  public MailTemplate() { }

  /**
   * The result is the fixed "[Confluence] " prefix followed by the localized text.
   */
  public static String getSubjectByOverUsers(I18nResolver i18n, Locale locale) {
    return "[Confluence] " + i18n.getText(locale, MailConstants.SUBJECT_OVER_USER);
  }

  /**
   * Uses the same "[Confluence] " prefix as the over-users subject, with the remove-user subject
   * key.
   */
  public static String getSubjectByRemoveUsers(I18nResolver i18n, Locale locale) {
    return "[Confluence] " + i18n.getText(locale, MailConstants.SUBJECT_REMOVE_USER);
  }

  /**
   * Returns a complete HTML body for the user-count alert. licenseGroupCnt is printed as the alert
   * count, and baseurl becomes the button's href. All styling is inline, and the content is
   * centred in a fixed 580px column. Every label, the button text and the footer come from i18n
   * keys, so the result follows the locale.
   */
  public static String getBodyByOverUsers(I18nResolver i18n, Locale locale, String baseurl, int licenseGroupCnt) {
    // Values are concatenated straight into the markup. For example, licenseGroupCnt=12 appears as
    // the text 12 inside the blue strong element after the alert-count label.
    String html ="<table cellpadding=\"0\" cellspacing=\"0\"" +
            "style=\"border: 0; width: 100%;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,Noto Sans,Ubuntu,Droid Sans,Helvetica Neue,sans-serif;color:#172b4d;font-size:14px;line-height:22px;\">\n" +
            "        <tbody>\n" +
            "          <tr>\n" +
            "            <td>\n" +
            "              <div style=\"width: 580px; margin: 0 auto;\">\n" +
            "                <h1 style=\"font-size:24px;font-style:inherit;font-weight:500;letter-spacing:-0.01em;line-height:28px;margin:auto;margin-top:28px;text-align:left; padding: 40px 0; border-bottom: 1px solid #ccc;\">\n" +
            "                  <img src=\"https://plugin-assets.example/images/pluginLogo.png\" style=\"width: 30px;vertical-align: top;margin-right: 10px;\" alt=\"\">Flexible User License</h1>\n" +
            "                <div style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.OVER_USER_LICENSED_GROUP_ALERT_COUNT) + ": <strong style=\"color:#0052cc;\">" + licenseGroupCnt + "</strong></p></div>\n" +
            "                <div><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.OVER_USER_WARNING_DESCRIPTION_ONE) + " <em style=\"font-weight: bold; font-style: normal;color:#0052cc;\">" + i18n.getText(locale, MailConstants.OVER_USER_WARNING_DESCRIPTION_TWO) + "</em></p></div>\n" +
            "              </div>\n" +
            "            </td>\n" +
            "          </tr>\n" +
            "          <tr>\n" +
            "            <td align=\"center\" style=\"padding-bottom:20px;padding-top:40px\">\n" +
            "              <div style=\"width: 580px; margin: 40px auto 0;\">\n" +
            "                <a style=\"box-sizing:border-box;border-radius:3px;border-width:0;display:inline-flex;font-style:normal;font-size:inherit;margin:0;outline:none;padding:8px 16px;text-align:center;vertical-align:middle;white-space:nowrap;background:#0052cc;color:#fff;text-decoration:none\"\n" +
            "                  href=\"" + baseurl + "\" target=\"_blank\">" + i18n.getText(locale, MailConstants.COMMON_BUTTON) + "</a>\n" +
            "              </div>\n" +
            "            </td>\n" +
            "          </tr>\n" +
            "          <tr><td style=\"font-family:'Helvetica neue',Helvetica,Arial,Verdana,sans-serif;font-size:13px;line-height:19px;color:#707070;\">\n" +
            "              <div style=\"width: 580px; margin: 60px auto 0; border-top: 1px solid #ccc; padding-top: 20px; text-align: center;\">\n" +
            "                <p>" + i18n.getText(locale, MailConstants.COMMON_FOOTER) + "</p>\n" +
            "                <p>" + i18n.getText(locale, MailConstants.COMMON_COPYLIGHT) + "</p>\n" +
            "              </div></td>\n" +
            "          </tr></tbody></table>";

    return html;
  }

  /**
   * Reports a removal run. canUseGroup appears as the license group name and lastLogin as the
   * configured last-login day setting. removeUserCount and userCount appear as the removed and
   * current user counts.
   */
  public static String getBodyByRemoveUsers(I18nResolver i18n, Locale locale, String baseurl, String canUseGroup, int lastLogin, int removeUserCount, int userCount) {
    // The date line is the current time from Date.toString, in the server default zone. It does
    // not use the DateUtils pattern. removeUserCount is printed twice: once as a count and once
    // inside the closing sentence. For example, 3 yields the first description text, a space, 3, a
    // space, and the second description text.
    String html ="<table cellpadding=\"0\" cellspacing=\"0\"" +
            "style=\"border: 0; width: 100%;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,Noto Sans,Ubuntu,Droid Sans,Helvetica Neue,sans-serif;color:#172b4d;font-size:14px;line-height:22px;\">\n" +
            "        <tbody>\n" +
            "          <tr>\n" +
            "            <td>\n" +
            "              <div style=\"width: 580px; margin: 0 auto;\">\n" +
            "                <h1 style=\"font-size:24px;font-style:inherit;font-weight:500;letter-spacing:-0.01em;line-height:28px;margin:auto;margin-top:28px;text-align:left; padding: 40px 0; border-bottom: 1px solid #ccc;\">\n" +
            "                  <img src=\"https://plugin-assets.example/images/pluginLogo.png\" style=\"width: 30px;vertical-align: top;margin-right: 10px;\" alt=\"\">Flexible User License</h1>\n" +
            "               <div style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_DATE) + ": <strong style=\"color:#0052cc;\">" + new Date(System.currentTimeMillis()).toString() + "</strong></p>\n" +
            "               <p style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_LICENSE_GROUP_NAME) + ": <strong style=\"color:#0052cc;\">" + canUseGroup + "</strong></p>\n" +
            "               <p style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_LAST_LOGIN_DAY_SET) + ": <strong style=\"color:#0052cc;\">" + lastLogin + "</strong></p>\n" +
            "               <p style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_REMOVED_USERS_COUNT) + ": <strong style=\"color:#0052cc;\">" + removeUserCount + "</strong></p>\n" +
            "               <p style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_CURRENT_USERS_COUNT) + ": <strong style=\"color:#0052cc;\">" + userCount + "</strong></p></div>\n" +
            "               <div><p style=\"padding-left: 30px;\"><em style=\"font-weight: bold; font-style: normal;color:#0052cc;\">" + i18n.getText(locale, MailConstants.REMOVE_USER_DESCRIPTION_ONE) + " " + removeUserCount + " " + i18n.getText(locale, MailConstants.REMOVE_USER_DESCRIPTION_TWO) + "</em></p></div>\n" +
            "              </div>\n" +
            "            </td>\n" +
            "          </tr>\n" +
            "          <tr>\n" +
            "            <td align=\"center\" style=\"padding-bottom:20px;padding-top:40px\">\n" +
            "              <div style=\"width: 580px; margin: 40px auto 0;\">\n" +
            "                <a style=\"box-sizing:border-box;border-radius:3px;border-width:0;display:inline-flex;font-style:normal;font-size:inherit;margin:0;outline:none;padding:8px 16px;text-align:center;vertical-align:middle;white-space:nowrap;background:#0052cc;color:#fff;text-decoration:none\"\n" +
            "                  href=\"" + baseurl + "\" target=\"_blank\">" + i18n.getText(locale, MailConstants.COMMON_BUTTON) + "</a>\n" +
            "              </div>\n" +
            "            </td>\n" +
            "          </tr>\n" +
            "          <tr><td style=\"font-family:'Helvetica neue',Helvetica,Arial,Verdana,sans-serif;font-size:13px;line-height:19px;color:#707070;\">\n" +
            "              <div style=\"width: 580px; margin: 60px auto 0; border-top: 1px solid #ccc; padding-top: 20px; text-align: center;\">\n" +
            "                <p>" + i18n.getText(locale, MailConstants.COMMON_FOOTER) + "</p>\n" +
            "                <p>" + i18n.getText(locale, MailConstants.COMMON_COPYLIGHT) + "</p>\n" +
            "              </div></td>\n" +
            "          </tr></tbody></table>";

    return html;
  }
}
