/*
 * Keeps the plugin's settings in Active Objects rows (a single licence row and a
 * notification-setup row looked up by ID 1, plus group-list, exclusion, notification-target,
 * report and progress rows) and uses them to trim the members of a configured target group.
 * Removal candidates come from a TreeMap of last-login times ordered oldest first, minus excluded
 * users and group members. They are removed through Crowd with GroupManager as the fallback, and
 * each removal is written to user history before the licence count is refreshed. The same settings
 * feed cron expressions for the scheduled jobs and the weekly report averages. Progress of a
 * forced removal is shared through GlobalStorage under the progress row's ID.
 */
package kr.calvilia.luffy.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.admin.actions.RefreshLicensingAction;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.common.GlobalStorage;
import kr.calvilia.luffy.entity.Active;
import kr.calvilia.luffy.entity.ActiveEntity;
import kr.calvilia.luffy.entity.Exclude;
import kr.calvilia.luffy.entity.ExcludeEntity;
import kr.calvilia.luffy.entity.GroupListEntity;
import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.Noti;
import kr.calvilia.luffy.entity.NotiEntity;
import kr.calvilia.luffy.entity.NotiSetup;
import kr.calvilia.luffy.entity.NotiSetupEntity;
import kr.calvilia.luffy.entity.ProgressInfo;
import kr.calvilia.luffy.entity.ProgressInfoEntity;
import kr.calvilia.luffy.entity.ReportEntity;
import kr.calvilia.luffy.entity.UserHistoryType;
import kr.calvilia.luffy.jobs.MaintainLicenseJob;
import kr.calvilia.luffy.jobs.ReportJob;
import kr.calvilia.luffy.jobs.UserCountController;
import kr.calvilia.luffy.jobs.UserCountJob;
import kr.calvilia.luffy.utils.DateUtils;
import kr.calvilia.luffy.utils.MailTemplate;
import kr.calvilia.luffy.utils.NumberUtils;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ObjectUtils;

/**
 * Spring bean built by constructor injection; afterPropertiesSet from InitializingBean only resets
 * startTime.
 */
@Named
public class ActivateObjectsService implements Serializable, InitializingBean {
    private static final long serialVersionUID = 6521816437331502113L;

    private static final Logger log = LoggerFactory.getLogger(ActivateObjectsService.class);

    /**
     * Year, month and day are zero-padded and ordered from largest to smallest, so these day keys
     * sort chronologically in the report's TreeMaps.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy.MM.dd");

    /**
     * Set at construction and again in afterPropertiesSet.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Storage for every plugin row this service reads or writes; the licence row is always
     * addressed by primary key 1.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final BandanaManager bandanaManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final LoginManager loginManager;
    /**
     * Crowd is tried first when removing memberships; GroupManager is only used when Crowd reports
     * that nothing was removed.
     */
    @ComponentImport
    private CrowdService crowdService;

    /**
     * Source of the job runner beans, which are fetched lazily the first time a job is scheduled.
     */
    private ApplicationContext context;
    /**
     * Cached runner for the notification count job, filled on the first setUserCountJob call and
     * reused afterwards.
     */
    private UserCountJob userCountJob;
    @ComponentImport
    private final LocaleManager localeManager;
    /**
     * Cached runner shared by the auto-remove scheduling methods, so both register the same
     * instance under one key.
     */
    private UserCountController userControllerJob;
    /**
     * Cached runner for the licence-keeping job, filled on the first createMaintainLicenseJob
     * call.
     */
    private MaintainLicenseJob maintainLicenseJob;
    /**
     * Cached runner for the daily report job, filled on the first registReportJob call.
     */
    private ReportJob reportJob;
    /**
     * Used only by setTargetGroupUsersCountBySchedule; the other mails are sent by building and
     * sending a queue item directly.
     */
    private final MailService mailService;
    @ComponentImport
    private final SchedulerService schedulerService;
    @ComponentImport
    private final SettingsManager settingsManager;
    @ComponentImport
    private final UserChecker userChecker;

    private final UserHistoryService userHistoryService;
    private final SystemHistoryService systemHistoryService;

    /**
     * Gives each parallel removal task and the startup job registration its own transaction.
     */
    @ComponentImport
    private final TransactionTemplate template;
    /**
     * Passed to MailTemplate so that mail subjects and bodies follow the resolved locale.
     */
    @ComponentImport
    private final I18nResolver i18n;
    /**
     * Receives every collaborator from the container; the Active Objects parameter is named
     * activeObject and is stored as activeObjects.
     */
    @Inject
    public ActivateObjectsService(
            final ActiveObjects activeObject,
            final GroupManager groupManager,
            final UserAccessor userAccessor,
            final BandanaManager bandanaManager,
            final UserManager userManager,
            final MailService mailService,
            final ApplicationContext context,
            final CrowdService crowdService,
            final LoginManager loginManager,
            final LocaleManager localeManager,
            final SchedulerService schedulerService,
            final SettingsManager settingsManager,
            final UserChecker userChecker,
            final UserHistoryService userHistoryService,
            final SystemHistoryService systemHistoryService,
            final TransactionTemplate template,
            final I18nResolver i18n
    ) { 
        this.activeObjects = activeObject;
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
        this.bandanaManager = bandanaManager;
        this.userManager = userManager;
        this.mailService = mailService;
        this.crowdService = crowdService;
        this.loginManager = loginManager;
        this.localeManager = localeManager;
        this.context = context;
        this.schedulerService = schedulerService;
        this.settingsManager = settingsManager;
        this.userChecker = userChecker;
        this.userHistoryService = userHistoryService;
        this.systemHistoryService = systemHistoryService;
        this.template = template;
        this.i18n = i18n;
    }

    /**
     * Row 1 is the single settings row. If it is missing, initLicense recreates it with defaults,
     * so callers get a row rather than null.
     */
    public LicenseEntity getLicense() {
        LicenseEntity entity = activeObjects.get(LicenseEntity.class, 1);
        if (entity == null) {
            entity = initLicense();
        }
        return entity;
    }

    /**
     * Goes through getLicense, so calling it on a fresh install also creates the default row.
     */
    public boolean isDeactiveEnabled() {
        LicenseEntity entity = getLicense();
        return entity.isDeactiveEnabled();
    }

    /**
     * Writes the value through to the database immediately; there is no separate commit step.
     */
    public void setSourceGroup(String group) {
        LicenseEntity entity = getLicense();
        entity.setSourceGroup(group);
        entity.save();
    }

    public void setTargetGroup(String group) {
        LicenseEntity entity = getLicense();
        entity.setTargetGroup(group);
        entity.save();
    }

    public String getTargetGroup() {
        LicenseEntity entity = getLicense();
        return entity.getTargetGroup();
    }
    /**
     * Returns the rows newest first by ID. A null result from the query is replaced by one seeded
     * placeholder row, and any exception leaves the result null.
     */
    public GroupListEntity[] getGroupList() {
        GroupListEntity[] entities = null;
        try {
            entities = activeObjects.find(GroupListEntity.class, Query.select().order("ID DESC"));
            if (entities == null) {
                entities = initGroupLists();
            }
        } catch (Exception e) {
        }
        return entities;
    }

    /**
     * Seeds the placeholder row named "N", which is the same marker initLicense uses for an unset
     * group; delGroupList refuses to delete a row with that name.
     */
    private GroupListEntity[] initGroupLists() {
        Date today = new Date();
        GroupListEntity entity = activeObjects.create(GroupListEntity.class);
        entity.setUserGroupName("N");
        entity.setPriority(1);
        entity.setInUse(false);
        entity.setCreatedAt(today);
        entity.setUpdatedAt(today);
        entity.save();
        return new GroupListEntity[] {entity};
    }


    /**
     * Base URL that is placed in the link of every notification mail.
     */
    public String getFlexUrl() {
        LicenseEntity entity = getLicense();
        return entity.getFlexUrl();
    }

    /**
     * Copies every schedule and limit field from the request onto row 1 and saves it. It then
     * re-registers the auto-remove job, so a new hour, interval, week or day takes effect without
     * a restart.
     */
    public LicenseEntity updateControl(License license) throws SchedulerServiceException {
        LicenseEntity entity = getLicense();
        entity.setUserLimit(license.getUserLimit());
        entity.setNotiLimit(license.getNotiLimit());
        entity.setLastLogin(license.getLastLogin());
        entity.setDeactiveScheduleHour(license.getDeactiveScheduleHour());
        entity.setDeactiveScheduleMin(license.getDeactiveScheduleMin());
        entity.setDeactiveScheduleInterval(license.getDeactiveScheduleInterval());
        entity.setIsInactive(license.getIsInactive());
        entity.setIsReactive(license.getIsReactive());
        entity.setIsNotLogin(license.getIsNotLogin());
        entity.setDeactiveEnabled(license.isDeactiveEnabled());
        entity.setCountCanuseGroup(license.getCountCanuseGroup());
        entity.setCountCanuseDate(license.getCountCanuseDate());
        entity.setCountSourceGroup(license.getCountSourceGroup());
        entity.setCountSourceDate(license.getCountSourceDate());
        entity.setNotiGroup(license.getNotiGroup());
        entity.setFlexUrl(license.getFlexurl());
        entity.setDeactiveScheduleWeek(license.getDeactiveScheduleWeek());
        entity.setDeactiveScheduleDay(license.getDeactiveScheduleDay());
        entity.save();
        // Called after save so that the cron expression is built from the values just stored.
        registAutoRemoveJob(entity);
        return entity;
    }


