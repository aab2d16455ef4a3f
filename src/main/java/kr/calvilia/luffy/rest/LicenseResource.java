/*
 * REST resource under /license that exposes the plugin's license-group management to the admin UI
 * and to external callers. It reads and updates license settings, previews and performs the
 * removal of users from the target group by last-login days or by count, starts count-based
 * reductions that are tracked as progress records, manages exclude targets and active-term
 * settings, and assigns single users to the target group. Most work is delegated to
 * ActivateObjectsService and CommonDbAccessService, and changes are recorded through the user and
 * system history services. The two assignment endpoints check the user, add the membership, record
 * history and then call keepingLicense, which may remove other members to keep the license count
 * in bounds. Per-request identity comes from AuthenticatedUserThreadLocal, and the only state
 * shared between requests is the static Gson instance.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.db.CommonDbAccessService;
import kr.calvilia.luffy.entity.Active;
import kr.calvilia.luffy.entity.ActiveEntity;
import kr.calvilia.luffy.entity.Exclude;
import kr.calvilia.luffy.entity.ExcludeEntity;
import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.ProgressInfo;
import kr.calvilia.luffy.entity.ProgressInfoEntity;
import kr.calvilia.luffy.entity.RestSSODto;
import kr.calvilia.luffy.entity.UserHistoryType;
import kr.calvilia.luffy.services.ActivateObjectsService;
import kr.calvilia.luffy.services.ProgressInfoService;
import kr.calvilia.luffy.services.SystemHistoryService;
import kr.calvilia.luffy.services.UserHistoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Path("/license")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Scanned
public class LicenseResource implements Serializable {
    private static final long serialVersionUID = 6298959381285109923L;
    private static final Logger log = LoggerFactory.getLogger(LicenseResource.class);
    /**
     * One Gson instance is shared by every request. Several endpoints return gson.toJson(...) as a
     * pre-serialized string body, while others hand a Map or List to the JAX-RS provider to
     * serialize.
     */
    private static final Gson gson = new Gson();
    /**
     * Central service for the license entity, the target group, schedule jobs, removal candidates,
     * exclude entities and progress records. Almost every endpoint depends on it.
     */
    private final ActivateObjectsService activateObjectsService;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final CrowdService crowdService;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final BandanaManager bandanaManager;
    @ComponentImport
    private final SchedulerService schedulerService;
    @ComponentImport
    private final LocaleManager localeManager;
    @ComponentImport
    private final TransactionTemplate template;
    @ComponentImport
    private final PermissionManager permissionManager;

    /**
     * Runs the direct database queries: the removal candidates for the test-by-days endpoint and
     * the last-login rows used by removeLicenseGroupUser.
     */
    private final CommonDbAccessService commonDbAccessService;
    private final UserHistoryService userHistoryService;
    private final SystemHistoryService systemHistoryService;
    private final ProgressInfoService progressInfoService;
    @ComponentImport
    private final LicenseService licenseService;

    @Inject
    public LicenseResource(
            ActivateObjectsService activateObjectsService, UserAccessor userAccessor, BandanaManager bandanaManager, GroupManager groupManager, CrowdService crowdService, SchedulerService schedulerService, LocaleManager localeManager, TransactionTemplate template, PermissionManager permissionManager,
            CommonDbAccessService commonDbAccessService, UserHistoryService userHistoryService, SystemHistoryService systemHistoryService, ProgressInfoService progressInfoService, LicenseService licenseService
    ) {
        this.activateObjectsService = activateObjectsService;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.bandanaManager = bandanaManager;
        this.crowdService = crowdService;
        this.schedulerService = schedulerService;
        this.localeManager = localeManager;
        this.template = template;
        this.permissionManager = permissionManager;

        this.commonDbAccessService = commonDbAccessService;
        this.userHistoryService = userHistoryService;
        this.systemHistoryService = systemHistoryService;
        this.progressInfoService = progressInfoService;
        this.licenseService = licenseService;
    }

    /**
     * Returns the stored license settings, converted from the entity to the License DTO and
     * serialized to a JSON string.
     */
    @GET
    public Response getLicense() throws EntityException {
        LicenseEntity entity = activateObjectsService.getLicense();
        return Response.ok(gson.toJson(License.convert(entity))).build();
    }

    /**
     * Updates the control settings and logs the change, both inside one transaction callback. The
     * response is built from the entity that the callback returns.
     */
    @PUT
    @Path("/control")
    public Response updateControl(final License license) throws Exception {
        // The local entity inside the callback shadows this outer variable. The outer one only
        // receives the callback's return value.
        LicenseEntity entity = template.execute(new TransactionCallback<LicenseEntity>() {
            @Override
            public LicenseEntity doInTransaction() {
                LicenseEntity entity = null;
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                try {
                    // 이전 매핑정보
                    LicenseEntity prevEntity = activateObjectsService.getLicense();

                    entity = activateObjectsService.updateControl(license);

                    // 라이선스 설정 변경 로그
                    systemHistoryService.createLicenseEntityLog(currentUser.getName(), prevEntity, entity);

                    return entity;
                } catch (Exception e) {
                   // doInTransaction declares no checked exceptions, so any failure from the
                   // service calls is rethrown unchecked and leaves execute without producing an
                   // entity.
                   throw new RuntimeException(e);
                }

            }
        });

        return Response.ok(gson.toJson(License.convert(entity))).build();

    }


    /**
     * 실제 스케줄 정보 확인
     */
    @GET
    @Path("/scheduler/check")
    public Response getAllScheduler() throws RuntimeException {
        // The service's registered-job map is wrapped in a one-element list, so the response is a
        // JSON array containing a single object.
        HashMap<String, Object> allRegisteredJobs = activateObjectsService.getRegisteredScheduleJobs();
        ArrayList<HashMap<String, Object>> result = new ArrayList();
        result.add(allRegisteredJobs);
        return Response.ok(result).build();
    }

    /**
     * 테스트용 회수 대상 조회
     *
     * @return 회수 대상자 수
     */
    @GET
    @Path("/test/days")
    public Response getRemoveUsersByLastLoginDays(@QueryParam("days") int days, @QueryParam("withuser") boolean withuser, @QueryParam("excludeNoLoginUsers") boolean excludeNoLoginUsers) throws Exception {
        // The candidates are limited to members of the target group configured in the license
        // settings.
        String canuseGroup = activateObjectsService.getLicense().getTargetGroup();

        // The withuser parameter is accepted but not used here. Only the size of the candidate
        // list is returned, under "count".
        List<String> removeUserListInfo = this.commonDbAccessService.getRemoveUserListInfo(canuseGroup, days, excludeNoLoginUsers);
        int count = removeUserListInfo.size();
        Map<String, Object> result = new HashMap<String, Object>();

        result.put("count", count);

        return Response.ok(result).build();

    }

    /**
     * 테스트용
     * 회수 대상 조회 API
     *
     * @param count 재확보할 라이센스 대수
     */
    @GET
    @Path("/test/remove")
    public Response getRemoveUsersByCount(@QueryParam("count") int count, @QueryParam("withuser") boolean withuser) throws Exception {

        // The code expects the returned stack's top three entries to be, in pop order: the
        // timestamp for "earliest", the timestamp for "latest", then the count. The value true is
        // passed here and in the reduce preview, while /remove/count passes false.
        Stack<String> removeUserList = activateObjectsService.getRemoveUsersByCount(count, true);
        long now = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>();

        // An empty stack yields all zeros instead of popping, which would throw
        // EmptyStackException.
        if (removeUserList.size() == 0) {
            result.put("count", 0);
            result.put("earliest", 0);
            result.put("latest", 0);
        } else {
            // Each timestamp is subtracted from the current time in milliseconds to give an age.
            long earliest = now - Long.valueOf(removeUserList.pop());
            long latest = now - Long.valueOf(removeUserList.pop());
            result.put("count", removeUserList.pop());
            // Dividing by 86400000 (milliseconds per day) truncates the age to whole days. For
            // example, an age of 172,800,000 ms gives 2 and an age of 259,199,999 ms also gives 2.
            result.put("earliest", (int) (earliest / 86400000));
            result.put("latest", (int) (latest / 86400000));
        }
        // After the three pops, whatever remains in the stack is returned as "users". On an empty
        // result this is an empty list.
        if (withuser) {
            result.put("users", removeUserList);
        }

        log.debug("/test/remove?count={} : [{}]", count, result);

        return Response.ok(result).build();
    }

    /**
     * 테스트용
     * 회수 대상 조회 API
     *
     * @param count 재확보할 라이센스 대수
     */
    @GET
    @Path("/test/reduce")
    public Response getReduceUsersByCount(@QueryParam("count") int count, @QueryParam("withuser") boolean withuser) throws Exception {
        Map<String, Object> result = new HashMap<>();
        // A count of 0 skips the service call and takes the all-zero branch below. Unlike
        // /test/remove, this endpoint never returns the user list, even when withuser is true.
        Stack<String> userList = (count == 0) ? new Stack<>() : activateObjectsService.getRemoveUsersByCount(count, true);
        if (userList.isEmpty()) {
            result.put("count", 0);
            result.put("earliest", 0);
            result.put("latest", 0);
            return Response.ok(result).build();
        }
        long now = System.currentTimeMillis();

        // The same pop order as /test/remove applies: the earliest timestamp, then the latest,
        // then the count, which stays a string in the response.
        long earliest = now - Long.valueOf(userList.pop());
        long latest = now - Long.valueOf(userList.pop());
        String cnt = userList.pop();

        result.put("count", cnt);
        result.put("earliest", (int) (earliest / 86400000));
        result.put("latest", (int) (latest / 86400000));

        log.debug("/test/remove?count={} : [{}]", count, result);

        return Response.ok(result).build();
    }

    /**
     * 지정 일자에 따른 차감 수행
     *
     * @param days 로그인 기준 일수
     */
    @DELETE
    @Path("/remove/days")
    public Response removeUsersByLastLoginDays(@QueryParam("days") int days) throws Exception {
        // The service removes users whose last login is older than the given number of days,
        // passing false as its second argument. The names it returns are echoed back with their
        // count.
        List<String> removeUserList = this.activateObjectsService.removeUsersByLastLogin(days, false);

        Map<String, Object> result = new HashMap<>();
        result.put("count", removeUserList.size());
        result.put("users", removeUserList);

        log.debug("/remove/days?days={} : [{}]", days, result);

        return Response.ok(result).build();
    }

    /**
     * 지정 대수에 따른 차감 수행
     *
     * @param count 재확보할 라이센스 대수
     */
    @DELETE
    @Path("/remove/count")
    public Response removeUsersByCount(@QueryParam("count") int count) throws Exception {
        // The same service method that the /test/remove preview calls with true is called here
        // with false. The whole returned stack is reported as "users", with its size as "count".
        List<String> removeUserList = this.activateObjectsService.getRemoveUsersByCount(count, false);

        Map<String, Object> result = new HashMap<>();
        result.put("count", removeUserList.size());
        result.put("users", removeUserList);

        log.debug("/remove/count?count={} : [{}]", count, result);

        return Response.ok(result).build();
    }


    /**
     * 지정 대수에 따른 차감 진행 정보 생성
     *
     * @param count 재확보할 라이센스 대수
     */
    @DELETE
    @Path("/reduce/count")
    public Response reduceUsersByCount(@QueryParam("count") double count) throws Exception {
        // Only validates the requested count and creates a progress record; no user is removed by
        // this call. The actual reduction goes through /reduce/count/run.
        Map<String, Object> result = new HashMap<>();
        LicenseEntity entity = activateObjectsService.getLicense();
        String canuseGroup = entity.getTargetGroup();
        List<String> canuseUsers = userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup));

        // The count is a double and is compared against the target group's member count. For
        // example, with 10 members, a count of 10 passes and a count of 10.5 returns resultCode
        // "99" (exceed).
        if (canuseUsers.size() < count) {
            result.put("resultCode", "99");
            result.put("resultMsg", "exceed");
            return Response.ok(result).build();
        }

        // The authenticated user is recorded as the creator of the progress record, both by key
        // and by name.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        ProgressInfo progressInfo = new ProgressInfo();
        progressInfo.setCreatorKey(String.valueOf(currentUser.getKey()));
        progressInfo.setCreator(currentUser.getName());

        // The ID assigned by the stored entity is copied back onto the DTO, so the caller receives
        // the record's ID to poll or to pass on.
        ProgressInfoEntity progressInfoEntity = this.activateObjectsService.createProgressInfo(progressInfo);

        progressInfo.setID(progressInfoEntity.getID());

        return Response.ok(gson.toJson(progressInfo)).build();
    }

    /**
     * 지정 대수에 따른 차감 수행
     *
     * @param count 재확보할 라이센스 대수
     */
    @DELETE
    @Path("/reduce/count/run")
    public Response reduceUsers(@QueryParam("count") double count, @QueryParam("exclude") boolean exclude, @QueryParam("id") int id) throws Exception {
        // Hands the count, the exclude flag and the progress-record id to the service and answers
        // at once with a fixed JSON string. Progress is read through the /reduce/progress
        // endpoints.
        this.activateObjectsService.reduceUsersByCountModify(count, exclude, id);
        return Response.ok(gson.toJson("progress...")).build();
    }

    /**
     * 지정 대수에 따른 차감 가능 여부 확인
     *
     * @param count 재확보할 라이센스 대수
     */
    @GET
    @Path("/reduce/count/check")
    public Response reduceUsersCountCheck(@QueryParam("count") double count) throws Exception {
        // Runs the same member-count check as reduceUsersByCount but creates nothing. It returns
        // "00"/"success" when the group has at least count members.
        Map<String, Object> result = new HashMap<>();
        LicenseEntity entity = activateObjectsService.getLicense();
        String canuseGroup = entity.getTargetGroup();
        List<String> canuseUsers = userAccessor.getMemberNamesAsList(groupManager.getGroup(canuseGroup));

        if (canuseUsers.size() < count) {
            result.put("resultCode", "99");
            result.put("resultMsg", "exceed");
            return Response.ok(result).build();
        }

        result.put("resultCode", "00");
        result.put("resultMsg", "success");
        return Response.ok(result).build();
    }

    @GET
    @Path("/sys/date")
    public Response getSysDate() throws Exception {
        // Returns the server's current time in Date.toString form, using the JVM's default time
        // zone.
        Date date = new Date();
        return Response.ok(date.toString()).build();
    }


    /**
     * 스캐쥴러 강제실행
     */
    @GET
    @Path("/run/job")
    public Response runJobNow() throws Exception {
        // Any exception from the scheduled-removal run is caught and returned as the "message"
        // with result false, so this endpoint always answers 200.
        HashMap<String, Object> result = new HashMap<>();
        log.warn("sec.log removeUsersBySchedule");
        try {
            List<String> removeUserList = activateObjectsService.removeUsersBySchedule();
            result.put("result", true);
            result.put("message", removeUserList.size() + " user(s) removed in target group.");
        } catch (Exception e) {
            result.put("result", false);
            result.put("message", e);
        }

        return Response.ok(result).build();
    }


    /**
     * 유저 그룹 정보
     *
     * @return 해당 사용자의 그룹 정보
     */
    @GET
    @Path("/user/group")
    public Response getUserGroup(@QueryParam("username") String userName) {
        // A missing or empty name returns a plain-text message with status 200 rather than an
        // error status.
        if (userName == null || userName.isEmpty()) {
            return Response.ok("userName is null").build();
        }
        // The service's group list is fetched before the user lookup, so that call is made even
        // for a name that then yields 404.
        ArrayList result = activateObjectsService.getUserGroup(userName);
        //파라미터 username 에서 이름 불러오기
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            return Response.status(404).build();
        }
        // The user's full name and then the username are appended after the group entries, so
        // clients read them from the last two positions.
        result.add(user.getFullName());
        result.add(user.getName());
        return Response.ok(result).build();
    }

    /**
     * 타겟 그룹 확인
     *
     * @return 라이선스 차감 대상 그룹
     */
    @GET
    @Path("/target/group")
    public Response getTargetGroup() {
        // The target group name is returned as a JSON-encoded string.
        String group = this.activateObjectsService.getTargetGroup();
        return Response.ok(gson.toJson(group)).build();
    }


    /**
     * 유저가 타겟 그룹에 있는지에 따른 로그인 테스트
     */
    @GET
    @Path("/user/login/test")
    public String userLoginTest(@QueryParam("username") String userName, @QueryParam("actionType") String actionType) {
        // Non-administrators get a plain-text message back with status 200, not an error status.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.isConfluenceAdministrator(currentUser)) {
            return "읽기/쓰기 권한이 없습니다.";
        }

        // The target group is resolved twice: through GroupManager for membership changes on the
        // Confluence side, and through CrowdService for the membership test and the Crowd-side
        // removal.
        String strGroup = this.activateObjectsService.getTargetGroup();
        Group targetGroup = null;
        try {
            targetGroup = groupManager.getGroup(strGroup);
        } catch (EntityException e1) {
            return e1.getMessage();
        }

        // The membership test is done once, before branching, and only the "out" action uses its
        // result.
        User cUser = crowdService.getUser(userName); //Crowd에서 해당 유저 취득
        boolean isTarget = crowdService.isUserMemberOfGroup(cUser, crowdService.getGroup(strGroup)); //해당 유저가 타겟 그룹에 포함되는지 확인
        //회수
        if (actionType.equals("out")) {
            // A user who is not in the target group is left untouched, but the same success text
            // is still returned.
            if (isTarget) { //유저가 타겟그룹에 포함 되는지 확인
                try {
                    // Membership is removed in Crowd first and then through GroupManager. The
                    // license count is refreshed and the REMOVE history is recorded only if both
                    // removals succeed.
                    crowdService.removeUserFromGroup(cUser, crowdService.getGroup(strGroup)); //crowd 제거
                    groupManager.removeMembership(targetGroup, userAccessor.getUserByName(userName)); //confluecne 제거
                    activateObjectsService.refreshLicenseCnt();
                    // insert user history
                    this.userHistoryService.insertUserHistory(userName, UserHistoryType.REMOVE.getValue(), currentUser.getName());
                } catch (Exception e) {
                    log.error("userLoginTest error : ", e);
                    return "읽기/쓰기 권한이 없습니다."; //경고창 노출 메시지값
                }
            }
            return "remove user from canuse group";

            //지급
        } else if (actionType.equals("add")) {
            // The "add" action does not check current membership and goes only through
            // GroupManager. It then refreshes the license count and records ADD history.
            try {
                groupManager.addMembership(targetGroup, userAccessor.getUserByName(userName)); //confluence 추가
                activateObjectsService.refreshLicenseCnt();
                // insert user history
                this.userHistoryService.insertUserHistory(userName, UserHistoryType.ADD.getValue(), currentUser.getName());
            } catch (Exception e) {
                log.error("userLoginTest error : ", e);
                return "읽기/쓰기 권한이 없습니다.";
            }

            return "add user to canuse group";
        }
        // Any actionType other than "out" or "add" does nothing and returns an empty string.
        return "";
    }


    /**
     * 라이선스 설정값 저장하기
     */
    @POST
    @Path("/save/active-term")
    public Response saveActiveTerm(Active active) {
        // Stores the active-term settings exactly as posted and always answers "ok".
        this.activateObjectsService.saveActiveEntity(active);
        return Response.ok("ok").build();
    }

    /**
     * 제외 대상 저장하기
     */
    @POST
    @Path("/save/excludeTarget")
    public Response saveExcludeTarget(Exclude exclude) throws Exception {
        // The service's validation string decides the outcome. "canAdd" saves the entry and logs
        // it, "existed" returns ["existed"], and any other value returns an empty list with
        // nothing saved.
        String validationCheck = this.activateObjectsService.validateExcludeEntity(exclude);
        ArrayList<String> result = new ArrayList();

        if (validationCheck.equals("canAdd")) {
            this.activateObjectsService.setExcludeEntity(exclude);

            // insert system history
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            this.systemHistoryService.insertExcludeTargetChangeLog(currentUser.getName(), "add", exclude.getExcludeTargetType(), exclude.getExcludeTarget());
        } else if (validationCheck.equals("existed")) {
            result.add("existed");
        }

        // A successful save also returns an empty list, so an empty result cannot be told apart
        // from an unrecognised validation value.
        return Response.ok(result).build();
    }

    /**
     * 제외 대상 삭제하기
     */
    @POST
    @Path("/remove/excludeTarget")
    public Response removeExcludeTarget(Exclude exclude) throws Exception {
        // Removal is keyed on the exclude target alone. The returned array holds the removed
        // entities, and an empty array is reported as "failed" with no history written.
        ExcludeEntity[] entity = this.activateObjectsService.removeExcludeEntity(exclude.getExcludeTarget());

        // insert system history
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        ArrayList<String> result = new ArrayList();
        if (entity.length == 0) {
            result.add("failed");
        } else {
            result.add("success");
            this.systemHistoryService.insertExcludeTargetChangeLog(currentUser.getName(), "remove", exclude.getExcludeTargetType(), exclude.getExcludeTarget());
        }

        return Response.ok(result).build();
    }

    /**
     * 제외 대상 목록 조회
     */
    @GET
    @Path("/get/excludeTarget/list")
    public Response getExcludeTargetList(@QueryParam("searchType") int searchType) throws Exception {
        // searchType is forwarded unchanged. A null result from the service gives an empty JSON
        // array rather than an error.
        ExcludeEntity[] entity = this.activateObjectsService.getExcludeEntityList(searchType);
        List<Exclude> excludeList = new ArrayList();

        if (entity != null) {
            for (ExcludeEntity excludeEntity : entity) {
                excludeList.add(ExcludeEntity.convert(excludeEntity));
            }
        }

        return Response.ok(gson.toJson(excludeList)).build();
    }


    /**
     * 라이선스 설정값 불러오기
     */
    @GET
    @Path("/get/active-term")
    public Response getActiveTerm() {
        // With no stored entity, the default Active object is returned. Otherwise null term and
        // count values become empty strings through nullToString.
        ActiveEntity entity = this.activateObjectsService.getActiveEntity();
        Active active = new Active();

        if (entity != null) {
            active.setActiveUserTerm(nullToString(entity.getActiveUserTerm()));
            active.setActiveUserCnt(nullToString(entity.getActiveUserCnt()));
            // A null active-term flag is reported as false.
            active.setActiveTerm((entity.getActiveTerm() == null) ? false : (entity.getActiveTerm().booleanValue()));
        }

        return Response.ok(gson.toJson(active)).build();

    }


    /**
     * 현재 사용자의 언어 확인
     */
    @GET
    @Path("/get/getLanguage")
    public Response getLanguage() throws Exception {
        // Returns only the language part of the current user's locale, for example "ko" or "en".
        Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());
        String language = locale.getLanguage();
        return Response.ok(language).build();
    }


    @GET
    @Path("/GroupCheck")
    public Response GroupCheck(@QueryParam("groupName") String groupName) throws Exception {
        // A null groupName is treated as empty, which takes the "No Matches" path.
        groupName = (groupName == null) ? "" : groupName;
        ArrayList<String> result = new ArrayList<>();
        Pager<Group> groups = groupManager.getGroups();
        Iterator<Group> groupIterator = groups.iterator();
        while (groupIterator.hasNext()) {
            Group group = groupIterator.next();
            String gName = group.getName();

            // A non-empty groupName is used as a regular expression that must match the whole
            // group name. For example, "conf.*" matches "confluence-users", but "conf" alone
            // matches only a group named exactly "conf".
            if (!"".equals(groupName)) {
                // An invalid pattern throws PatternSyntaxException from matches, which propagates
                // out of the method.
                if (gName.matches(groupName)) { //문자열 우선
                    result.add(gName);
                }
            } else if (result.isEmpty()) {
                result.add("No Matches");
            }
        }

        // This covers an empty name when no groups exist at all, and a pattern that matched
        // nothing. The response then holds the single entry "No Matches".
        if (result.size() == 0) {
            result.add("No Matches");
        }

        return Response.ok(result).build();
    }


    /**
     * Converts null to an empty string and anything else through toString. getActiveTerm uses it
     * for the term and count fields.
     */
    public String nullToString(Object object) {
        return object == null ? "" : object.toString();
    }

    @GET
    @Path("/reduce/progress")
    public Response getProgress() throws Exception {
        // The record with status PROCESSING is preferred. Only when none is found
        // (ObjectUtils.isEmpty is true for null) does this fall back to a COMPLETE record, and if
        // both are absent the JSON is "null".
        ProgressInfo progressInfo = this.progressInfoService.getProgressInfoByStatus("PROCESSING");
        if (ObjectUtils.isEmpty(progressInfo)) {
          progressInfo = this.progressInfoService.getProgressInfoByStatus("COMPLETE");
        }
        return Response.ok(gson.toJson(progressInfo)).build();
    }

    @GET
    @Path("/reduce/progress/{id}")
    public Response getProgressById(@PathParam("id") int id) throws Exception {
        // Looks up a single progress record by the ID returned from /reduce/count.
        ProgressInfo progressInfo = this.progressInfoService.getProgressInfoById(id);
        return Response.ok(gson.toJson(progressInfo)).build();
    }

    @GET
    @AnonymousAllowed
    @Path("/healthCheck")
    public Response addonHealthCheck() {
        // Allows anonymous access and returns a fixed status body without touching any service.
        Map<String, Object> result = new HashMap<>();
        result.put("status", 200);
        result.put("description", "Flexible User License is Running");
        return Response.ok(result).build();
    }

    /**
     * 개별 사용자 라이선스 그룹 할당
     */
    @POST
    @AnonymousAllowed
    @Path("/assign")
    public Response addUserToLicenseGroup(@QueryParam("userId") String userId) {
        // Despite @AnonymousAllowed, the administrator check below turns away anonymous and
        // non-admin callers with 401.
        log.debug("=== assign : {}", userId);
        try {
            Map<String, Object> result = new HashMap<>();
            // Only an administrator may assign.
            if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                result.put("description", "There is no administrator permission.");
                return Response.status(401).entity(result).build();
            }
            // The user is looked up in both Confluence and Crowd. Only the Confluence lookup
            // decides 404; the Crowd user is used for the source-group check and the history
            // entry.
            com.atlassian.user.User appUser = userAccessor.getUserByName(userId);
            User cUser = crowdService.getUser(userId);
            if (appUser == null) {
                result.put("description", "Not Found User");
                result.put("name", userId);
                return Response.status(404).entity(result).build();
            }
            //사용자가 소스그룹에 없다면 400 리턴
            if (!activateObjectsService.isUserInSourceGroup(cUser)) {
                // The user must belong to the source group checked by the service before any
                // membership change is made. Otherwise the response is 400.
                result.put("description", "Not Permission User");
                result.put("name", userId);
                return Response.status(400).entity(result).build();
            }

            //사용자가 이미 라이선스 그룹에 있다면 already
            if (activateObjectsService.isUserInTargetGroup(userId)) {
                // An existing member gets 200 with an "already" description. No membership change,
                // history entry or keepingLicense run takes place.
                result.put("description", "This User Already in License Group");
                result.put("name", userId);
                return Response.ok(result).build();
            }
            // The membership is added to the current target group. The history records AUTO_ADD
            // with "SYSTEM" as the actor, not the calling administrator.
            Group group = groupManager.getGroup(activateObjectsService.getTargetGroup());
            groupManager.addMembership(group, userAccessor.getUserByName(userId));
            this.userHistoryService.insertUserHistory(cUser.getName(), UserHistoryType.AUTO_ADD.getValue(), "SYSTEM");
            // Runs after the add so that the new member is included in the license-consuming
            // count. The new user's name is passed so that this user is never chosen for removal.
            keepingLicense(group.getName(), userId);
            log.debug("=== assign end === ");
            result.put("description", "Success Add to Group");
            result.put("name", userId);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Any exception is logged only by its message and falls through to a bare 500.
            log.info("\n sec.log.error -> " + e.getMessage() + "\n");
        }
        return Response.status(500).build();
    }

    /**
     * 개별 사용자 라이선스 그룹 할당 및 재활성화
     */
    @POST
    @AnonymousAllowed
    @Path("/assign-reactivate")
    public Response addUserToLicenseGroupAndReactivate(RestSSODto restSSODto) throws Exception {
        log.debug("=== assign-reactivate");
        Map<String, Object> result = new HashMap<>();
        try {
            // Only an administrator may assign or reactivate.
            if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                result.put("description", "There is no administrator permission.");
                return Response.status(401).entity(result).build();
            }
            // The user id is required. A missing or empty id returns 400 before any lookup is
            // made.
            if (StringUtils.isEmpty(restSSODto.getUserId())) {
                result.put("description", "User Id is a required");
                return Response.status(400).entity(result).build();
            }
            String userId = restSSODto.getUserId();
            // The reactivate flag decides whether the admin-id checks and the reactivateUser call
            // below run.
            boolean isReactive = restSSODto.getReactivate();

            log.debug("=== assign-reactivate userId : {}", userId);

            com.atlassian.user.User appUser = userAccessor.getUserByName(userId);
            User cUser = crowdService.getUser(userId);
            if (appUser == null) {
                result.put("description", "Not Found User");
                result.put("name", userId);
                return Response.status(404).entity(result).build();
            }
            log.debug("=== assign-reactivate appUser null 체크 ");

            //사용자가 소스그룹에 없다면 400 리턴
            if (!activateObjectsService.isUserInSourceGroup(cUser)) {
                result.put("description", "Not Permission User");
                result.put("name", userId);
                return Response.status(400).entity(result).build();
            }
            log.debug("=== assign-reactivate user group 체크 ");

            // Reactivation needs a second, named administrator, given as adminId, who must also
            // pass the administrator check.
            if (isReactive) {
                if (StringUtils.isEmpty(restSSODto.getAdminId())) {
                    result.put("description", "Admin Id is a required when reactivate user");
                    return Response.status(400).entity(result).build();
                }
                // A getUserByName result for an unknown adminId goes straight into the permission
                // check.
                ConfluenceUser adminAppUser = userAccessor.getUserByName(restSSODto.getAdminId());
                if (!permissionManager.isConfluenceAdministrator(adminAppUser)) {
                    result.put("description", "There is no administrator permission.");
                    result.put("name", restSSODto.getAdminId());
                    return Response.status(401).entity(result).build();
                }
                log.debug("=== assign-reactivate 관리자 권한 체크 ");
                // The thread's authenticated user is switched to the named administrator for the
                // reactivateUser call, then reset afterwards. From there on the thread no longer
                // carries the original caller.
                AuthenticatedUserThreadLocal.set(adminAppUser);
                userAccessor.reactivateUser(appUser);
                AuthenticatedUserThreadLocal.reset();
            }

            log.debug("=== assign-reactivate reactive 체크 ");

            //사용자가 이미 라이선스 그룹에 있다면 already
            if (activateObjectsService.isUserInTargetGroup(userId)) {
                result.put("description", "This User Already in License Group");
                result.put("name", userId);
                return Response.ok(result).build();
            }

            log.debug("=== assign-reactivate 라이선스 그룹 체크 ");

            // The rest of the flow matches addUserToLicenseGroup: add to the target group, record
            // AUTO_ADD history by "SYSTEM", then enforce the keeping limits.
            Group group = groupManager.getGroup(activateObjectsService.getTargetGroup());
            groupManager.addMembership(group, userAccessor.getUserByName(userId));
            this.userHistoryService.insertUserHistory(cUser.getName(), UserHistoryType.AUTO_ADD.getValue(), "SYSTEM");
            keepingLicense(group.getName(), userId);
            log.debug("=== assign-reactivate end === ");
            result.put("description", "Success Add to Group");
            result.put("name", userId);
            return Response.ok(result).build();
        } catch (Exception e) {
            log.error("\n sec.log.error -> " + e.getMessage() + "\n");
        }
        // Reached only when an exception was caught above, which is then logged at error level.
        return Response.status(500).build();
    }

    /**
     * Removes other target-group members so that the license-consuming user count stays below the
     * configured keeping count or the license tier. It acts only when the given group is still the
     * configured target group.
     */
    private void keepingLicense(String licenseGroupName, String loginUser) {

        log.debug("keepingLicense by api call : {}", loginUser);

        // The license settings are re-read inside a transaction because this runs after the
        // membership change.
        LicenseEntity licenseEntity = template.execute(activateObjectsService::getLicense);

        String licenseGroup = licenseEntity.getTargetGroup();
        log.debug("api call groupName : {}", licenseGroupName);
        // If the target group changed in the meantime, the group names differ and nothing is
        // removed or refreshed.
        if (licenseGroupName.equals(licenseGroup)) {
            log.debug("api call getIsKeepingLicense : {}", licenseEntity.getIsKeepingLicense());
            log.warn("api call getLicenseKeepingCount : {}", licenseEntity.getLicenseKeepingCount());
            // With keeping switched off, no members are removed, but the license count is still
            // refreshed below.
            if (licenseEntity.getIsKeepingLicense()) {
                //최대 licenseTier 수 확인
                ConfluenceLicense cl = licenseService.retrieve();
                // The license tier is the maximum number of users in the host license. A value of
                // 0 or less disables the tier-based branches.
                int licenseTier = cl.getMaximumNumberOfUsers();
                //현재 라이선스 사용 사용자 수 확인
                int cntLicense = userAccessor.countLicenseConsumingUsers();
                int limit = 0;
                log.warn("api call cntLicense : {}", cntLicense);
                // A positive keeping count takes priority over the tier. The tier is used only
                // when the count is still under the keeping count.
                if (licenseEntity.getLicenseKeepingCount() > 0) {
                    if (cntLicense >= licenseEntity.getLicenseKeepingCount()) {
                        // The limit brings the count to one below the keeping count. For example,
                        // keeping 100 and 105 users gives a limit of 6, leaving 99, so the check
                        // at 801 guarantees a limit of at least 1.
                        limit = cntLicense - licenseEntity.getLicenseKeepingCount() + 1;
                        log.warn("api call set number exceed : {}", limit);
                        removeLicenseGroupUser(licenseGroup, limit, licenseEntity, loginUser);
                    } else if (cntLicense >= licenseTier && licenseTier > 0) {
                        // This applies when the count is under the keeping count but at or over
                        // the tier. For example, tier 50, keeping 100 and 52 users gives a limit
                        // of 3, leaving 49.
                        limit = cntLicense - licenseTier + 1;
                        log.warn("api call tier exceed : {}", limit);
                        removeLicenseGroupUser(licenseGroup, limit, licenseEntity, loginUser);
                    }
                } else if (licenseEntity.getLicenseKeepingCount()==0 && licenseTier > 0) {
                    // A keeping count of 0 falls back to the tier alone. For example, tier 50 and
                    // 48 users gives -1, so nothing is removed; a negative keeping count matches
                    // neither branch.
                    limit = cntLicense - licenseTier + 1;
                    log.warn("api call default tier exceed : {}", limit);
                    // This guard is needed only here because the limit can be zero or negative. In
                    // the branches above the conditions already make it at least 1.
                    if (limit > 0) {
                        removeLicenseGroupUser(licenseGroup, limit, licenseEntity, loginUser);
                    }
                }
            }
            // The stored license count is refreshed whenever the group matched, whether or not any
            // user was removed.
            activateObjectsService.refreshLicenseCnt();
        }
    }

    /**
     * Chooses up to limit members of the license group and removes them, in the order of the
     * last-login query's rows.
     */
    private void removeLicenseGroupUser (String licenseGroup, int limit, LicenseEntity licenseEntity, String loginUser) {
        // The isNotLoginInLicense setting is passed to the query, which returns rows that carry a
        // "user_name" key.
        List<Map<String, Object>> results = commonDbAccessService.getLastLoginInfoList(licenseEntity.getIsNotLoginInLicense(), licenseGroup);
        Stack<String> removeUserList = new Stack();
        List<String> canuseUsers = new ArrayList<>();

        for (Map<String, Object> row : results) {
            if (row.containsKey("user_name")) {
                Object userName = row.get("user_name");
                // Rows without a String user_name are skipped. The login user, who was just added,
                // is never a candidate.
                if (userName instanceof String && !userName.equals(loginUser)) {
                    canuseUsers.add((String) userName);
                }
            }
        }

        // Users matching an exclude entity are filtered out by the service, so fewer candidates
        // than limit may remain.
        List<String> filteredCanUseUsers = this.activateObjectsService.filterRemoveUsersByExcludeEntity(canuseUsers);

        // Math.min caps the sublist at the number of candidates. For example, a limit of 6 with 4
        // filtered candidates removes 4, and an empty list removes none.
        removeUserList.addAll(filteredCanUseUsers.subList(0, Math.min(limit, filteredCanUseUsers.size())));

        // The removal and its history log run together, and a failure in either is logged and
        // swallowed, so the caller's assignment still reports success.
        try {
            this.activateObjectsService.removeUserFromGroup(removeUserList, licenseGroup);
            // The number logged is the size of the planned removal list.
            this.systemHistoryService.insertExecuteMaintainLicenseCountsLog(removeUserList.size()); //라이선스 유지 수 , 차감
            log.warn("api call removeUserList.size() : {}", removeUserList.size());
        } catch (Exception e) {
            // The removal failure is logged only and is not reported to the caller.
            log.error("AutoLoginService.removeLicenseGroupUser : ", e);
        }

    }



}
