/*
 * Keeps an audit trail of settings changes and scheduled job runs in ActiveObjects, and turns it
 * back into display and CSV output. Each insert method builds a JSON array of attribute objects
 * (key, name, dataType, value) and passes it to insertSystemHistory, which saves it as text with
 * the action, detail key, creator and a default-time-zone timestamp. Reads go through
 * getSystemsHistoryList or getSystemHistoryListBySearch, then through a convert method that parses
 * the JSON again, swaps in localized names and formats each value by its dataType.
 * writeEntitiesToCsv turns the converted list into CSV bytes. Notification runs also hang one
 * target log per configured notification off the history row and then rewrite that row.
 */
package kr.calvilia.luffy.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.NotiEntity;
import kr.calvilia.luffy.entity.NotiSetupEntity;
import kr.calvilia.luffy.entity.NtfTrgLog;
import kr.calvilia.luffy.entity.NtfTrgLogEntity;
import kr.calvilia.luffy.entity.SysHistory;
import kr.calvilia.luffy.entity.SysHistoryActionDetailType;
import kr.calvilia.luffy.entity.SysHistoryAttributesSuffixType;
import kr.calvilia.luffy.entity.SysHistoryAttributesType;
import kr.calvilia.luffy.entity.SysHistoryEntity;
import kr.calvilia.luffy.entity.SysHistoryType;