    /**
     * Returns the users whose last successful login is older than the given number of days. The
     * map is ascending, so users without login info (key Long.MIN_VALUE) come first unless
     * excluded, followed by the oldest logins. Example: days = 30 gives a cutoff of now minus
     * 2,592,000,000 ms.
     */
    public List<String> getRemoveUsersByLastLogin(List<String> canuseUsers,  int days, boolean excludeNoLoginUsers) {
        List<String> removeUserList = new ArrayList<>();
        Date date =  new Date();
        log.warn("\n Start getLoginInfo in canuse group "+date);
        Map<Long, List<String>> removeUserMap = this.getLastLogindate(canuseUsers,excludeNoLoginUsers);
        date =  new Date();
        log.warn("\n End getLoginInfo in canuse group "+date);
        long agoTime;
        // With days = 0 the cutoff is the current time, which is the same value the subtraction
        // would give; every user with a recorded login before now qualifies.
        if(days == 0) {
            agoTime = System.currentTimeMillis();
        } else {
            agoTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        }

        // Because TreeMap keys ascend, the first key at or after the cutoff means every remaining
        // key is newer too, so the loop can stop there.
        for (long time : removeUserMap.keySet()) {
            if (time >= agoTime) {
                break;
            }
            removeUserList.addAll(removeUserMap.get(time));
        }
        date =  new Date();
        log.warn("\n End getRemoveUsersByLastLogin "+date);
        return removeUserList;
    }

    /**
     * count is the number of target group members to keep. With test set, no membership changes,
     * and when there is any candidate, the names are followed by their count, the newest and the
     * oldest login time, which the previews pop back; with none, the stack stays empty.
     */
    public Stack<String> getRemoveUsersByCount(double count, boolean test) throws Exception {
        Stack<String> removeUserList = new Stack<>();
        LicenseEntity entity = getLicense();
        String canuseGroup = entity.getTargetGroup();

        // Takes the current members of the target group by name; this unfiltered size is what
        // count is measured against.
        List<String> canuseUsers = userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup));
        // Excluded users are taken out here but still count as members in the quota below, so an
        // excluded member occupies one of the places that are kept.
        List<String> filteredCanUseUsers = filterRemoveUsersByExcludeEntity(canuseUsers);

        log.warn("filteredCanUseUsers Count ::::::" + filteredCanUseUsers);

        if (filteredCanUseUsers.size() == 0) {  // exclude entity 에 모든 사용자가 포함되어 아무계정도 삭제하지 않는경우
            return removeUserList;
        }

        // The number to remove is the smaller of the filtered candidates and members minus count.
        // Example: 120 members, count 100 and 15 filtered gives 15; with 30 filtered it gives 20.
        // If count is larger than the membership the result is negative and nothing is selected.
        double removeUserCnt = 0;
        if(canuseUsers.size() - count >= filteredCanUseUsers.size()) {
            removeUserCnt = filteredCanUseUsers.size();
        } else {
            removeUserCnt = canuseUsers.size() - count;
        }

        log.warn("canuseUsers.size() - count ::::::" + removeUserCnt);

        Date date =  new Date();
        log.warn("\n Start getLoginInfo in canuse group "+date);
        // The licence row's not-login flag decides whether users without login info are candidates
        // at all.
        Map<Long, List<String>> removeUserMap = this.getLastLogindate(filteredCanUseUsers,entity.getIsNotLogin());

        date =  new Date();
        log.warn("\n End getLoginInfo in canuse group "+date);

        // Zero means not yet set. low keeps the first real login time reached (the oldest) and
        // high the last one reached (the newest among the selected users).
        long low = 0;
        long high = 0;
        for (long key : removeUserMap.keySet()) {
            List<String> userList = removeUserMap.get(key);
            for (String user : userList) {
                // Users are pushed oldest first, so the top of the stack ends up as the newest
                // candidate. The break only leaves the inner loop; the outer loop stops at the
                // check after the time bookkeeping.
                if (removeUserList.size() < removeUserCnt) {
                    removeUserList.push(user);
                } else {
                    break;
                }
            }
            // Users without login info have no login time to report.
            if (key != Long.MIN_VALUE) {
                high = key;
                if(low == 0) low = key;
            }
            if (removeUserList.size() >= (removeUserCnt)) {
                break;
            }
        }
        // A real run removes the selected users. A test run only appends the metadata, so the
        // first pops return low, then high, then the count, and the names come after them.
        if(!test) {
            removeUserFromGroup(removeUserList, canuseGroup);
        } else if (!removeUserList.isEmpty()) {
            removeUserList.push(String.valueOf(removeUserList.size()));
            removeUserList.push(String.valueOf(high));
            removeUserList.push(String.valueOf(low));
        }
        date =  new Date();
        log.warn("\n End getRemoveUsersByCount "+date);


        return removeUserList;
    }

    /**
     * The LinkedHashSet keeps the caller's order, which for last-login lists is oldest first, and
     * drops duplicate names. If the exclusion lookup fails, the input is returned without
     * filtering.
     */
    public List<String> filterRemoveUsersByExcludeEntity(List<String> removeUserList) {
        // Remove exclude users from removeUserList
        Set<String> removeUserHashSet = new LinkedHashSet<>(removeUserList);

        try {
            Set<String> excludeUserHashSet = getAllUsersFromExcludeEntity();
            removeUserHashSet.removeAll(excludeUserHashSet);
        } catch (Exception e) {
            log.error("filterRemoveUsersByExcludeEntity Exception : " + e.getMessage());
        }

        return new ArrayList<>(removeUserHashSet);
    }

    /**
     * Builds the union of the members of every group-type exclusion (type 1) and every user-type
     * exclusion (type 2). If a lookup fails partway, the names collected so far are returned.
     */
    public Set<String> getAllUsersFromExcludeEntity() {
        Set<String> excludeUserHashSet = new HashSet<>();

        try {
            ExcludeEntity[] excludeEntityGroupList = getExcludeEntityList(1); // target type: group
            for (ExcludeEntity excludeEntity : excludeEntityGroupList) {
                String groupName = excludeEntity.getExcludeTarget();
                // Group members are expanded at call time, so later changes to an excluded group's
                // membership apply from the next run.
                List<String> memberNamesAsList = userAccessor.getMemberNamesAsList(groupManager.getGroup(groupName));
                excludeUserHashSet.addAll(memberNamesAsList);
            }

            ExcludeEntity[] excludeEntityUserList = getExcludeEntityList(2); // target type: user
            for (ExcludeEntity excludeEntity : excludeEntityUserList) {
                String userName = excludeEntity.getExcludeTarget();
                excludeUserHashSet.add(userName);
            }
        } catch (Exception e) {
            log.error("getAllUsersFromExcludeEntity Exception : " + e.getMessage());
        }

        return excludeUserHashSet;
    }

    /**
     * Removes every name in parallel on a pool sized to the processor count. Each task runs in its
     * own transaction and writes a FORCE_REMOVE history row attributed to SYSTEM. A per-user
     * failure is logged and does not stop the others. The licence count is refreshed only after
     * the wait loop ends.
     */
    public void removeUserFromGroup(Stack<String> removeUserList, String canuseGroup) throws Exception {
        // Counts the successful removals across the pool threads; the value is only logged.
        AtomicInteger cnt = new AtomicInteger();

        log.warn("INFO {} users will be removed from the group.", removeUserList.size());
        // Both group handles are looked up once on the calling thread and shared by every task.
        Group group = groupManager.getGroup(canuseGroup); // Confluence 단일 그룹
        com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(canuseGroup); // Crowd 다중 그룹
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (String user : removeUserList) {
            executor.submit(() -> {
                template.execute(() -> {
                    try {
                        boolean removeUserFromGroup = crowdService.removeUserFromGroup(crowdService.getUser(user), crowdGroup);
                        // Crowd 그룹에서 사용자를 삭제
                        if (!removeUserFromGroup) {
                            // groupManager(단일그룹)을 활용하여 group에 속한 특정user 삭제
                            groupManager.removeMembership(group, userAccessor.getUserByName(user));
                        }
                        log.debug("Boolean removeUserFromGroup" + removeUserFromGroup);
                        cnt.getAndIncrement();
                        log.debug("cnt++" + cnt);
                        userHistoryService.insertUserHistory(user, UserHistoryType.FORCE_REMOVE.getValue(), "SYSTEM");
                    }
                    catch (Exception e) {
                        log.warn("removeUserFromGroup fail - user : {}, group : {}", user, canuseGroup);
                        log.error("removeUserFromGroup error", e);
                    }
                    return null;
                });
            });
        }

        // Stops accepting new tasks; tasks already submitted still run.
        executor.shutdown();
        try {
            boolean terminated;
            // Polls in one-second steps until every task has finished. An interrupt restores the
            // flag and leaves the wait early, and the refresh below still runs.
            do {
                if (executor.isTerminated()) {
                    break;
                }
                terminated = executor.awaitTermination(1, TimeUnit.SECONDS);
            } while (!terminated);
        } catch (InterruptedException e) {
            log.error("Executor interrupted while awaiting termination", e);
            Thread.currentThread().interrupt();
        }

        // Runs after the removals so that the recount includes them.
        refreshLicenseCnt();
    }

    /**
     * Forced-removal variant tied to a progress row. It selects users as the test-capable overload
     * does, but takes the no-login rule from the caller and removes the users itself. It publishes
     * a percentage under the row's ID: 0–50 while login times are read and 50–100 while users are
     * removed. Finally it marks the row COMPLETE and clears the percentage.
     */
    public Stack<String> getRemoveUsersByCount(double count, boolean excludeNoLogin, int id) throws Exception {
        // Captured once on the calling thread; its name is recorded as the actor in every history
        // row written by the tasks.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The progress row with this ID is expected to exist already, as created by
        // createProgressInfo.
        ProgressInfo progressInfo = ProgressInfo.convert(getProgressInfoById(id));
        String progressInfoId = Integer.toString(id);

        Stack<String> removeUserList = new Stack<>();
        LicenseEntity entity = getLicense();

        String canuseGroup = entity.getTargetGroup();
        List<String> canuseUsers = userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup));
        List<String> filteredCanUseUsers = filterRemoveUsersByExcludeEntity(canuseUsers);

        log.warn("filteredCanUseUsers Count ::::::" + filteredCanUseUsers);

        // If every member is excluded, the row is closed at once with total 0, and the zero is
        // still written because updateProgressInfo only skips empty values.
        if (filteredCanUseUsers.size() == 0) {  // exclude entity 에 모든 사용자가 포함되어 아무계정도 삭제하지 않는경우
            progressInfo.setTotal(0);
            progressInfo.setJobStatus("COMPLETE");
            progressInfo.setCompletedAt(new Date());
            updateProgressInfo(progressInfo);
            return removeUserList;
        }

        double removeUserCnt = 0;
        if(canuseUsers.size() - count >= filteredCanUseUsers.size()) {
            removeUserCnt = filteredCanUseUsers.size();
        } else {
            removeUserCnt = canuseUsers.size() - count;
        }

        log.warn("canuseUsers.size() - count ::::::" + removeUserCnt);

        Date date =  new Date();
        log.warn("\n Start getLoginInfo in canuse group "+date);
        // Fills the first half of the percentage while login times are read.
        Map<Long, List<String>> removeUserMap = this.getLastLogindateForForceRemove(filteredCanUseUsers, excludeNoLogin, progressInfoId);

        date =  new Date();
        log.warn("\n End getLoginInfo in canuse group "+date);

        long low = 0;
        long high = 0;
        for (long key : removeUserMap.keySet()) {
            List<String> userList = removeUserMap.get(key);
            for (String user : userList) {
                if (removeUserList.size() < removeUserCnt) {
                    removeUserList.push(user);
                } else {
                    break;
                }
            }
            high = key;
            if(low == 0) low = key;
            if (removeUserList.size() >= (removeUserCnt)) {
                break;
            }
        }

        // Stored before any removal starts; it is the denominator for the second half of the
        // percentage.
        int total = removeUserList.size();
        progressInfo.setTotal(total);
        updateProgressInfo(progressInfo);

        AtomicInteger cnt = new AtomicInteger();

        log.warn("{} users will be removed from the group.", removeUserList.size());
        Group group = groupManager.getGroup(canuseGroup); // Confluence 단일 그룹
        com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(canuseGroup); // Crowd 다중 그룹
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (String user : removeUserList) {
            executor.submit(() -> {
                template.execute(() -> {
                    try {
                        boolean removeUserFromGroup = crowdService.removeUserFromGroup(crowdService.getUser(user), crowdGroup);
                        // Crowd 그룹에서 사용자를 삭제
                        if (!removeUserFromGroup) {
                            // groupManager(단일그룹)을 활용하여 group에 속한 특정user 삭제
                            groupManager.removeMembership(group, userAccessor.getUserByName(user));
                        }
                        log.debug("Boolean removeUserFromGroup" + removeUserFromGroup);

                        cnt.getAndIncrement();
                        log.debug("cnt++" + cnt);

                        // The helper's result is halved and shifted by 50, so a helper value of 25
                        // is stored as 62.5 and a value of 100 as 100.
                        double progressedPercentage = NumberUtils.calculateProgressPercentage(total, cnt.get()) / 2.0 + 50.0;

                        // Overwritten by each task as it finishes, so readers see the value from
                        // whichever task finished last.
                        GlobalStorage.put(progressInfoId, progressedPercentage);

                        // Links the history row to the progress row, so a run's removals can be
                        // traced back to it.
                        userHistoryService.insertUserHistory(user, UserHistoryType.FORCE_REMOVE.getValue(), currentUser.getName(), progressInfo.getID());
                    }
                    catch (Exception e) {
                        log.error("getRemoveUsersByCount error", e);
                    }
                    return null;
                });
            });
        }
        executor.shutdown();
        try {
            boolean terminated;
            do {
                if (executor.isTerminated()) {
                    break;
                }
                terminated = executor.awaitTermination(1, TimeUnit.SECONDS);
            } while (!terminated);
        } catch (InterruptedException e) {
            log.error("Executor interrupted while awaiting termination", e);
            Thread.currentThread().interrupt();
        }

        refreshLicenseCnt();
        date =  new Date();
        log.warn("\n End getRemoveUsersByCount "+date);

        // Set after the wait and the licence refresh, so COMPLETE means the removals and the
        // recount have both finished.
        progressInfo.setJobStatus("COMPLETE");
        progressInfo.setCompletedAt(new Date());
        updateProgressInfo(progressInfo);
        GlobalStorage.remove(progressInfoId);

        return removeUserList;
    }

    /**
     * Runs the platform's licence refresh action directly and then logs the number of
     * license-consuming users. Any failure is logged and not rethrown, so callers carry on.
     */
    public void refreshLicenseCnt() {

        try {
            RefreshLicensingAction refreshLicensingAction = new RefreshLicensingAction();
            refreshLicensingAction.setUserChecker(userChecker);
            String actionResult = refreshLicensingAction.execute();
            int usageCnt = userAccessor.countLicenseConsumingUsers();
            log.warn("\n countLicenseConsumingUsers : " + usageCnt + " , actionResult : " + actionResult);
        } catch (Exception e) {
            log.error("Unhandled exception occurred while refresh license count. ", e);
        }
    }

    /**
     * Groups users by the millisecond of their last successful login, and users sharing a time
     * share a list. Any exception during the lookup, such as a user with no login info, puts the
     * user under Long.MIN_VALUE so they sort before every real login, unless excludeNoLoginUsers
     * drops them. Null names are skipped.
     */
    private Map<Long, List<String>> getLastLogindate(List<String> canuseUsers, boolean excludeNoLoginUsers) {
        // users grouped by last login time, oldest first
        Map<Long, List<String>> removeUserMap = new TreeMap<>();
        for (String user : canuseUsers) {
            if (user != null) {
                try {
                    Long time = loginManager.getLoginInfo(user).getLastSuccessfulLoginDate().getTime();
                    removeUserMap.computeIfAbsent(time, k -> new ArrayList<>()).add(user);
                } catch (Exception e) {
                    // remove user without login info
                    if (excludeNoLoginUsers == false) {
                        removeUserMap.computeIfAbsent(Long.MIN_VALUE, k -> new ArrayList<>()).add(user);
                    }
                    log.debug("{} has not logged in yet.", user);
                }
            }
        }
        return removeUserMap;
    }

    /**
     * Same grouping as getLastLogindate, and it also publishes progress after each user, null or
     * not, so the count reaches total.
     */
    private Map<Long, List<String>> getLastLogindateForForceRemove(
            List<String> canuseUsers, boolean excludeNoLoginUsers, String progressInfoId
    ) {
        // users grouped by last login time, oldest first
        Map<Long, List<String>> removeUserMap = new TreeMap<>();

        int total = canuseUsers.size();
        int progressedCount = 0;

        for (String user : canuseUsers) {
            if (user != null) {
                try {
                    Long time = loginManager.getLoginInfo(user).getLastSuccessfulLoginDate().getTime();
                    removeUserMap.computeIfAbsent(time, k -> new ArrayList<>()).add(user);
                } catch (Exception e) {
                    // remove user without login info
                    if (excludeNoLoginUsers == false) {
                        removeUserMap.computeIfAbsent(Long.MIN_VALUE, k -> new ArrayList<>()).add(user);
                    }
                    log.debug("{} has not logged in yet.", user);
                }
            }

            progressedCount++;
            // Halved so this phase stays within 0–50. Example: 40 users of 80 gives whatever the
            // helper returns for 40 of 80, divided by 2.
            double progressedPercentage = NumberUtils.calculateProgressPercentage(total, progressedCount) / 2.0;
            GlobalStorage.put(progressInfoId, progressedPercentage);
        }

        // Sets exactly 50 at the end, including for an empty list where the loop never ran.
        GlobalStorage.put(progressInfoId, 50);

        return removeUserMap;
    }

    private boolean isDeactivatedUser(String user) {
        return userAccessor.isDeactivated(user);
    }


    /**
     * Members of the target group minus count. Example: 120 members with count 100 gives 20.
     */
    private int getReduceUsersByCount(int count) throws Exception {
        LicenseEntity entity = getLicense();
        String canuseGroup = entity.getTargetGroup();
        List<String> canuseUsers = userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup));
        log.warn("canuseUsers Count ::::::", canuseUsers);
        return canuseUsers.size() - count;
    }

    /**
     * Runs as the configured admin by setting that user on this thread before deactivating, and
     * puts the user set before back afterwards. A non-admin causes the outer catch to skip every
     * user. A failure for one user is logged and the loop continues.
     */
    public void deactiveUsersByLastLogin ( List<String> removeUserList) throws Exception{
        // Saved so that the finally block can put the caller's user back on this thread.
        ConfluenceUser threadUser = AuthenticatedUserThreadLocal.get();
        try {
            String adminUsername = getAdminUser();
            ConfluenceUser adminAppUser = userAccessor.getUserByName(adminUsername);
            if (!userManager.isAdmin(adminAppUser.getKey())) {
                throw new Exception("[" + adminUsername + "] User is Not Admin");
            }
            log.debug("deactiveUsersByLastLogin ::: execute Admin User " + adminAppUser);
            // Deactivation runs as the configured admin for the rest of the loop.
            AuthenticatedUserThreadLocal.set(adminAppUser);
            for (String userName : removeUserList) {
                try {
                    ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                    userAccessor.deactivateUser(confluenceUser);
                } catch (Exception e) {
                    log.error("deactiveUsersByLastLogin ::: [{}] User is Not Exist", userName);
                    log.error("crowdService.deactiveUsersByLastLogin error", e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Unhandled exception occurred while deactive user(s) in auto remove job.", e);
        } finally {
            AuthenticatedUserThreadLocal.set(threadUser);
        }
    }

    /**
     * Reads the admin name stored in the global Bandana context under the plugin's key and falls
     * back to the current user's name. Any exception, such as no user on the thread, returns null.
     */
    public String getAdminUser() {
        try {
            Object adminUserObj = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "kr.calvilia.luffy.entity.admin.user");
            if (adminUserObj != null) return (String) adminUserObj;
            return AuthenticatedUserThreadLocal.get().getName();
        } catch (Exception ex) {
            log.debug(ex.getMessage());
            return null;
        }
    }

    /**
     * Auto-remove path used by the schedule. It picks members whose last login is older than day
     * days, filters out exclusions, and removes them one by one on this thread with AUTO_REMOVE
     * history. It can deactivate them, then refreshes and logs the licence count. Mail goes out
     * only when users were removed and notification targets resolve to at least one address.
     */
    public List<String> removeUsersByLastLogin( int day, boolean sendemail) throws Exception {
        String canuseGroup = getLicense().getTargetGroup();
        boolean isInactive = getLicense().getIsInactive();
        // Taken before any removal so that it can be compared with the count after the refresh.
        int oldLicenseCnt = userAccessor.countLicenseConsumingUsers();
        boolean excludeNoLoginUsers = getLicense().getIsNotLogin();
        // The last-login filter runs on the full member list first, and exclusions are removed
        // from its result afterwards.
        List<String> filteredUsersByLastLogin = getRemoveUsersByLastLogin(userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup)), day, excludeNoLoginUsers);
        List<String> removeUserList = filterRemoveUsersByExcludeEntity(filteredUsersByLastLogin);

        log.debug("[{}] users will be removed in target group[{}].", removeUserList.size(), canuseGroup);
        try {
            Group group = groupManager.getGroup(canuseGroup); // Confluence 단일 그룹
            com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(canuseGroup); // Crowd 다중 그룹

            // Removal here is sequential, not on a pool, and a failure for one user only logs and
            // moves on.
            for (String user : removeUserList) {
                try {
                    // Crowd 에서 삭제하지 못하면 groupManager 로 삭제
                    boolean removeUserFromGroup = crowdService.removeUserFromGroup(crowdService.getUser(user), crowdGroup);
                    if (!removeUserFromGroup) {
                        groupManager.removeMembership(group, userAccessor.getUserByName(user));
                    }
                    userHistoryService.insertUserHistory(user, UserHistoryType.AUTO_REMOVE.getValue(), "SYSTEM");
                }
                catch (Exception e) {
                    log.error("[{}] User is Not Exist", user);
                    log.error("crowdService.removeUserFromGroup error", e.getMessage());
                }
            }

            // Deactivation follows group removal and only runs when the licence row's inactive
            // flag is set.
            if (isInactive) {
                deactiveUsersByLastLogin(removeUserList);
            }

            refreshLicenseCnt();
            // Logs the number of candidates, including any whose removal failed.
            systemHistoryService.insertExecuteAutoRemoveJobLog(removeUserList.size());

        } catch (Exception e) {
            log.error("Unhandled exception occurred while remove user(s) in target group.", e);
        }
        log.debug("[{}] users were removed successfully in target group[{}].", removeUserList.size(), canuseGroup);

        LicenseEntity entity = getLicense();
        NotiEntity[] notiEntities = getNotiEntity();

        log.warn("\n send email is "+sendemail+"\n\n");
        // No mail is sent when nothing was selected, nor when there are no notification rows.
        if(removeUserList.size() > 0 ) {
            String subject = "";
            if (notiEntities.length == 0) { // no notification targets
                return removeUserList;
            }
            // The locale comes from the user on the current thread and decides the language of the
            // subject and body.
            Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());
            String html = "";

            subject = MailTemplate.getSubjectByRemoveUsers(i18n, locale);
            log.debug("locale : {}", locale);
            log.debug("subject : {}", subject);

            String baseurl = getFlexUrl();

            // Refreshed again right before reading, so the count reflects the removals above.
            refreshLicenseCnt();
            int tempLicenseCnt = userAccessor.countLicenseConsumingUsers();
            int cntLicense = 0;

            // Example: 110 before and after with 10 removed reports 100. 8 before and after with
            // 10 removed reports 8. 110 before and 100 after reports 100.
            if(oldLicenseCnt == tempLicenseCnt) { // 라이선스 사용자 수가 그대로인 경우 삭제된 사용자 수 만큼 차감
                if(tempLicenseCnt > removeUserList.size()) {
                    cntLicense = tempLicenseCnt - removeUserList.size();
                } else {
                    cntLicense = tempLicenseCnt;
                }

            }  else { // 라이선스 사용자 수가 변경된 경우
                cntLicense = tempLicenseCnt;
            }

            html = MailTemplate.getBodyByRemoveUsers(i18n, locale,baseurl, entity.getTargetGroup(), entity.getLastLogin(), removeUserList.size(), cntLicense);

            // 보낼 메일 설정
            if (getEmailList().size() == 0 ) {
                return removeUserList;
            }
            // All resolved addresses go into one comma-joined recipient field; getEmailList is
            // evaluated again here.
            Email email = new Email(StringUtils.join(getEmailList(), ","));
            email.setSubject(subject);
            email.setMimeType("text/html");
            email.setBody(html);
            email.setEncoding("UTF-8");

            SingleMailQueueItem item = new SingleMailQueueItem(email);
            // The context class loader is switched to the mail server's loader only for the send
            // and restored in finally, even if sending throws.
            ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
            try {
                item.send();
            } finally {
                Thread.currentThread().setContextClassLoader(threadClassLoader);
            }

            // Written only after the mail was handed over without an exception.
            systemHistoryService.insertExecuteNotiLog("Auto Remove");

            log.debug("Added removeUsersByLastLogin queue");
        }

        return removeUserList;

    }

    /**
     * Builds the HTML notice that the licence group's user count has passed its maximum, with the
     * count and a link to baseurl inserted. Locale "ko" gives the Korean version; any other value,
     * null included, gives the English one.
     */
    public String getEmailTemp(String locale, String baseurl, int licenseGroupCnt){
          String html_ko ="<table cellpadding=\"0\" cellspacing=\"0\"" +
                  "style=\"border: 0; width: 100%;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,Noto Sans,Ubuntu,Droid Sans,Helvetica Neue,sans-serif;color:#172b4d;font-size:14px;line-height:22px;\">\n" +
                  "    <tbody>\n" +
                  "      <tr>\n" +
                      "        <td>\n" +
                      "          <div style=\"width: 520px; margin: 0 auto;\">\n" +
                      "            <h1 style=\"font-size:24px;font-style:inherit;font-weight:500;letter-spacing:-0.01em;line-height:28px;margin:auto;margin-top:28px;text-align:left; padding: 40px 0; border-bottom: 1px solid #ccc;\">\n" +
                      "              <img src=\"https://assets.example/images/pluginLogo.png\" style=\"width: 30px;vertical-align: top;margin-right: 10px;\" alt=\"\">Flexible User License</h1>\n" +
                      "            <div style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">라이선스 그룹 사용자 수: <strong style=\"color:#0052cc;\">"+ licenseGroupCnt
                      +"</strong></p></div>\n" +
                      "            <div><p style=\"padding-left: 30px;\">라이선스 그룹 사용자 수가 <em style=\"font-weight: bold; font-style: normal;color:#0052cc;\">최대 수치를 초과</em>하였습니다.</p></div>\n" +
                      "          </div>\n" +
                      "        </td>\n" +
                  "      </tr>\n" +
                  "      <tr>\n" +
                  "        <td align=\"center\" style=\"padding-bottom:20px;padding-top:40px\">\n" +
                  "          <div style=\"width: 520px; margin: 40px auto 0;\">\n" +
                  "            <a style=\"box-sizing:border-box;border-radius:3px;border-width:0;display:inline-flex;font-style:normal;font-size:inherit;margin:0;outline:none;padding:8px 16px;text-align:center;vertical-align:middle;white-space:nowrap;background:#0052cc;color:#fff;text-decoration:none\"\n" +
                  "              href=\""+ baseurl +"\" target=\"_blank\">Flexible User License로 이동</a>\n" +
                  "          </div>\n" +
                  "        </td>\n" +
                  "      </tr>\n" +
                  "      <tr><td style=\"font-family:'Helvetica neue',Helvetica,Arial,Verdana,sans-serif;font-size:13px;line-height:19px;color:#707070;\">\n" +
                  "          <div style=\"width: 520px; margin: 60px auto 0; border-top: 1px solid #ccc; padding-top: 20px; text-align: center;\">\n" +
                  "            <p>이 이메일은 계정 및 서비스의 중요한 변경 사항을 알려드리기 위해 발송되었습니다.</p>\n" +
                  "            <p>© Example Corp., 예시시 예시구 예시로 1</p>\n" +
                  "          </div></td>\n" +
                  "      </tr></tbody></table>";

          String html_en = "<table cellpadding=\"0\" cellspacing=\"0\"" +
                  "style=\"border: 0; width: 100%;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,Noto Sans,Ubuntu,Droid Sans,Helvetica Neue,sans-serif;color:#172b4d;font-size:14px;line-height:22px;\">\n" +
                  "        <tbody>\n" +
                  "          <tr>\n" +
                  "            <td>\n" +
                  "              <div style=\"width: 580px; margin: 0 auto;\">\n" +
                  "                <h1 style=\"font-size:24px;font-style:inherit;font-weight:500;letter-spacing:-0.01em;line-height:28px;margin:auto;margin-top:28px;text-align:left; padding: 40px 0; border-bottom: 1px solid #ccc;\">\n" +
                  "                  <img src=\"https://assets.example/images/pluginLogo.png\" style=\"width: 30px;vertical-align: top;margin-right: 10px;\" alt=\"\">Flexible User License</h1>\n" +
                  "                <div style=\"margin-top: 60px;\"><p style=\"padding-left: 30px;\">Licensed Group Count: <strong style=\"color:#0052cc;\">"
                  +  licenseGroupCnt + "</strong></p></div>\n" +
                  "                <div><p style=\"padding-left: 30px;\">The number of users in licensed group <em style=\"font-weight: bold; font-style: normal;color:#0052cc;\">exceeds the maximum user count.</em></p></div>\n" +
                  "              </div>\n" +
                  "            </td>\n" +
                  "          </tr>\n" +
                  "          <tr>\n" +
                  "            <td align=\"center\" style=\"padding-bottom:20px;padding-top:40px\">\n" +
                  "              <div style=\"width: 580px; margin: 40px auto 0;\">\n" +
                  "                <a style=\"box-sizing:border-box;border-radius:3px;border-width:0;display:inline-flex;font-style:normal;font-size:inherit;margin:0;outline:none;padding:8px 16px;text-align:center;vertical-align:middle;white-space:nowrap;background:#0052cc;color:#fff;text-decoration:none\"\n" +
                  "                  href=\""+ baseurl +"\" target=\"_blank\">Go to Flexible User License</a>\n" +
                  "              </div>\n" +
                  "            </td>\n" +
                  "          </tr>\n" +
                  "          <tr><td style=\"font-family:'Helvetica neue',Helvetica,Arial,Verdana,sans-serif;font-size:13px;line-height:19px;color:#707070;\">\n" +
                  "              <div style=\"width: 580px; margin: 60px auto 0; border-top: 1px solid #ccc; padding-top: 20px; text-align: center;\">\n" +
                  "                <p>This email has been sent to notify you of important changes to your account and services.</p>\n" +
                  "                <p>© Example Corp., 1, Example-ro, Example-gu, Example City</p>\n" +
                  "              </div></td>\n" +
                  "          </tr></tbody></table>";
        return "ko".equals(locale) ? html_ko : html_en;
    }

    /**
     * Removes real users (test = false), keeping count members of the target group, and returns
     * the removed names.
     */
    public List<String> reduceUsersByCount(int count) throws Exception {
        int removeCount = getReduceUsersByCount(count);
        String targetGroup = getLicense().getTargetGroup();
        List<String> userList = getRemoveUsersByCount(count, false);
        log.warn("[{}] users were removed successfully in target group[{}].", userList.size(), targetGroup);

        return userList;
    }

    /**
     * Forced removal with progress tracking, followed by a system history row. It expects an
     * authenticated user on this thread, whose name is logged.
     */
    public List<String> reduceUsersByCountModify(double count, boolean excludeNoLogin, int id) throws Exception {
        String targetGroup = getLicense().getTargetGroup();
        List<String> userList = getRemoveUsersByCount(count, excludeNoLogin, id);
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        systemHistoryService.insertExecuteForceRemoveLog(currentUser.getName(), userList.size(), excludeNoLogin);

        log.warn("[{}] users were removed successfully in target group[{}].", userList.size(), targetGroup);

        return userList;
    }

    /**
     * The stored lastLogin value is used as the day threshold, and sendemail is passed as true.
     */
    public List<String> removeUsersBySchedule() throws Exception {
        LicenseEntity entity = getLicense();
        return removeUsersByLastLogin(entity.getLastLogin(), true);
    }



    /**
     * Returns week number → (day key → that day's average count, plus "Average" for the week).
     * Consecutive rows with the same day key are averaged with integer division, and a change of
     * day flushes the previous day into its week. Example: rows 10, 12 and 13 on one day store 35
     * / 3 = 11.
     */
    public Map<Integer, Map<String, Integer>> getReport(Integer year, Integer startWeek, Integer endWeek) {
        Date startDate = getStartDate(year, startWeek);
        Date endDate = getEndDate(year, endWeek);
        log.info("getReport() from " + startDate + " to " + endDate);

        Map<Integer, Map<String, Integer>> result = initReportResult(year, startWeek, endWeek);

        ReportEntity[] reports = activeObjects.find(ReportEntity.class, Query
                .select()
                .where("CHECK_DATE >= ? and CHECK_DATE <= ?", startDate, endDate));

        // parsing
        String oldDate = null;
        int sameDateCount = 0;
        int daySum = 0;
        for(int i = 0; i < reports.length; i++) {
            String newDate = DATE_FORMAT.format(reports[i].getCheckDate());
            if(oldDate == null) oldDate = newDate;

            if(newDate.equals(oldDate)) {
                sameDateCount++;
                daySum += reports[i].getCount();
            } else {
                // The finished day's week comes from the previous row, because the current row
                // already belongs to the next day.
                int week = getWeekOfYear(reports[i - 1].getCheckDate());
                result.get(week).put(oldDate, daySum / sameDateCount);
                sameDateCount = 1;
                daySum = reports[i].getCount();
                oldDate = newDate;
            }

            // The final row's day has no following row to trigger a flush, so it is stored here.
            if(i == reports.length - 1) { // last index of loop
                int week = getWeekOfYear(reports[i].getCheckDate());
                result.get(week).put(oldDate, daySum / sameDateCount);
            }
        }

        // calculate average, week sum, separate result
        for(int i = startWeek; i <= endWeek; i++) {
            Map<String, Integer> subResult = result.get(i);
            int zeroCount = 0;
            int sum = 0;
            for (Integer value : subResult.values()) {
                if(value == 0) zeroCount++;
                sum += value;
            }
            int average;
            if(zeroCount == 7) { // if values are all zero
                average = 0;
            } else {
                average = sum / (7 - zeroCount);
            }
            // Day keys begin with a digit, so "Average" sorts after all of them in the TreeMap.
            subResult.put("Average", average);
        }

        return result;
    }

    /**
     * Deletes any existing row 1, where a failure such as a missing row is only logged, and
     * flushes the cache. It then creates the row with the explicit ID 1 so that later lookups by
     * key 1 find it. Defaults include a user limit of 9999, the "N" marker for both groups and
     * auto login on.
     */
    private LicenseEntity initLicense() {
        try {
            LicenseEntity entity = activeObjects.get(LicenseEntity.class, 1);
            activeObjects.delete(entity);
            activeObjects.flushAll();
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        LicenseEntity entity = activeObjects.create(LicenseEntity.class, new DBParam("ID", 1));
        entity.setUserLimit(9999);
        entity.setNotiLimit(0);
        entity.setLastLogin(0);
        entity.setDeactiveScheduleHour(1);
        entity.setDeactiveScheduleInterval(1);
        entity.setDeactiveEnabled(false);
        entity.setReportingScheduleHour(1);
        entity.setSourceGroup("N");
        entity.setTargetGroup("N");
        entity.setIsAutoLogin(true);
        entity.setIsKeepingLicense(false);
        entity.setLicenseKeepingInterval(0);
        entity.setLicenseKeepingTimeUnit(0);
        entity.save();
        return entity;
    }

    /**
     * The range starts Sunday 00:00:00 of the given week. Week numbering follows the default
     * locale's Calendar.
     */
    private Date getStartDate(Integer year, Integer startWeek) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, startWeek);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return cal.getTime();
    }

    /**
     * The range ends Saturday 23:59:59, so together with getStartDate it covers whole weeks.
     */
    private Date getEndDate(Integer year, Integer endWeek) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, endWeek);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        return cal.getTime();
    }

    /**
     * Uses the same default-locale Calendar rules as the range and key builders, so report rows
     * land on the week numbers that initReportResult created.
     */
    private int getWeekOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Every week starts with seven zero-filled day keys from Sunday. Days without report rows
     * therefore show 0 and count toward zeroCount.
     */
    private Map<Integer, Map<String, Integer>> initReportResult(Integer year, Integer startWeek, Integer endWeek) {
        Map<Integer, Map<String, Integer>> result = new TreeMap<>();
        for (int i = startWeek; i <= endWeek; i++) {
            Map<String, Integer> subResult = new TreeMap<>();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.WEEK_OF_YEAR, i);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            subResult.put(DATE_FORMAT.format(cal.getTime()), 0);
            // Adding one day at a time lets Calendar roll over month and year boundaries within
            // the week.
            for (int j = 1; j < 7; j++) {
                cal.add(Calendar.DATE, 1);
                subResult.put(DATE_FORMAT.format(cal.getTime()), 0);
            }
            result.put(i, subResult);
        }
        return result;
    }

    @Override
    public void afterPropertiesSet() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Records the current size of the target group as a report row, which getReport later
     * averages, and mails the count to the members of the notification group. If storing fails,
     * the count stays 0 and the mail still goes out with that value.
     */
    public int setTargetGroupUsersCountBySchedule() throws EntityException {
        LicenseEntity entity = getLicense();
        int result = 0;

        try {
            List<String> userList = userAccessor.getMemberNamesAsList(groupManager.getGroup(entity.getTargetGroup()));
            ReportEntity reportEntity = activeObjects.create(ReportEntity.class);
            reportEntity.setCheckDate(new Date());
            reportEntity.setCount(userList.size());
            reportEntity.save();
            result = userList.size();
        } catch (Exception e) {
            log.error("sec.log.error" + e.getMessage());
        }

        // Recipients come from the licence row's notification group, not from the
        // notification-target rows that getEmailList reads.
        Iterator<ConfluenceUser> iter = userAccessor.getMembers(groupManager.getGroup(entity.getNotiGroup())).iterator();
        ArrayList<String> user = new ArrayList<>();

        while (iter.hasNext()) {
            user.add(iter.next().getEmail());
        }
        log.warn("send to " + StringUtils.join(user, ","));
        Email email = new Email(StringUtils.join(user, ","));

        email.setSubject("[Report] Confluence User Count");
        email.setMimeType("text/html");
        email.setBody("Canuse Group Count " + result);
        email.setEncoding("UTF-8");

        MailQueueItem mailQueueItem = new SingleMailQueueItem(email);
        mailService.sendEmail(mailQueueItem);




        return result;

    }

    /**
     * Returns [inAnySourceGroup, inTargetGroup]. Group-list rows are checked in list order and the
     * check stops at the first match. Any exception yields the single-element list [false], so
     * callers can receive one element instead of two.
     */
    public ArrayList<Boolean> getUserGroup(String userName) {
        LicenseEntity entity = getLicense();
        GroupListEntity[] groupListEntities = getGroupList();
        ArrayList<Boolean> result = new ArrayList<>();
        try {
            Boolean isSource = false;
            for (GroupListEntity groupListEntity : groupListEntities) {
                String sourceGroup = groupListEntity.getUserGroupName();
                isSource = crowdService.isUserMemberOfGroup(crowdService.getUser(userName),crowdService.getGroup(sourceGroup));
                if(isSource) {
                    break;
                }
            }
            Boolean isTarget = crowdService.isUserMemberOfGroup(crowdService.getUser(userName),crowdService.getGroup(entity.getTargetGroup()));

            result.add(isSource);
            result.add(isTarget);
        } catch (  Exception e) {
          result.add(false);
        }

        return result;
    }

    /**
     * Reuses row 1 if it exists and otherwise creates a row, then copies the three values. The
     * input object is returned, not the stored row.
     */
    public Active saveActiveEntity(Active entity) {
        ActiveEntity activeEntity = activeObjects.get(ActiveEntity.class, 1);
        if(activeEntity == null) {
            activeEntity = activeObjects.create(ActiveEntity.class);
        }
        activeEntity.setActiveUserCnt(entity.getActiveUserCnt());
        activeEntity.setActiveUserTerm(entity.getActiveUserTerm());
        activeEntity.setActiveTerm(entity.getActiveTerm());
        activeEntity.save();

        return entity;
    }


    /**
     * Returns null when row 1 does not exist; nothing is created here.
     */
    public ActiveEntity getActiveEntity() {
        ActiveEntity activeEntity = activeObjects.get(ActiveEntity.class, 1);
        return activeEntity;
    }

    /**
     * True when the list is empty or no row has exactly this name.
     */
    public boolean checkAddGroupList(String groupName) {
        boolean rst = false;
        GroupListEntity[] groupListEntities = getGroupList();
        if (groupListEntities.length == 0){
            rst = true;
        } else {
            rst = !checkGroupListByName(groupName);
        }
        return rst;
    }

    /**
     * The LIKE pattern only narrows the query to names ending in groupName, and the exact equals
     * check picks the row. Example: "dev" also matches "core-dev" in SQL, but only the row named
     * "dev" is returned.
     */
    public GroupListEntity getGroupListByName(String groupName) {
        GroupListEntity[] entityList = activeObjects.find(GroupListEntity.class, Query
                .select()
                .where("USER_GROUP_NAME LIKE ?", "%" + groupName));
        if(entityList != null) {
            for (GroupListEntity entity : entityList) {
                if (entity.getUserGroupName().equals(groupName)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * The "N" placeholder row is never deleted, even when asked by name.
     */
    public void delGroupList(String groupName){
        GroupListEntity entity = getGroupListByName(groupName);
        if(entity != null && !Objects.equals(entity.getUserGroupName(), "N")){
            activeObjects.delete(entity);
        }
    }

    /**
     * Same narrowing and exact match as getGroupListByName, reduced to a boolean.
     */
    public boolean checkGroupListByName(String groupName) {
        GroupListEntity[] entityList = activeObjects.find(GroupListEntity.class, Query
                .select()
                .where("USER_GROUP_NAME LIKE ?", "%" + groupName));
        boolean rst = false;
        if(entityList != null) {
            for (GroupListEntity entity : entityList) {
                if (entity.getUserGroupName().equals(groupName)) {
                    rst = true;
                    return rst;
                }
            }
        }

        return rst;
    }

    /**
     * Each call creates a new row through initGroupList, renames it and marks it in use, so
     * calling it twice with one name gives two rows.
     */
    public void setGroupListUserGroupName(String groupName){
        GroupListEntity entity = initGroupList();
        entity.setUserGroupName(groupName);
        entity.setInUse(true);
        entity.save();
    }
    /**
     * Creates and saves the "N" placeholder row and returns the single row instead of an array.
     */
    private GroupListEntity initGroupList() {
        Date today = new Date();
        GroupListEntity entity = activeObjects.create(GroupListEntity.class);
        entity.setUserGroupName("N");
        entity.setPriority(1);
        entity.setInUse(false);
        entity.setCreatedAt(today);
        entity.setUpdatedAt(today);
        entity.save();
        return entity;
    }
    /**
     * Creates a row with placeholder values and does not save it; type 0 matches neither type 1
     * nor type 2 that the exclusion lookup reads, so the caller must set the real values and save.
     */
    public ExcludeEntity initExcludeEntity(){
        ExcludeEntity entity = activeObjects.create(ExcludeEntity.class);
        entity.setExcludeTarget("no target");
        entity.setExcludeTargetType(0);
        return entity;
    }
    /**
     * Overwrites the placeholders with the request's target and type and saves.
     */
    public ExcludeEntity setExcludeEntity(Exclude exclude){
        ExcludeEntity excludeTargetEntity = initExcludeEntity();
        excludeTargetEntity.setExcludeTarget(exclude.getExcludeTarget());
        excludeTargetEntity.setExcludeTargetType(exclude.getExcludeTargetType());
        excludeTargetEntity.save();
        return excludeTargetEntity;
    }
    /**
     * Returns "existed" if the same target is already stored under the same type, otherwise
     * "canAdd"; one name may be stored once as a group and once as a user.
     */
    public String validateExcludeEntity(Exclude exclude){
        ExcludeEntity[] entityList = getExcludeEntityList(exclude.getExcludeTargetType());
        if(entityList != null) {
            for (ExcludeEntity e : entityList) {
                if (e.getExcludeTarget().equals(exclude.getExcludeTarget())) {
                    return "existed";
                }
            }
        }
        return "canAdd";
    }

    /**
     * Deletes every exclusion row with this target, whatever its type, and returns the deleted
     * rows.
     */
    public ExcludeEntity[] removeExcludeEntity(String removeTarget) throws SQLException{
        ExcludeEntity[] entity = activeObjects.find(ExcludeEntity.class, Query
                .select()
                .where("EXCLUDE_TARGET = ?", removeTarget));
        activeObjects.delete(entity);
        return entity;
    }

    /**
     * Ordering by ID returns rows in creation order.
     */
    public ExcludeEntity[] getExcludeEntityList(int searchType){
        ExcludeEntity[] entity = activeObjects.find(ExcludeEntity.class, Query
                .select()
                .where("EXCLUDE_TARGET_TYPE = ?", searchType)
                .order("ID"));
        return entity;
    }

    /**
     * Same query as getNotiList.
     */
    public NotiEntity[] getNotiEntity(int searchType) {
        NotiEntity[] entity = activeObjects.find(NotiEntity.class, Query
                .select()
                .where("NOTIFICATION_TYPE = ?", searchType)
                .order("ID"));
        return entity;
    }

    /**
     * Creates the setup row with defaults when row 1 is missing.
     */
    public NotiSetupEntity getNotiSetup() {
        NotiSetupEntity entity = activeObjects.get(NotiSetupEntity.class, 1);
        if (entity == null) {
            entity = initNotiSetupEntity();
        }
        return entity;
    }

    /**
     * Returns "existed" if the same target is already stored under the same notification type,
     * otherwise "canAdd".
     */
    public String validateNoti(Noti noti){
        NotiEntity[] entityList = getNotiList(noti.getNotificationType());
        if(entityList != null) {
            for (NotiEntity e : entityList) {
                if (e.getNotificationTarget().equals(noti.getNotificationTarget())) {
                    return "existed";
                }
            }
        }
        return "canAdd";
    }
    /**
     * Starts from an unsaved placeholder row and saves once the real target and type are set.
     */
    public NotiEntity setNoti(Noti noti){
        NotiEntity notiEntity = initNotiEntity();
        notiEntity.setNotificationTarget(noti.getNotificationTarget());
        notiEntity.setNotificationType(noti.getNotificationType());
        notiEntity.save();
        return notiEntity;
    }

    /**
     * Only stores the values; the notification job picks them up when setUserCountJob is called
     * with this row.
     */
    public NotiSetupEntity setNotiSetup(NotiSetup notiSetup){
        NotiSetupEntity entity = getNotiSetup();
        entity.setInUse(notiSetup.getInUse());
        entity.setScheduleHour(notiSetup.getScheduleHour());
        entity.setScheduleInterval(notiSetup.getScheduleInterval());
        entity.setScheduleWeek(notiSetup.getScheduleWeek());
        entity.setScheduleDay(notiSetup.getScheduleDay());
        entity.setNotiLimit(notiSetup.getNotiLimit());
        entity.save();
        
        return entity;
    }

    /**
     * Changes only the in-use flag and leaves the schedule fields as they are.
     */
    public NotiSetupEntity updateNotiSetup(NotiSetup notiSetup){
        NotiSetupEntity entity = getNotiSetup();
        entity.setInUse(notiSetup.getInUse());
        entity.save();

        return entity;
    }

    /**
     * Deletes every notification row with this target, whatever its type.
     */
    public NotiEntity[] removeNotiTarget(String removeTarget) throws SQLException {
        NotiEntity[] entity = activeObjects.find(NotiEntity.class, Query
                .select()
                .where("NOTIFICATION_TARGET = ?", removeTarget));
        activeObjects.delete(entity);
        return entity;
    }

    public NotiEntity[] getNotiList(int searchType){
        NotiEntity[] entity = activeObjects.find(NotiEntity.class, Query
                .select()
                .where("NOTIFICATION_TYPE = ?", searchType)
                .order("ID"));
        return entity;
    }
    /**
     * Placeholder row that is not saved; type 0 is ignored by getEmailList.
     */
    public NotiEntity initNotiEntity(){
        NotiEntity entity = activeObjects.create(NotiEntity.class);
        entity.setNotificationTarget("no target");
        entity.setNotificationType(0);
        return entity;
    }
    public NotiEntity[] getNotiEntity(){
        NotiEntity[] entity = activeObjects.find(NotiEntity.class);
        return entity;
    }
    /**
     * Defaults: off, hour 4, interval 1, limit 0.
     */
    public NotiSetupEntity initNotiSetupEntity(){
        NotiSetupEntity entity = activeObjects.create(NotiSetupEntity.class);
        entity.setInUse(false);
        entity.setScheduleHour(4);
        entity.setScheduleInterval(1);
        entity.setNotiLimit(0);
        entity.save();
        return entity;
    }

    /**
     * Schedules the auto-remove runner with a day-of-month step. Example: hour 3 and interval 2
     * give "0 0 3 1/2 * ? *", which is 03:00 on every second day of the month starting with day 1.
     * Any existing job and runner are removed first.
     */
    public void setUserCountControllerJob(LicenseEntity entity) throws SchedulerServiceException {
        String jobTime = "0 0 hour 1/day * ? *";
        jobTime = jobTime.replace("hour", String.valueOf(entity.getDeactiveScheduleHour()));
        jobTime = jobTime.replace("day", String.valueOf(entity.getDeactiveScheduleInterval()));

        if(userControllerJob == null) {
            userControllerJob = this.context.getBean(UserCountController.class);
        }

        schedulerService.unscheduleJob(JobId.of(UserCountController.class.getName()));
        schedulerService.unregisterJobRunner(JobRunnerKey.of(UserCountController.class.getName()));
        JobDetails registedJob = schedulerService.getJobDetails(JobId.of(UserCountController.class.getName()));
        // Repeats the removal until the scheduler no longer reports job details under this ID.
        while(registedJob != null) {
            schedulerService.unscheduleJob(JobId.of(UserCountController.class.getName()));
            schedulerService.unregisterJobRunner(JobRunnerKey.of(UserCountController.class.getName()));
            registedJob = schedulerService.getJobDetails(JobId.of(UserCountController.class.getName()));
        }
        schedulerService.registerJobRunner(JobRunnerKey.of(UserCountController.class.getName()), userControllerJob);
        log.warn("userControllerJob JOB Config " + jobTime);
            JobConfig jobConfig = JobConfig
                    .forJobRunnerKey(JobRunnerKey.of(UserCountController.class.getName()))
                    .withSchedule(Schedule.forCronExpression(jobTime))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
            schedulerService.scheduleJob(JobId.of(UserCountController.class.getName()), jobConfig);
    }


    /**
     * Reports the auto-remove, notification and licence-keeping jobs. Each lookup is caught on its
     * own, so one failure only marks that job as not registered.
     */
    public HashMap<String, Object> getRegisteredScheduleJobs() {
        HashMap<String, Object> registeredScheduleJobs = new HashMap<>();
        try {
            JobDetails autoRemoveJob = null;
            JobDetails notiRegisteredJob = null;
            JobDetails maintainLicenseJob = null;
            
            try {
                autoRemoveJob = schedulerService.getJobDetails(JobId.of(UserCountController.class.getName()));
            } catch (Exception e) {
                log.error("Failed to get autoRemoveJob", e);
            }

            try {
                notiRegisteredJob = schedulerService.getJobDetails(JobId.of(UserCountJob.class.getName()));
            } catch (Exception e) {
                log.error("Failed to get notiRegisteredJob", e);
            }

            try {
                maintainLicenseJob = schedulerService.getJobDetails(JobId.of(MaintainLicenseJob.class.getName()));
            } catch (Exception e) {
                log.error("Failed to get maintainLicenseJob", e);
            }

            registeredScheduleJobs.put("autoRemoveJob", buildJobResult(autoRemoveJob));
            registeredScheduleJobs.put("notiRegisteredJob", buildJobResult(notiRegisteredJob));
            registeredScheduleJobs.put("maintainLicenseJob", buildJobResult(maintainLicenseJob));
        } catch (Exception e) {
            log.error("getRegisteredScheduleJobs: unexpected error", e);
        }

        return registeredScheduleJobs;
    }

    /**
     * Fills "registed" (the key is spelled that way), the stored next run time and a next run time
     * recomputed from the schedule. A failure in either time lookup stores null for that time
     * only.
     */
    private Map<String, Object> buildJobResult(JobDetails jobDetails) {
        Map<String, Object> result = new HashMap<>();
        if (jobDetails == null) {
            result.put("registed", false);
        } else {
            result.put("registed", true);
    
            try {
                Date detailsNextRunTime = jobDetails.getNextRunTime();
                result.put("detailsNextRunTime", DateUtils.formatTimestampToDate(detailsNextRunTime));
            } catch (Exception e) {
                result.put("detailsNextRunTime", null);
            }
    
            try {
                Schedule schedule = jobDetails.getSchedule();
                Date nextRunTime = schedulerService.calculateNextRunTime(schedule);
                result.put("nextRunTime", DateUtils.formatTimestampToDate(nextRunTime));
            } catch (Exception e) {
                result.put("nextRunTime", null);
            }
        }

        return result;
    }

    /**
     * Builds the cron expression from the notification setup, then removes and re-registers the
     * runner before scheduling under the same ID.
     */
    public void setUserCountJob(NotiSetupEntity notiSetupEntity) throws SchedulerServiceException {
        String jobTime = makeCronExpression(
            notiSetupEntity.getScheduleInterval(),
            notiSetupEntity.getScheduleWeek(),
            notiSetupEntity.getScheduleDay(),
            notiSetupEntity.getScheduleHour()
        );

        if(userCountJob == null) {
            userCountJob = context.getBean(UserCountJob.class);
        }
        schedulerService.unscheduleJob(JobId.of(UserCountJob.class.getName()));
        schedulerService.unregisterJobRunner(JobRunnerKey.of(UserCountJob.class.getName()));
        schedulerService.registerJobRunner(JobRunnerKey.of(UserCountJob.class.getName()), userCountJob);
        log.warn("userCountJob JOB Config " + jobTime);
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(JobRunnerKey.of(UserCountJob.class.getName()))
                .withSchedule(Schedule.forCronExpression(jobTime))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        schedulerService.scheduleJob(JobId.of(UserCountJob.class.getName()), jobConfig);
    }

    /* send to notification users */
    public void overUsersSendEmail(int notiCount) throws Exception {
        // Unlike the auto-remove mail, this one is sent without checking whether any address was
        // resolved.
        String baseurl = getFlexUrl();

        Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());
        String html = "";

        String subject = MailTemplate.getSubjectByOverUsers(i18n, locale);
        log.debug("locale : {}", locale);
        log.debug("subject : {}", subject);

        html = MailTemplate.getBodyByOverUsers(i18n, locale, baseurl, notiCount);

        Email email = new Email(StringUtils.join(getEmailList(), ","));
        email.setSubject(subject);
        email.setMimeType("text/html");
        email.setBody(html);
        email.setEncoding("UTF-8");

        SingleMailQueueItem item = new SingleMailQueueItem(email);
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
        try {
            item.send();
        } finally {
            Thread.currentThread().setContextClassLoader(threadClassLoader);
        }

        systemHistoryService.insertExecuteNotiLog("License Exceed");
        log.warn("Added overUsersSendEmail queue");
    }

    /**
     * Resolves every notification row into addresses. Type 1 takes the mail of each member of the
     * named group, type 2 the named user's mail and type 3 the stored text as the address; any
     * other type is ignored. The Set drops duplicates.
     */
    public Set<String> getEmailList() throws EntityException {
            Set<String> emailList = new HashSet<>();
            NotiEntity[] notiEntities = getNotiEntity();
        for(NotiEntity notiEntity : notiEntities) {
            switch (notiEntity.getNotificationType()) {
                case 1:
                    Iterable<ConfluenceUser> confluenceUsers = userAccessor.getMembers(groupManager.getGroup(notiEntity.getNotificationTarget()));
                    if(confluenceUsers != null) {
                        for(ConfluenceUser confluenceUser : confluenceUsers) {
                            emailList.add(confluenceUser.getEmail());
                        }
                    }
                    break;
                case 2:
                    ConfluenceUser confluenceUser = userAccessor.getUserByName(notiEntity.getNotificationTarget());
                    if(confluenceUser != null) {
                        emailList.add(confluenceUser.getEmail());
                    }
                    break;
                case 3:
                    emailList.add(notiEntity.getNotificationTarget());
                    break;
            }
        }
        return emailList;
    }

    public Group createGroup(String groupName) throws Exception {
        return groupManager.createGroup(groupName);
    }

    /**
     * Collects the union of the members of every source group. If the destination group is
     * missing, the union is returned without changes; otherwise each user is added to the
     * destination. The same union is returned in both cases.
     */
    public Set<String> moveUsersGroupToGroup(List<String> sourceGroupList, String destiGroupName)
    throws UserNotFoundException, OperationFailedException, GroupNotFoundException, OperationNotPermittedException {
        Set<String> userList = new HashSet<>();

        for (String groupName : sourceGroupList){
            Group group = userAccessor.getGroup(groupName);
            userList.addAll(userAccessor.getMemberNamesAsList(group));
        }

        Group moveGroup = userAccessor.getGroup(destiGroupName);

        if(ObjectUtils.isEmpty(moveGroup)){
            return userList;
        } else {
            for(String user : userList) {
                userAccessor.addMembership(destiGroupName,user);
            }

            return userList;
        }
    }

    /**
     * Builds a six-field cron expression (seconds, minutes, hours, day of month, month, day of
     * week). Interval 7 runs weekly: week 2, hour 5 gives "0 0 5 ? * 2". Interval 30 runs monthly:
     * day "15" gives "0 0 5 15 * ?". Any other interval runs daily: hour 1 gives "0 0 1 * * ?".
     */
    private String makeCronExpression (int interval, int week, String day, int hour) {
        String jobTime = "0 0 hour day * week";

        String scheduleWeek = "?";
        String scheduleDay = "*";

        if (interval == 7) {
            scheduleWeek = String.valueOf(week);
            scheduleDay = "?";
        } else if (interval == 30) {
            // day is read only for interval 30, which lets registReportJob pass null.
            scheduleDay = day;
        }

        jobTime = jobTime.replace("hour", String.valueOf(hour));
        jobTime = jobTime.replace("week", scheduleWeek);
        jobTime = jobTime.replace("day", scheduleDay);

        return jobTime;
    }

    /**
     * Registers the shared auto-remove runner and schedules it under a fixed ID with the cron
     * built from the row's schedule fields. With RUN_ONCE_PER_CLUSTER it runs on one node per
     * firing.
     */
    public void registAutoRemoveJob(LicenseEntity entity) throws SchedulerServiceException {
        String jobTime = makeCronExpression(
            entity.getDeactiveScheduleInterval(),
            entity.getDeactiveScheduleWeek(),
            entity.getDeactiveScheduleDay(),
            entity.getDeactiveScheduleHour()
        );
        
        if(userControllerJob == null) {
            userControllerJob = context.getBean(UserCountController.class);
        }
        schedulerService.registerJobRunner(JobRunnerKey.of(UserCountController.class.getName()), userControllerJob);
        log.warn("userControllerJob JOB Config " + jobTime);
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(JobRunnerKey.of(UserCountController.class.getName()))
                .withSchedule(Schedule.forCronExpression(jobTime))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        schedulerService.scheduleJob(JobId.of(UserCountController.class.getName()), jobConfig);
    }

    /**
     * Stores the licence group count for the report once a day at the reporting hour: hour 1 gives
     * "0 0 1 * * ?".
     */
    public void registReportJob(LicenseEntity entity) throws SchedulerServiceException {
        String jobTime = makeCronExpression(1, 0, null, entity.getReportingScheduleHour());

        if(reportJob == null) {
            reportJob = context.getBean(ReportJob.class);
        }
        schedulerService.registerJobRunner(JobRunnerKey.of(ReportJob.class.getName()), reportJob);
        log.warn("reportJob JOB Config " + jobTime);
        schedulerService.scheduleJob(JobId.of(ReportJob.class.getName()), JobConfig
                .forJobRunnerKey(JobRunnerKey.of(ReportJob.class.getName()))
                .withSchedule(Schedule.forCronExpression(jobTime))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER));
    }

    /**
     * Builds a seven-field cron expression with a year field. Unit 1 steps minutes: interval 30
     * gives "0 0/30 * * * ? *". Unit 60 steps hours: interval 6 gives "0 0 0/6 * * ? *", and 24
     * gives "0 0 0 * * ? *", once at midnight. Any other unit leaves "0 * * * * ? *", every
     * minute.
     */
    private String makeCronForMaintainLicenseJob(int interval, int timeUnit) {
        log.warn("makeCronForMaintainLicenseJob interval : {}", interval);
        log.warn("makeCronForMaintainLicenseJob timeUnit : {}", timeUnit);

        String jobTime = "0 minute hour * * ? *";

        String scheduleMinute = "*";
        String scheduleHour = "*";

        if (timeUnit == 1) { // minute
            scheduleMinute = "0/" + interval;
        } else if (timeUnit == 60) { // hour
            scheduleMinute = "0";
            scheduleHour = "0/" + interval;

            if (interval == 24) {
                scheduleHour = "0";
            }
        }

        jobTime = jobTime.replace("minute", scheduleMinute);
        jobTime = jobTime.replace("hour", scheduleHour);

        return jobTime;
    }

    public void createMaintainLicenseJob(LicenseEntity entity) throws SchedulerServiceException {
        // Both values 0 mean they were never set; they become every 30 minutes and are saved
        // before the cron is built.
        if (entity.getLicenseKeepingTimeUnit() == 0 &&  // default value
            entity.getLicenseKeepingInterval() == 0) {
            entity.setLicenseKeepingInterval(30);  // default value
            entity.setLicenseKeepingTimeUnit(1);  // default value
            entity.save();
        }

        String jobTime = makeCronForMaintainLicenseJob(
            entity.getLicenseKeepingInterval(),
            entity.getLicenseKeepingTimeUnit()
        );
        
        if(maintainLicenseJob == null) {
            maintainLicenseJob = context.getBean(MaintainLicenseJob.class);
        }
        schedulerService.registerJobRunner(JobRunnerKey.of(MaintainLicenseJob.class.getName()), maintainLicenseJob);
        log.warn("maintainLicenseJob JOB Config " + jobTime);

        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(JobRunnerKey.of(MaintainLicenseJob.class.getName()))
                .withSchedule(Schedule.forCronExpression(jobTime))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        schedulerService.scheduleJob(JobId.of(MaintainLicenseJob.class.getName()), jobConfig);
    }

    /**
     * Reads rows 1 directly instead of through getLicense, so a missing row is not created and its
     * jobs are simply skipped. It registers the auto-remove and report jobs, the licence-keeping
     * job only when keeping is on, and the notification job when its row exists. Scheduler
     * failures are logged, not rethrown.
     */
    public void initJob() {
        log.warn("----- initJob -----");
        try {
            template.execute(() -> {
                LicenseEntity entity = activeObjects.get(LicenseEntity.class, 1);
                NotiSetupEntity notiSetupEntity = activeObjects.get(NotiSetupEntity.class, 1);
                try {
                    if(entity != null) { // auto remove job 등록
                        registAutoRemoveJob(entity);
                        registReportJob(entity);
                        if (entity.getIsKeepingLicense()) { // license keeping job 등록
                            createMaintainLicenseJob(entity);
                        }
                    }
                    if(notiSetupEntity != null) {
                        setUserCountJob(notiSetupEntity);
                    }
                } catch (SchedulerServiceException se) {
                    log.error("Flexible User Licnese fail to regist scheduler while staring addon SchedulerServiceException ::: \n", se);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("Flexible User Licnese fail to regist scheduler while staring addon ::: \n", e);
        }
    }

    /**
     * Saves only the auto-login flag.
     */
    public void updateAutoLoginStatus(License license) {
        LicenseEntity entity = getLicense();
        entity.setIsAutoLogin(license.getIsAutoLogin());
        entity.save();
    }

    /**
     * Saves only the reactivation flag and returns the row.
     */
    public LicenseEntity updateAutoLoginConfig(License license) {
        LicenseEntity entity = getLicense();
        entity.setIsReactive(license.getIsReactive());
        entity.save();
        return entity;
    }

    /**
     * Saves the flag and reschedules the licence-keeping job.
     */
    public void updateKeepingLicenseStatus(License license) throws SchedulerServiceException {
        LicenseEntity entity = getLicense();
        entity.setIsKeepingLicense(license.getIsKeepingLicense());
        entity.save();
        createMaintainLicenseJob(entity);
    }

    /**
     * The keeping settings change only while keeping is on; the row is saved and the job
     * rescheduled either way.
     */
    public LicenseEntity updateKeepingLicenseConfig(License license) throws SchedulerServiceException {
        LicenseEntity entity = getLicense();
        if (entity.getIsKeepingLicense()) {
            entity.setIsNotLoginInLicense(license.getIsNotLoginInLicense());
            entity.setLicenseKeepingCount(license.getLicenseKeepingCount());
            entity.setLicenseKeepingTimeUnit(license.getLicenseKeepingTimeUnit());
            entity.setLicenseKeepingInterval(license.getLicenseKeepingInterval());
        }
        entity.save();
        createMaintainLicenseJob(entity);
        return entity;
    }

    /**
     * Creates a PROCESSING row for a forced removal; its ID is what getRemoveUsersByCount uses as
     * the GlobalStorage key.
     */
    public ProgressInfoEntity createProgressInfo(ProgressInfo progressInfo) {
        ProgressInfoEntity entity = activeObjects.create(ProgressInfoEntity.class);
        entity.setJobType("FORCE_REMOVE");
        entity.setCreatorKey(progressInfo.getCreatorKey());
        entity.setCreator(progressInfo.getCreator());
        entity.setJobStatus("PROCESSING");
        entity.setCreatedAt(new Date());
        entity.save();
        return entity;
    }

    /**
     * Rows come newest first by creation time. No match or a failed query gives null rather than
     * an empty array.
     */
    public ProgressInfoEntity[] getProgressInfosByStatus(String jobStatus) {
        try {
            ProgressInfoEntity[] progressInfoEntities = activeObjects.find(ProgressInfoEntity.class, Query
                    .select()
                    .where("JOB_TYPE = ?", "FORCE_REMOVE")
                    .where("JOB_STATUS = ?",jobStatus)
                    .order("CREATED_AT DESC")
                    .from(ProgressInfoEntity.class)
            );
            if (progressInfoEntities.length <= 0) return null;
            return progressInfoEntities;
        } catch (Exception e) {
            log.error("getProgressInfosByStatus : ", e);
            return null;
        }
    }

    /**
     * Returns null when no row has this ID.
     */
    public ProgressInfoEntity getProgressInfoById(int id) {

        return activeObjects.get(ProgressInfoEntity.class, id);
    }

    /**
     * Copies only the values that are not empty, so a field left null keeps its stored value,
     * while a total of 0 is still written. Any failure is logged and not rethrown.
     */
    public void updateProgressInfo(ProgressInfo progressInfo) {
        try {
            ProgressInfoEntity progressInfoEntity = activeObjects.get(ProgressInfoEntity.class, progressInfo.getID());
            if (!ObjectUtils.isEmpty(progressInfo.getJobStatus())) progressInfoEntity.setJobStatus(progressInfo.getJobStatus());
            if (!ObjectUtils.isEmpty(progressInfo.getTotal())) progressInfoEntity.setTotal(progressInfo.getTotal());
            if (!ObjectUtils.isEmpty(progressInfo.getCompletedAt())) progressInfoEntity.setCompletedAt(progressInfo.getCompletedAt());
            progressInfoEntity.save();
        } catch (Exception e) {
            log.error("updateProgressInfo : ", e);
        }


    }

    /**
     * In one transaction, sets FAIL on every forced-removal row returned for the given status.
     */
    public void updateProgressInfosToFail(String jobStatus) {
        template.execute(() -> {
            ProgressInfoEntity[] progressInfoEntities = getProgressInfosByStatus(jobStatus);
            if (!ObjectUtils.isEmpty(progressInfoEntities)) {
                for (ProgressInfoEntity progressInfoEntity: progressInfoEntities) {
                    progressInfoEntity.setJobStatus("FAIL");
                    progressInfoEntity.save();
                }
            }
            return null;
        });
    }

    /**
     * Sets the flag only when it was never stored (null); an explicit false stays false.
     */
    public void setAutoLoginToOn() {
        template.execute(() -> {
            LicenseEntity entity = getLicense();
            if (ObjectUtils.isEmpty(entity.getIsAutoLogin())) {
                entity.setIsAutoLogin(true);
                entity.save();
            }
            return null;
        });
    }


    /**
     * True as soon as the user belongs to any group named in the group list.
     */
    public boolean isUserInSourceGroup(User cUser) {
        GroupListEntity[] groupListEntities = getGroupList();
        for (GroupListEntity groupListEntity : groupListEntities) {
            String sourceGroup = groupListEntity.getUserGroupName();
            boolean isSource = crowdService.isUserMemberOfGroup(cUser,crowdService.getGroup(sourceGroup));
            if(isSource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks membership of the licence row's target group through GroupManager rather than Crowd.
     */
    public boolean isUserInTargetGroup(String userId) throws EntityException {
        String targetGroup = getTargetGroup();
        return groupManager.hasMembership(groupManager.getGroup(targetGroup), userAccessor.getUserByName(userId));
    }
}