import net.java.ao.Preload;
import net.java.ao.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Preload
public class SystemHistoryService implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(SystemHistoryService.class);
    /**
     * Shared by every call to format the created-at column of CSV rows; FastDateFormat is
     * immutable, so one static instance can serve concurrent exports.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");
    /**
     * Each prefix is joined to an action, detail or attribute key to form the message key passed
     * to I18nResolver.getText, so the stored keys must match the message bundle entries.
     */
    private static final String LOG_TYPE_PREFIX = "-log.system-log.type.";
    private static final String LOG_STATUS_PREFIX = "-log.system-log.status.";
    private static final String LOG_SUMMARY_PREFIX = "-log.system-log.summary.";
    private static final String LOG_ATTR_PREFIX = "-log.system-log.attr.";
    private static final String LOG_TABLE_HEAD_PREFIX = "-log.system-log.table.head.";


    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final TimeZoneManager timeZoneManager;
    @ComponentImport
    private final I18nResolver i18n;

    @Inject
    public SystemHistoryService(ActiveObjects activeObjects,
                                TimeZoneManager timeZoneManager,
                                final I18nResolver i18n) {
        this.activeObjects = activeObjects;
        this.timeZoneManager = timeZoneManager;
        this.i18n = i18n;
    }

    public void insertNotiSetupChangeLog(String userName, boolean inuse) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.NOTIFICATION_INUSE, inuse);
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.NOTIFICATION_SETUP_INUSE_CHANGE, attributes);
    }

    public void insertNotiTargetChangeLog(String userName, String targetAction, int type, String value) throws Exception {
        JSONArray attributes = new JSONArray();
        addTargetAttribute(attributes, SysHistoryAttributesType.NOTIFICATION_TARGET.getKey(), targetAction, type, value);
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.NOTIFICATION_TARGET_CHANGE, attributes);
    }

    /**
     * Writes a row only when at least one of the five schedule fields differs between the two
     * entities, so a save that changes nothing leaves no history.
     */
    public void insertNotiScheduleChangeLog(String userName, NotiSetupEntity prevNotiSetupEntity, NotiSetupEntity savedEntity) throws Exception {
        JSONArray attributes = new JSONArray();

        addAttributeIfChanged(attributes, SysHistoryAttributesType.NOTIFICATION_SCHEDULE_HOUR,
                prevNotiSetupEntity.getScheduleHour(), savedEntity.getScheduleHour());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.NOTIFICATION_SCHEDULE_INTERVAL,
                prevNotiSetupEntity.getScheduleInterval(), savedEntity.getScheduleInterval());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.NOTIFICATION_LIMIT,
                prevNotiSetupEntity.getNotiLimit(), savedEntity.getNotiLimit());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.NOTIFICATION_SCHEDULE_WEEK,
                prevNotiSetupEntity.getScheduleWeek(), savedEntity.getScheduleWeek());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.NOTIFICATION_SCHEDULE_DAY,
                prevNotiSetupEntity.getScheduleDay(), savedEntity.getScheduleDay());

        if (attributes.length() > 0) {
            insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.NOTIFICATION_SCHEDULE_CHANGE, attributes);
        }
    }

    public void insertAutoLoginSetupInuseChangeLog(String userName, boolean inuse) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.AUTO_LOGIN_INUSE, inuse);
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.AUTO_LOGIN_SETUP_INUSE_CHANGE, attributes);
    }

    public void insertMaintainSetupInuseChangeLog(String userName, boolean inuse) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.MAINTAIN_LICENSE_INUSE, inuse);
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.MAINTAIN_LICENSE_SETUP_INUSE_CHANGE, attributes);
    }

    /**
     * At most one row is written per call: a change to the reactivation flag takes precedence, and
     * maintain-license changes are logged only when that flag stayed the same.
     */
    public void insertAutoLoginSettingChangeLog(String userName, LicenseEntity prevEntity, LicenseEntity savedEntity) throws Exception {
        if (checkAutoLoginSetupChange(prevEntity, savedEntity)) {
            insertAutoLoginSetupChangeLog(userName, savedEntity.getIsReactive());
        } else if (checkMaintainSetupChange(prevEntity, savedEntity)) {
            insertMaintainSetupChangeLog(userName, prevEntity, savedEntity);
        }
    }

    public void insertAutoLoginSetupChangeLog(String userName, boolean isReactive) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.AUTO_LOGIN_REACTIVATE, isReactive);
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.AUTO_LOGIN_SETUP_CHANGE, attributes);
    }

    public void insertMaintainSetupChangeLog(String userName, LicenseEntity prevEntity, LicenseEntity savedEntity) throws Exception {
        JSONArray attributes = new JSONArray();

        addAttributeIfChanged(attributes, SysHistoryAttributesType.MAINTAIN_LICENSE_EXCLUDE_NOT_LOGIN,
                prevEntity.getIsNotLoginInLicense(), savedEntity.getIsNotLoginInLicense());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.MAINTAIN_LICENSE_COUNT,
                prevEntity.getLicenseKeepingCount(), savedEntity.getLicenseKeepingCount());

        if (attributes.length() > 0) {
            insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.MAINTAIN_LICENSE_SETUP_CHANGE, attributes);
        }
    }

    private boolean checkAutoLoginSetupChange(LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) {
        return (prevLicenseEntity.getIsReactive() != savedEntity.getIsReactive());
    }

    private boolean checkMaintainSetupChange(LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) {
        return (prevLicenseEntity.getIsNotLoginInLicense() != savedEntity.getIsNotLoginInLicense()) ||
                (prevLicenseEntity.getLicenseKeepingCount() != savedEntity.getLicenseKeepingCount());
    }

    /**
     * Same precedence as insertAutoLoginSettingChangeLog: a toggle of the enabled flag is logged
     * on its own, and schedule changes are checked only when that flag did not change.
     */
    public void createLicenseEntityLog(String userName, LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) throws Exception {
        if (checkAutoRemoveEnabledChange(prevLicenseEntity, savedEntity)) {
            insertAutoRemoveEnabledChangeLog(userName, savedEntity);
        } else if (checkAutoRemoveScheduleChange(prevLicenseEntity, savedEntity)) {
            insertAutoRemoveScheduleChangeLog(userName, prevLicenseEntity, savedEntity);
        }
    }

    private boolean checkAutoRemoveScheduleChange(LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) {
        return prevLicenseEntity.getDeactiveScheduleHour() != savedEntity.getDeactiveScheduleHour() ||
                prevLicenseEntity.getDeactiveScheduleInterval() != savedEntity.getDeactiveScheduleInterval() ||
                prevLicenseEntity.getDeactiveScheduleWeek() != savedEntity.getDeactiveScheduleWeek() ||
                !Objects.equals(prevLicenseEntity.getDeactiveScheduleDay(), savedEntity.getDeactiveScheduleDay()) ||
                prevLicenseEntity.getLastLogin() != savedEntity.getLastLogin() ||
                prevLicenseEntity.getIsInactive() != savedEntity.getIsInactive() ||
                prevLicenseEntity.getIsNotLogin() != savedEntity.getIsNotLogin();
    }

    private boolean checkAutoRemoveEnabledChange(LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) {
        return prevLicenseEntity.isDeactiveEnabled() != savedEntity.isDeactiveEnabled();
    }

    public void insertAutoRemoveEnabledChangeLog(String userName, LicenseEntity entity) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.AUTO_REMOVE_ENABLED, entity.isDeactiveEnabled());
        insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.AUTO_REMOVE_SETUP_ENABLED_CHANGE, attributes);
    }

    /**
     * Each of the seven fields adds an entry only when it changed, and a row is written only if at
     * least one entry was added.
     */
    private void insertAutoRemoveScheduleChangeLog(String userName, LicenseEntity prevLicenseEntity, LicenseEntity savedEntity) throws Exception {
        JSONArray attributes = new JSONArray();

        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_SCHEDULE_HOUR,
                prevLicenseEntity.getDeactiveScheduleHour(), savedEntity.getDeactiveScheduleHour());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_SCHEDULE_INTERVAL,
                prevLicenseEntity.getDeactiveScheduleInterval(), savedEntity.getDeactiveScheduleInterval());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_SCHEDULE_WEEK,
                prevLicenseEntity.getDeactiveScheduleWeek(), savedEntity.getDeactiveScheduleWeek());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_SCHEDULE_DAY,
                prevLicenseEntity.getDeactiveScheduleDay(), savedEntity.getDeactiveScheduleDay());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_LAST_LOGIN,
                prevLicenseEntity.getLastLogin(), savedEntity.getLastLogin());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_IS_INACTIVE,
                prevLicenseEntity.getIsInactive(), savedEntity.getIsInactive());
        addAttributeIfChanged(attributes, SysHistoryAttributesType.AUTO_REMOVE_IS_NOT_LOGIN,
                prevLicenseEntity.getIsNotLogin(), savedEntity.getIsNotLogin());

        if (attributes.length() > 0) {
            insertSystemHistory(userName, SysHistoryType.SETTING_CHANGE, SysHistoryActionDetailType.AUTO_REMOVE_SCHEDULE_CHANGE, attributes);
        }
    }

    /**
     * Order matters: the row must be saved first so its ID exists for the target logs to link to
     * and for the second attribute. The same attributes array is then extended and the row
     * rewritten, so the stored JSON ends with two entries, the trigger event and the row's own ID.
     */
    public void insertExecuteNotiLog(String triggerEvent) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.NOTIFICATION_EXECUTE_EVENT, triggerEvent);
        SysHistoryEntity sysHistoryEntity = insertSystemHistory("SYSTEM", SysHistoryType.NOTIFICATION_EXECUTE, SysHistoryActionDetailType.NOTIFICATION_ACTION, attributes);

        // Add notification log
        NotiEntity[] notiEntities = activeObjects.find(NotiEntity.class);
        for (NotiEntity notiEntity : notiEntities) {
            insertNtfTrgLog(notiEntity.getNotificationType(), notiEntity.getNotificationTarget(), sysHistoryEntity);
        }

        // 이력 ID 를 attributes 에 추가하여 update 한다
        addAttribute(attributes, SysHistoryAttributesType.NOTIFICATION_EXECUTE_TARGET, sysHistoryEntity.getID());
        // updateSystemHistory also resets createdAt to the current time, so the row's final
        // timestamp is taken after all target logs were inserted.
        updateSystemHistory("SYSTEM", SysHistoryType.NOTIFICATION_EXECUTE, SysHistoryActionDetailType.NOTIFICATION_ACTION, attributes, sysHistoryEntity.getID());
    }

    public void insertExecuteAutoRemoveJobLog(int removedUserCnt) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.AUTO_REMOVE_EXECUTE_COUNT, removedUserCnt);
        insertSystemHistory("SYSTEM", SysHistoryType.AUTO_REMOVE_EXECUTE, SysHistoryActionDetailType.AUTO_REMOVE_ACTION, attributes);
    }

    public void insertExecuteForceRemoveLog(String username, int removedUserCnt, boolean exclude) throws Exception {
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.FORCE_REMOVE_EXECUTE_COUNT, removedUserCnt);
        addAttribute(attributes, SysHistoryAttributesType.FORCE_REMOVE_EXECUTE_IS_NOT_LOGIN, exclude);
        insertSystemHistory(username, SysHistoryType.FORCE_REMOVE_EXECUTE, SysHistoryActionDetailType.FORCE_REMOVE_ACTION, attributes);
    }

    /**
     * A count of zero writes nothing, so the history shows only runs that changed at least one
     * license.
     */
    public void insertExecuteMaintainLicenseCountsLog(int value) throws Exception {
        if (value == 0) {
            return;
        }
        JSONArray attributes = new JSONArray();
        addAttribute(attributes, SysHistoryAttributesType.MAINTAIN_LICENSE_EXECUTE_COUNT, value);
        insertSystemHistory("SYSTEM", SysHistoryType.MAINTAIN_LICENSE_USER_COUNT_EXECUTE, SysHistoryActionDetailType.MAINTAIN_LICENSE_ACTION, attributes);
    }

    public void insertExcludeTargetChangeLog(String userName, String targetAction, int type, String value) throws Exception {
        JSONArray attributes = new JSONArray();
        addTargetAttribute(attributes, SysHistoryAttributesType.EXCLUDE_TARGET.getKey(), targetAction, type, value);
        insertSystemHistory(userName, SysHistoryType.EXCLUDE_TARGET_SETTING_CHANGE, SysHistoryActionDetailType.EXCLUDE_TARGET_CHANGE, attributes);
    }

    /**
     * Target entries carry key, action, type and value but no name or dataType; the name is filled
     * in from the message bundle on read, and the missing dataType sends the value through the
     * default branch of the formatters as plain text.
     */
    private void addTargetAttribute(JSONArray attributes, String key, String action, int type, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("action", action);
        jsonObject.put("type", type);
        jsonObject.put("value", value);

        attributes.put(jsonObject);
    }

    /**
     * The three overloads differ only in the JSON type of value (boolean, string or number), which
     * the formatters later read back with getBoolean, getString or getInt according to dataType.
     */
    private void addAttribute(JSONArray attributes, SysHistoryAttributesType attributesType, boolean value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", attributesType.getKey());
        jsonObject.put("name", attributesType.getDescription());
        jsonObject.put("dataType", attributesType.getType());
        jsonObject.put("value", value);

        attributes.put(jsonObject);
    }

    private void addAttribute(JSONArray attributes, SysHistoryAttributesType attributesType, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", attributesType.getKey());
        jsonObject.put("name", attributesType.getDescription());
        jsonObject.put("dataType", attributesType.getType());
        jsonObject.put("value", value);

        attributes.put(jsonObject);
    }

    private void addAttribute(JSONArray attributes, SysHistoryAttributesType attributesType, int value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", attributesType.getKey());
        jsonObject.put("name", attributesType.getDescription());
        jsonObject.put("dataType", attributesType.getType());
        jsonObject.put("value", value);

        attributes.put(jsonObject);
    }

    /**
     * Logs only the new value, not the old one. Both ints and objects arrive boxed, so equals
     * compares values: a schedule hour going from 9 to 10 adds one entry with value 10, while 9 to
     * 9 or null to null adds nothing.
     */
    private void addAttributeIfChanged(
            JSONArray attributes,
            SysHistoryAttributesType attributesType,
            Object prevValue,
            Object newValue) throws JSONException {
        if ((prevValue == null && newValue != null)
                || (prevValue != null && !prevValue.equals(newValue))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", attributesType.getKey());
            jsonObject.put("name", attributesType.getDescription());
            jsonObject.put("dataType", attributesType.getType());
            jsonObject.put("value", newValue);
            attributes.put(jsonObject);
        }
    }

    public SysHistoryEntity insertSystemHistory(
            String userName,
            SysHistoryType sysHistoryType,
            SysHistoryActionDetailType sysHistoryActionDetailType,
            JSONArray attributes) throws Exception {
        // The entity is created and saved in one call, so the returned row already has its ID for
        // callers that link other rows to it.
        SysHistoryEntity sysHistoryEntity = this.activeObjects.create(SysHistoryEntity.class);
        sysHistoryEntity.setAction(sysHistoryType.getValue());
        sysHistoryEntity.setActionDKey(sysHistoryActionDetailType.getValue());
        // JSONArray.toString gives compact JSON text, which convertAttribute and
        // convertAttributeForExport later parse back with new JSONArray.
        sysHistoryEntity.setAttributes(String.valueOf(attributes));
        sysHistoryEntity.setCreatedAt(getCurrentTimestamp());
        sysHistoryEntity.setCreatedBy(userName);
        sysHistoryEntity.save();
        return sysHistoryEntity;
    }

    public SysHistoryEntity updateSystemHistory(
            String userName,
            SysHistoryType sysHistoryType,
            SysHistoryActionDetailType sysHistoryActionDetailType,
            JSONArray attributes,
            int targetId) throws Exception {
        // Overwrites every column of an existing row, including createdAt and createdBy, rather
        // than merging with what was stored.
        SysHistoryEntity sysHistoryEntity = getSystemsHistory(targetId);
        sysHistoryEntity.setAction(sysHistoryType.getValue());
        sysHistoryEntity.setActionDKey(sysHistoryActionDetailType.getValue());
        sysHistoryEntity.setAttributes(String.valueOf(attributes));
        sysHistoryEntity.setCreatedAt(getCurrentTimestamp());
        sysHistoryEntity.setCreatedBy(userName);
        sysHistoryEntity.save();
        return sysHistoryEntity;
    }

    public SysHistoryEntity getSystemsHistory(int targetId) throws Exception {
        SysHistoryEntity[] sysHistoryEntities = this.activeObjects.find(SysHistoryEntity.class,
                Query.select().where("ID = ?", targetId));

        // Returns the first match; if no row has that ID the result array is empty and indexing it
        // throws ArrayIndexOutOfBoundsException.
        return sysHistoryEntities[0];
    }

    public SysHistoryEntity[] getSystemsHistoryList() {
        // Initialize a calendar instance with the current date and time
        // 현재 시간을 구하고 1달 이전의 날짜를 구하기
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        Date oneMonthsAgo = calendar.getTime();
        // Execute a select query to find SystemsHistory entities created in the last month
        SysHistoryEntity[] sysHistoryEntities = this.activeObjects.find(SysHistoryEntity.class,
                Query.select()
                        .where("CREATED_AT >= ?", oneMonthsAgo)
                        .order("CREATED_AT DESC"));
        return sysHistoryEntities;
    }


    /**
     * Each entity becomes a SysHistory carrying its localized status and summary, its linked
     * notification targets and an attributes string whose values are formatted for the web view,
     * with booleans as HTML lozenges.
     */
    public List<SysHistory> convertToSystemHistory(SysHistoryEntity[] sysHistoryEntities) throws InvocationTargetException, IllegalAccessException {
        List<SysHistory> systemHistoryList = new ArrayList<>();
        for (SysHistoryEntity entity : sysHistoryEntities) {
            NtfTrgLogEntity[] ntfTrgLogsEntities = entity.getNtfTrgLogsEntities();
            List<NtfTrgLog> ntfTrgLogList = convertToNtfTrgLog(ntfTrgLogsEntities);
            String logStatus = i18n.getText(LOG_STATUS_PREFIX + entity.getActionDKey());
            String logSummary = i18n.getText(LOG_SUMMARY_PREFIX + entity.getActionDKey());
            String attributes = convertAttribute(entity.getAttributes());
            SysHistory sysHistory = new SysHistory(entity.getID(), entity.getAction(), entity.getActionDKey(), attributes,
                    entity.getCreatedAt(), entity.getCreatedBy(), ntfTrgLogList, logStatus, logSummary);
            systemHistoryList.add(sysHistory);
        }
        return systemHistoryList;
    }

    /**
     * Same as convertToSystemHistory except that attributes go through convertAttributeForExport,
     * which writes booleans as plain true or false so the CSV carries no HTML.
     */
    public List<SysHistory> convertToSystemHistoryForExport(SysHistoryEntity[] sysHistoryEntities) throws InvocationTargetException, IllegalAccessException {
        List<SysHistory> systemHistoryList = new ArrayList<>();
        for (SysHistoryEntity entity : sysHistoryEntities) {
            NtfTrgLogEntity[] ntfTrgLogsEntities = entity.getNtfTrgLogsEntities();
            List<NtfTrgLog> ntfTrgLogList = convertToNtfTrgLog(ntfTrgLogsEntities);
            String logStatus = i18n.getText(LOG_STATUS_PREFIX + entity.getActionDKey());
            String logSummary = i18n.getText(LOG_SUMMARY_PREFIX + entity.getActionDKey());
            String attributes = convertAttributeForExport(entity.getAttributes());
            SysHistory sysHistory = new SysHistory(entity.getID(), entity.getAction(), entity.getActionDKey(), attributes,
                    entity.getCreatedAt(), entity.getCreatedBy(), ntfTrgLogList, logStatus, logSummary);
            systemHistoryList.add(sysHistory);
        }
        return systemHistoryList;
    }

    /**
     * Every element of the stored array must be a JSON object, otherwise the cast throws. The
     * stored name is replaced with the localized text for the key, and value is replaced with a
     * display string, so the output keeps the same keys with presentation text.
     */
    private String convertAttribute(String attribute) {
        JSONArray jsonArray = new JSONArray(attribute);
        JSONArray attributesJsonArray = new JSONArray();

        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String key = LOG_ATTR_PREFIX + jsonObject.get("key");
            jsonObject.put("name", i18n.getText(key));
            jsonObject.put("value", this.formatAttributeValue(jsonObject));
            attributesJsonArray.put(jsonObject);
        }
        return attributesJsonArray.toString();
    }

    private String convertAttributeForExport(String attribute) {
        JSONArray jsonArray = new JSONArray(attribute);
        JSONArray attributesJsonArray = new JSONArray();

        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String key = LOG_ATTR_PREFIX + jsonObject.get("key");
            jsonObject.put("name", i18n.getText(key));
            jsonObject.put("value", this.formatAttributeValueForExport(jsonObject));
            attributesJsonArray.put(jsonObject);
        }
        return attributesJsonArray.toString();
    }

    /**
     * Matches the parameter against the history foreign key column, so it returns the target logs
     * attached to the history row with that ID, with localized type labels.
     */
    public List<NtfTrgLog> getNtfTrgLog(int ntfTrgLogId) throws Exception {
        NtfTrgLogEntity[] ntfTrgLogEntities = this.activeObjects.find(NtfTrgLogEntity.class,
                Query.select().where("SYS_HISTORY_ENTITY_ID = ?", ntfTrgLogId));

        List<NtfTrgLog> ntfTrgLogList = convertToNtfTrgLog(ntfTrgLogEntities);

        return ntfTrgLogList;
    }

    /**
     * The numeric notification type is replaced by its localized label; a type outside 1 to 3
     * becomes an empty string.
     */
    private List<NtfTrgLog> convertToNtfTrgLog(NtfTrgLogEntity[] ntfTrgLogEntities) throws InvocationTargetException, IllegalAccessException {
        List<NtfTrgLog> ntfTrgLogList = new ArrayList<>();
        for (NtfTrgLogEntity entity : ntfTrgLogEntities) {
            NtfTrgLog ntfTrgLog = new NtfTrgLog();
            ntfTrgLog.setNotificationTarget(entity.getNotificationTarget());
            ntfTrgLog.setNotificationType(formatNotiTargetType(entity.getNotificationType()));
            ntfTrgLog.setCreatedAt(entity.getCreatedAt());
            ntfTrgLogList.add(ntfTrgLog);
        }
        return ntfTrgLogList;
    }

    public NtfTrgLogEntity insertNtfTrgLog(int notificationType, String notificationTarget, SysHistoryEntity sysHistoryEntity) throws Exception {
        NtfTrgLogEntity ntfTrgLogEntity = this.activeObjects.create(NtfTrgLogEntity.class);

        ntfTrgLogEntity.setNotificationType(notificationType);
        ntfTrgLogEntity.setNotificationTarget(notificationTarget);
        ntfTrgLogEntity.setSysHistoryEntity(sysHistoryEntity);
        ntfTrgLogEntity.setCreatedAt(getCurrentTimestamp());
        ntfTrgLogEntity.save();

        return ntfTrgLogEntity;
    }

    /**
     * Converts the current instant to wall-clock time in the application's default time zone and
     * stores it without zone information; for example 00:30 UTC with a UTC+9 default zone is saved
     * as 09:30. Reads later compare against this local value.
     */
    public Timestamp getCurrentTimestamp() throws ParseException {
        //기본 타임존 기준 현재시각 타임스탬프
        TimeZone timeZone = timeZoneManager.getDefaultTimeZone();
        Instant instant = Instant.now();
        ZoneId zoneId = ZoneId.of(timeZone.getID());
        ZonedDateTime zonedDateTime = instant.atZone(zoneId);
        LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();

        return Timestamp.valueOf(localDateTime);

    }

    /**
     * beforeDate is the inclusive lower bound and afterDate the inclusive upper bound, both as
     * yyyy-MM-dd. actionTypes must not be null; an empty list or one containing ALL matches every
     * action.
     */
    public SysHistoryEntity[] getSystemHistoryListBySearch(List<String> actionTypes,
                                                           String beforeDate,
                                                           String afterDate) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // beforeDate 와 afterDate 가 null 이면 기본값 설정
        if (beforeDate == null) {
            beforeDate = getDefaultBeforeDate();
        }
        if (afterDate == null) {
            afterDate = getDefaultAfterDate();
        }

        // A string that does not parse as yyyy-MM-dd throws ParseException here, before any query
        // runs.
        Date beforeDateTime = dateFormat.parse(beforeDate);
        Date afterDateTime = dateFormat.parse(afterDate);

        // afterDate를 하루 더하기
        afterDateTime = addOneDay(afterDateTime);

        // 조건문 처리
        String queryClause = buildSearchQueryClause(actionTypes, beforeDateTime, afterDateTime);

        try {
            SysHistoryEntity[] systemHistoryEntities = this.activeObjects.find(SysHistoryEntity.class,
                    Query.select()
                            .where(queryClause, beforeDateTime, afterDateTime)
                            .order("CREATED_AT DESC")
                            .from(SysHistoryEntity.class));
            return systemHistoryEntities;
        } catch (Exception e) {
            // 오류 처리
            throw new Exception("Error retrieving system history", e);
        }
    }

    /**
     * Uses the JVM clock and zone rather than the TimeZoneManager used for stored rows, so the
     * time in the name can differ from the created-at values in the file.
     */
    public String createSystemHistoryCsvFileName() {
        // 현재 시간을 이용하여 파일명 생성
        LocalDateTime currentTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");
        String formattedTime = currentTime.format(formatter);
        return "flexible_wiki_system_log_" + formattedTime + ".csv";
    }

    /**
     * Writes a six-column header and one line per entity, with a running 1-based row number as the
     * first column rather than the entity ID. On an IOException it logs the message and returns an
     * empty array.
     */
    public byte[] writeEntitiesToCsv(List<SysHistory> entities) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // No charset is given, so characters are encoded with the platform default charset.
            try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                String csvExportHeader = i18n.getText(LOG_TABLE_HEAD_PREFIX + "id") + ",";
                csvExportHeader += i18n.getText(LOG_TABLE_HEAD_PREFIX + "status") + ",";
                csvExportHeader += i18n.getText(LOG_TABLE_HEAD_PREFIX + "summary") + ",";
                csvExportHeader += i18n.getText(LOG_TABLE_HEAD_PREFIX + "created-at") + ",";
                csvExportHeader += i18n.getText(LOG_TABLE_HEAD_PREFIX + "created-by") + ",";
                csvExportHeader += i18n.getText(LOG_TABLE_HEAD_PREFIX + "attributes") + "\n";

                writer.append(csvExportHeader);
                int index = 1;
                for (SysHistory entity : entities) {
                    String csvLine = buildCsvLine(index++, entity);
                    writer.append(new String(csvLine.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                    writer.append("\n");
                }
                // The return expression reads the buffer before try-with-resources closes the
                // writer, so without this flush buffered characters could be missing from the
                // returned bytes.
                writer.flush();
                return outputStream.toByteArray();
            }
        } catch (IOException e) {
            log.error("writeEntitiesToCsv IOException : " + e.getMessage());
        }
        return new byte[0];
    }

    /**
     * Columns in order: row number, localized action type label, summary, created-at as yyyy-MM-dd
     * HH:mm, creator, then a multi-line last column. Text columns go through escapeCsv, while the
     * last column is quoted by its own builder.
     */
    private String buildCsvLine(int index, SysHistory entity) {
        StringBuilder lineBuilder = new StringBuilder();
        lineBuilder.append(index).append(",")
                .append(StringEscapeUtils.escapeCsv(formatSystemHistoryType(entity.getAction()))).append(",")
                .append(StringEscapeUtils.escapeCsv(entity.getLogSummary())).append(",")
                .append(DATE_FORMAT.format(entity.getCreatedAt())).append(",")
                .append(StringEscapeUtils.escapeCsv(entity.getCreatedBy())).append(",");

        // Notification runs list their target logs instead of attributes, because their stored
        // attributes hold only the trigger event and the row's own ID.
        String lastColumn = isNotificationAction(entity)
                ? formatNotificationTargets(entity.getNtfTrgLogs())
                : formatAttributes(entity.getAttributes());

        lineBuilder.append(lastColumn);

        return lineBuilder.toString();
    }

    private static boolean isNotificationAction(SysHistory entity) {
        return Objects.equals(entity.getActionDKey(), SysHistoryActionDetailType.NOTIFICATION_ACTION.getValue());
    }

    /**
     * Each target becomes a line such as "label: target", with the label already localized by
     * convertToNtfTrgLog. An empty list yields just two quotes, which is an empty CSV field.
     */
    private String formatNotificationTargets(List<NtfTrgLog> ntfTrgLogs) {
        StringBuilder text = new StringBuilder();

        // The quotes keep the newline-separated list inside one CSV field; quotes inside it are
        // doubled.
        text.append("\"");

        for (NtfTrgLog ntfTrgLog : ntfTrgLogs) {
            text.append(ntfTrgLog.getNotificationType()).append(": ")
                    .append(ntfTrgLog.getNotificationTarget().replace("\"", "\"\""))
                    .append("\n");
        }
        text.append("\"");
        return text.toString();
    }

    /**
     * Expects the attributes string from convertAttributeForExport, where name is the localized
     * label and value a formatted string, so each entry becomes one name: value line inside a
     * single quoted field with inner quotes doubled.
     */
    private String formatAttributes(String attributes) {
        JSONArray jsonArray = new JSONArray(attributes);
        StringBuilder text = new StringBuilder();

        text.append("\"");

        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String name = jsonObject.getString("name");
            String value = jsonObject.getString("value");
            text.append(name.replace("\"", "\"\"")).append(": ").append(value.replace("\"", "\"\"")).append("\n");
        }

        text.append("\"");
        return text.toString();
    }

    /**
     * A missing dataType falls to the default branch and returns the value as a string; a missing
     * value returns empty text before any branch is tried. For a people attribute with value 5 the
     * result is 5 followed by the localized people suffix.
     */
    private String formatAttributeValue(JSONObject attribute) {
        String type = attribute.has("dataType") ? attribute.getString("dataType") : "";

        if (!attribute.has("value")) {
            return "";
        }
        switch (type) {
            case "boolean":
                // The boolean branch returns HTML markup meant for the web view; the export
                // formatter returns plain words here instead.
                boolean value = attribute.getBoolean("value");
                return value ? "<span class=\"aui-lozenge aui-lozenge-success\">True</span>" :
                        "<span class=\"aui-lozenge aui-lozenge-removed\">False</span>";
            case "week":
                return formatScheduleWeek(attribute.getInt("value"));
            case "day":
                return formatScheduleDay(attribute.getString("value"));
            case "interval":
                return formatScheduleInterval(attribute.getInt("value"));
            case "hour":
                return formatScheduleHour(attribute.getInt("value"));
            case "people":
                return attribute.getString("value") + i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.PEOPLE.getKey());
            case "days":
                return attribute.getString("value") + i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.DAYS.getKey());
            default:
                return attribute.getString("value");
        }
    }

    /**
     * Same branches as formatAttributeValue except booleans, which become the plain words true or
     * false so the CSV holds no markup.
     */
    private String formatAttributeValueForExport(JSONObject attribute) {
        String type = attribute.has("dataType") ? attribute.getString("dataType") : "";

        if (!attribute.has("value")) {
            return "";
        }
        switch (type) {
            case "boolean":
                boolean value = attribute.getBoolean("value");
                return value ? "true" : "false";
            case "week":
                return formatScheduleWeek(attribute.getInt("value"));
            case "day":
                return formatScheduleDay(attribute.getString("value"));
            case "interval":
                return formatScheduleInterval(attribute.getInt("value"));
            case "hour":
                return formatScheduleHour(attribute.getInt("value"));
            case "people":
                return attribute.getString("value") + i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.PEOPLE.getKey());
            case "days":
                return attribute.getString("value") + i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.DAYS.getKey());
            default:
                return attribute.getString("value");
        }
    }

    /**
     * Codes 1, 2 and 3 map to the labels under the NOTI_GROUP, NOTI_USER and NOTI_EXTERNAL_EMAIL
     * suffix keys; any other code gives empty text.
     */
    private String formatNotiTargetType(int notiTargetType) {
        switch (notiTargetType) {
            case 1:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.NOTI_GROUP.getKey());
            case 2:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.NOTI_USER.getKey());
            case 3:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.NOTI_EXTERNAL_EMAIL.getKey());
            default:
                return "";
        }
    }

    /**
     * The value L maps to the last-day label; any other value is shown as-is followed by the day
     * suffix, so 15 becomes 15 plus the localized day suffix.
     */
    private String formatScheduleDay(String scheduleDay) {
        if (Objects.equals(scheduleDay, "L")) {
            return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.LAST_DAY.getKey());
        }
        return scheduleDay + i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.DAY.getKey());
    }

    /**
     * 1 through 7 map to Sunday through Saturday labels in that order; values outside that range
     * give empty text.
     */
    private String formatScheduleWeek(int scheduleWeek) {
        switch (scheduleWeek) {
            case 1:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_SUN.getKey());
            case 2:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_MON.getKey());
            case 3:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_TUE.getKey());
            case 4:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_WED.getKey());
            case 5:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_THU.getKey());
            case 6:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_FRI.getKey());
            case 7:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.WEEK_SAT.getKey());
            default:
                return "";
        }
    }

    /**
     * Only 30, 7 and 1 have labels (monthly, weekly, daily); any other interval gives empty text.
     */
    public String formatScheduleInterval(int scheduleInterval) {
        switch (scheduleInterval) {
            case 30:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.INTERVAL_MONTHLY.getKey());
            case 7:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.INTERVAL_WEEKLY.getKey());
            case 1:
                return i18n.getText(LOG_ATTR_PREFIX + SysHistoryAttributesSuffixType.INTERVAL_DAILY.getKey());
            default:
                return "";
        }
    }


    /**
     * Pads single-digit hours to two digits: 9 becomes 09:00 and 14 becomes 14:00.
     */
    private static String formatScheduleHour(int value) {
        if (value > 9) {
            return value + ":00";
        } else {
            return "0" + value + ":00";
        }
    }

    private String formatSystemHistoryType(String historyType) {
        return i18n.getText(LOG_TYPE_PREFIX + historyType);
    }

    /**
     * Gives the same one-month-back cutoff as getSystemsHistoryList, as a yyyy-MM-dd string, so a
     * search with no start date covers the same range as the default list.
     */
    private String getDefaultBeforeDate() {
        // 한달 전 날짜 반환
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Returns tomorrow rather than today; after addOneDay in the search this widens the window by
     * one more day.
     */
    private String getDefaultAfterDate() {
        // 현재 시간의 다음날 반환
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Action types are written into the SQL text as quoted literals, with each single quote
     * doubled, for example a value of A'B becomes 'A''B'. The date range is always appended, so
     * the clause is never empty.
     */
    private String buildSearchQueryClause(List<String> actionType, Date beforeDateTime, Date afterDateTime) {
        StringBuilder queryClause = new StringBuilder();
        if (!actionType.isEmpty() && !actionType.contains("ALL")) {
            String typeQuery = actionType.stream()
                    .map(type -> "'" + type.replace("'", "''") + "'")
                    .collect(Collectors.joining(", "));
            // "typeQuery" 내의 문자열을 따옴표로 감싸고, 쉼표로 구분하여 쿼리 절에 사용합니다..
            queryClause.append("ACTION IN (").append(typeQuery).append(") AND ");
        }

        queryClause.append("(CREATED_AT >= ? AND CREATED_AT < ?)");
        return queryClause.toString();
    }

}
