/*
 * Serves a JSON REST API for group handling: searching group and member names, choosing the source
 * and target groups kept on a stored license entity, counting their members, keeping a list of
 * saved user groups, creating groups and moving users between groups. The license entity returned
 * by activateObjectsService.getLicense() is the shared state. setGroupMapping, setSourceGroup and
 * setTargetGroup write its group names. validateUser and the two stat endpoints read those names,
 * and the stat endpoints write counts and timestamps back with save(). setGroupMapping and
 * setUserGroups call groupMatchCheck directly and treat a first element of "No Matches" as not
 * found.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.db.CommonDbAccessService;
import kr.calvilia.luffy.entity.GroupList;
import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.MoveGroup;
import kr.calvilia.luffy.services.ActivateObjectsService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounted under /groups; each endpoint reads and writes JSON unless it returns a plain String.
 */
@Path("/groups")
@Consumes({ "application/json" })
@Produces({ "application/json" })
@Named("GroupResource")
public class GroupResource implements Serializable {

	// Needed because the class implements Serializable; only the two static members are excluded
	// from serialization, as they are static.
	private static final long serialVersionUID = 4123275969789078194L;

	private static final Logger log = LoggerFactory.getLogger(GroupResource.class);
	// One shared Gson instance serves createGroup; Gson instances can be used from several request
	// threads at once.
	private static final Gson gson = new Gson();

	// Owns the license entity, the saved group list and group creation and moves; most write
	// endpoints delegate to it.
	private final ActivateObjectsService activateObjectsService;
	@ComponentImport
	private final GroupManager groupManager;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final BandanaManager bandanaManager;
	@ComponentImport
	private final I18nResolver i18n;
	// Runs the direct database queries used for member counts and the saved group mapping list.
	private final CommonDbAccessService commonDbAccessService;
	@ComponentImport
	private final PermissionManager permissionManager;

	/**
	 * Constructor
	 * 
	 * @param activateObjectsService
	 * @param groupManager
	 * @param userAccessor
	 */
	@Inject
	public GroupResource(final ActivateObjectsService activateObjectsService, final GroupManager groupManager,
			final UserAccessor userAccessor, final BandanaManager bandanaManager, final I18nResolver i18n,
			final CommonDbAccessService commonDbAccessService, final PermissionManager permissionManager) {
		// Every collaborator is injected once here, and the resource holds no per-request state in
		// fields.
		this.activateObjectsService = activateObjectsService;
		this.groupManager = groupManager;
		this.userAccessor = userAccessor;
		this.bandanaManager = bandanaManager;
		this.i18n = i18n;
		this.commonDbAccessService = commonDbAccessService;
		this.permissionManager = permissionManager;
	}

	/**
	 * Refuses with 403 a caller who is not a Confluence administrator.
	 */
	private void requireAdmin() {
		// The user comes from the request thread's local, so this check is only meaningful while a
		// request is being handled; makeSample, moveSampleUsers and moveUser call it before doing
		// anything else.
		if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
	}

	/**
	 * Get group list
	 * 
	 * @return list of groups
	 * @throws Exception
	 */
	@GET
	@Path("/search")
	public Response getGroupList(@QueryParam("search") String search) throws Exception {

		// search 값이 없으면 모든 그룹 이름 리턴
		search = (search == null) ? "" : search;
		// Matching is a case-sensitive substring test: search "dev" keeps "developers" and
		// "webdev" but not "Dev-team".
		ArrayList<String> result = new ArrayList<String>();

		final Pager<Group> groups = groupManager.getGroups();
		for (Group group : groups) {
			final String groupName = group.getName();
			if (!"".equals(search)) {
				if (groupName.contains(search))
					result.add(groupName);
			} else {
				result.add(groupName);
			}
		}

		// An empty result is replaced by the single entry "No Matches", so callers never receive
		// an empty list.
		if (result.size() == 0)
			result.add("No Matches");

		return Response.ok(result).build();
	}

	/**
	 * Get username list
	 * 
	 * @return validate user
	 * @throws Exception
	 */
	@GET
	@Path("/search/username")
	public Response validateUser(@QueryParam("username") String username) throws Exception {
		// search 값이 없으면 모든 사용자 이름 리턴
		username = (username == null) ? "" : username;
		ArrayList<String> result = new ArrayList<String>();

		// Only members of the license's source and target groups are candidates, so names outside
		// both groups never match.
		LicenseEntity entity = activateObjectsService.getLicense();
		String sourceGroup = entity.getSourceGroup();
		String targetGroup = entity.getTargetGroup();
		List<String> userList = userAccessor.getMemberNamesAsList(groupManager.getGroup(sourceGroup));
		List<String> targetList = userAccessor.getMemberNamesAsList(groupManager.getGroup(targetGroup));

		// Target members are appended after source members; a user who belongs to both groups is
		// listed twice.
		userList.addAll(targetList);

		for (String user : userList) {
			if (!"".equals(username)) {
				// Pattern.quote makes the input literal and matches() must cover the whole name,
				// so this is a prefix test: "an" matches "anna" and "an.b", while "a.b" does not
				// match "axb".
				if (user.matches(Pattern.quote(username) + "(.*)"))
					result.add(user);
			} else {
				result.add(user);
			}

		}
		if (result.size() == 0)
			result.add("No Matches");

		return Response.ok(result).build();
	}

	/**
	 * Get license (Source group)
	 * 
	 * @return group name, count, day
	 */
	@GET
	@Path("/stat/source")
	public Response getSourceStat() {
		log.debug("count::::::::::::::: Start :::::::::::::::::");
		LicenseEntity entity = activateObjectsService.getLicense();
		String sourceGroup = entity.getSourceGroup();
		int sourceCnt = 0;
		long start = System.currentTimeMillis();
		// Timed only for the info log; the count comes from the database service rather than the
		// group manager.
		sourceCnt = getSourceCnt(sourceGroup);
		long end = System.currentTimeMillis();
		log.info("## Run time(/stat/source) : " + (end - start) / 1000.0);

		// Minute precision in the server's default time zone; the same string is both persisted
		// and returned.
		String day = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date());

		entity.setCountSourceGroup(sourceCnt);
		entity.setCountSourceDate(day);
		// Persists the count and time so the last result stays stored on the license entity.
		entity.save();

		Map<String, Object> sourceMap = new HashMap<String, Object>();
		sourceMap.put("name", sourceGroup);
		sourceMap.put("count", sourceCnt);
		sourceMap.put("day", day);
		return Response.ok(sourceMap).build();
	}

	// Shared by both stat endpoints: a null or empty group name yields 0 without querying, and any
	// query failure is rethrown as IllegalStateException, so the caller's save never runs.
	private int getSourceCnt(String sourceGroup) {
		int sourceCnt = 0;
		log.warn("getSourceCnt::::::::::::::: call  :::::::::::::::::");
		log.warn("sourceGroup::::::::::::::: call  :::::::::::::::::" + sourceGroup);
		if (sourceGroup != null && !"".equals(sourceGroup)) {
			try {
				sourceCnt = commonDbAccessService.getGroupUserCount(sourceGroup);
			} catch (Exception e) {
				log.warn("getSourceCnt::::::::::::::: call  :::::::::::::::::");
				throw new IllegalStateException(e);
			}
		}
		log.warn("sucess ::::::::;");
		log.warn("sourceCnt ::::::::" + sourceCnt);
		return sourceCnt;
	}

	/**
	 * Get license (Target group)
	 * 
	 * @return group name, count, day
	 */
	@GET
	@Path("/stat/canuse")
	public Response getCanuseStat() {
		log.debug("getCanuseStat start ::::::::::::::::::::");
		LicenseEntity entity = activateObjectsService.getLicense();
		log.debug("entity ::::::::::::::::::::" + entity);

		String targetGroup = entity.getTargetGroup();
		long start = System.currentTimeMillis();
		// Reuses the source counter for the target group, so the same rules apply: an unset target
		// gives a count of 0.
		int targetCnt = getSourceCnt(targetGroup);
		long end = System.currentTimeMillis();
		log.info("## Run time(/stat/canuse) : " + (end - start) / 1000.0);

		String day = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date());

		entity.setCountCanuseGroup(targetCnt);
		entity.setCountCanuseDate(day);
		entity.save();

		Map<String, Object> sourceMap = new HashMap<String, Object>();
		sourceMap.put("name", targetGroup);
		sourceMap.put("count", targetCnt);
		sourceMap.put("day", day);

		return Response.ok(sourceMap).build();
	}

	/**
	 * Add target group to AO table
	 * 
	 * @return OK
	 */
	@POST
	@Path("/target")
	public Response setTargetGroup(String group) {
		// Null and "" are both refused; the group is stored without checking that it exists,
		// unlike setGroupMapping.
		if (StringUtils.isEmpty(group)) {
			throw new IllegalArgumentException("group must not be null.");
		}
		activateObjectsService.setTargetGroup(group);
		return Response.ok(group).build();
	}

	/**
	 * Add source group to AO table
	 * 
	 * @return OK
	 */
	@POST
	@Path("/source")
	public Response setSourceGroup(String group) {
		if (StringUtils.isEmpty(group)) {
			throw new IllegalArgumentException("group must not be null.");
		}
		activateObjectsService.setSourceGroup(group);
		return Response.ok(group).build();
	}

	@GET
	@Path("/make/sample")
	public String makeSample() {
		requireAdmin();
		for (int i = 0; i < 32000; i++) {
			try {
				// %03d pads to at least three digits: i = 7 gives "user007", while i = 1234 gives
				// "user1234". The loop ends at "user31999".
				String s = String.format("%03d", i);
				String name = "user" + s;
				ConfluenceUserImpl u = new ConfluenceUserImpl(name, name, name + "@test.com");
				userAccessor.createUser(u, Credential.unencrypted("1234"));
				log.warn("\n " + name);
				// At 400 ms per user, the full 32000 iterations take about 12800 seconds, and the
				// request stays open for that long.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops the loop; other failures, such as an
				// existing name, are logged and the loop moves to the next number.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		return null;
	}

	@GET
	@Path("/move/sample")
	public String moveSampleUsers() throws InterruptedException {
		requireAdmin();
		for (int i = 0; i < 32000; i++) {
			String s = String.format("%03d", i);
			String name = "user" + s;
			try {
				Thread.sleep(100);
				// Uses the same generated names as makeSample and adds each user to the group
				// named "active".
				groupManager.addMembership(groupManager.getGroup("active"), userAccessor.getUserByName(name));
				// Logs a progress line at i = 0, 50, 100 and so on; an InterruptedException from
				// the sleep ends the request, because only membership failures are caught.
				if (i % 50 == 0) {
					log.warn("count user move " + i + " name");
				}
			} catch (IllegalArgumentException | EntityException e) {
				log.error(e.getMessage());
			}

		}

		return null;
	}

	@GET
	@Path("/move/user")
	public String moveUser(@QueryParam("userName") final String userName) {
		requireAdmin();
		try {
			groupManager.addMembership(groupManager.getGroup("active"), userAccessor.getUserByName(userName));
			return "Done";
		} catch (EntityException e) {
			// A membership failure is returned as the response text with a success status, not as
			// an error status.
			return e.getMessage();
		}
	}

	/**
	 * Update source group/target group to AO table
	 * 
	 * @return OK
	 */
	@PUT
	@Path("/setGroupMapping")
	public Response setGroupMapping(License license) throws Exception {

		if (ObjectUtils.isEmpty(license)) {
			throw new IllegalArgumentException("group must not be null.");
		}

		// Records the caller's name under a global key before any validation, so it is stored even
		// when both groups turn out to be invalid.
		final ConfluenceUser adminUser = AuthenticatedUserThreadLocal.get();
		bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "kr.calvilia.luffy.entity.admin.user",
				adminUser.getName());

		HashMap map = new HashMap();
		try {
			// An empty source name skips this side, and its key is then absent from the response.
			// "00" marks a stored group and "99" a name with no exact match.
			if (!license.getSourceGroup().equals("")) {
				final Response resSource = groupMatchCheck(license.getSourceGroup());
				ArrayList<String> resultSource = (ArrayList<String>) resSource.getEntity();

				// groupMatchCheck puts either the matched name or "No Matches" at index 0, so
				// checking the first element is enough.
				if (!resultSource.get(0).equals("No Matches")) {
					activateObjectsService.setSourceGroup(license.getSourceGroup());
					map.put("souceGroup", "00"); // :성공
				} else {
					map.put("souceGroup", "99"); // :유효하지않은값
				}
			}

			if (!license.getTargetGroup().equals("")) {
				final Response resTarget = groupMatchCheck(license.getTargetGroup());
				ArrayList<String> resultTarget = (ArrayList<String>) resTarget.getEntity();

				if (!resultTarget.get(0).equals("No Matches")) {
					activateObjectsService.setTargetGroup(license.getTargetGroup());
					map.put("targetGroup", "00"); // :성공
				} else {
					map.put("targetGroup", "99"); // :유효하지않은값
				}
			}

		} catch (Exception e) {
			log.error("Unhandled exception occurred whild update setGroupMapping.", e);
			throw e;
		}

		return Response.ok(map).build();
	}

	/**
	 * Check whether a group with exactly the given name exists
	 * 
	 * @return list with the matching group name, or "No Matches"
	 * @throws Exception
	 */
	@GET
	@Path("/checkGroupMatch")
	public Response groupMatchCheck(@QueryParam("search") String search) throws Exception {

		search = (search == null) ? "" : search;

		ArrayList<String> result = new ArrayList<String>();

		final Pager<Group> groups = groupManager.getGroups();

		for (Group group : groups) {
			final String groupName = group.getName();

			// Exact, case-sensitive comparison; the loop stops at the first hit, so the list holds
			// at most one name.
			if (Objects.equals(groupName, search)) {
				result.add(groupName);
				break;
			}

		}

		if (result.size() == 0)
			result.add("No Matches");

		return Response.ok(result).build();
	}

	/**
	 * Get save user groups
	 * 
	 * @return list of groups
	 * @throws Exception
	 */
	@GET
	@Path("/source")
	public Response getUserGroupSource() throws Exception {

		// Read straight from the database service; the shape of each map is set by that service.
		List<Map<String, Object>> results = commonDbAccessService.getGroupMappingList();

		return Response.ok(results).build();
	}

	/**
	 * Update save user groups to AO table
	 * 
	 * @return OK
	 */
	@POST
	@Path("/save")
	public Response setUserGroups(GroupList groupList) throws Exception {

		if (ObjectUtils.isEmpty(groupList)) {
			throw new IllegalArgumentException("group must not be null.");
		}

		HashMap map = new HashMap();
		try {
			if (!groupList.getUserGroupName().equals("")) {
				final Response resSource = groupMatchCheck(groupList.getUserGroupName());
				ArrayList<String> resultSource = (ArrayList<String>) resSource.getEntity();

				// Two checks must both pass before the name is saved: the group must exist, and
				// checkAddGroupList must approve it. Either failure reports "99".
				if (!resultSource.get(0).equals("No Matches")) {
					boolean rst = activateObjectsService.checkAddGroupList(groupList.getUserGroupName());
					if (rst) {
						activateObjectsService.setGroupListUserGroupName(groupList.getUserGroupName());
						map.put("souceGroup", "00"); // :성공
					} else {
						map.put("souceGroup", "99"); // :유효하지않은값
					}
				} else {
					map.put("souceGroup", "99"); // :유효하지않은값
				}
			}

		} catch (Exception e) {
			log.error("Unhandled exception occurred whild update save user groups.", e);
			throw e;
		}

		return Response.ok(map).build();
	}

	/**
	 * Delete user group to AO table
	 * 
	 * @return OK
	 */
	@POST
	@Path("/del")
	public Response delUserGroup(GroupList groupList) throws Exception {

		if (ObjectUtils.isEmpty(groupList)) {
			throw new IllegalArgumentException("group must not be null.");
		}

		try {
			// Records the calling user's name under the same global key as setGroupMapping before
			// deleting.
			final ConfluenceUser adminUser = AuthenticatedUserThreadLocal.get();
			bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "kr.calvilia.luffy.entity.admin.user",
					adminUser.getName());
			// An empty name deletes nothing, but the request still returns 200 with no body.
			if (!groupList.getUserGroupName().equals("")) {
				activateObjectsService.delGroupList(groupList.getUserGroupName());
			}
		} catch (Exception e) {
			log.error("Unhandled exception occurred whild update save user groups.", e);
			throw e;
		}

		return Response.ok().build();
	}

	/**
	 * Flexible User License Create Group API. Post param : groupName
	 * 
	 * @return Group object
	 */
	@POST
	@Path("/group")
	public Response createGroup(String groupName) {
		try {

			// Check exception
			if (groupName == null || groupName.isEmpty()) {
				// A missing name is reported as text with status 200, not as an error status.
				return Response.ok("groupName is null").build();
			}

			Group createdGroup = activateObjectsService.createGroup(groupName);

			// The created group is serialized to a JSON string here, not converted by the JAX-RS
			// provider.
			return Response.ok(gson.toJson(createdGroup)).build();
		} catch (Exception e) {
			log.error("createGroup error : ", e);
			// Any failure during creation becomes a bare 400 with no body; the cause is only in
			// the log.
			return Response.status(400).build();
		}
	}

	/**
	 * Search group member count API. Get param : groupName
	 * 
	 * @return {group, size}
	 */
	@GET
	@Path("/group/member/count")
	public Response getGroupMemberCount(@QueryParam("groupName") String groupName) {
		try {

			List<Map<String, String>> result = new ArrayList<>();

			int groupSize = 0;

			Group searchGroup = userAccessor.getGroup(groupName);

			// An unknown group gives 400 with no body.
			if (!ObjectUtils.isEmpty(searchGroup)) {
				List<String> groupMemberNames = userAccessor.getMemberNamesAsList(searchGroup);
				groupSize = groupMemberNames.size();

				Map<String, String> group = new HashMap<String, String>();

				group.put("group", groupName);
				// The size is sent as a string inside a one-element list: a group with 3 members
				// gives [{"group":"g","size":"3"}].
				group.put("size", String.valueOf(groupSize));

				result.add(group);
			} else {
				return Response.status(400).build();
			}
			return Response.ok(result).build();
		} catch (Exception e) {
			return Response.status(400).build();
		}
	}

	/**
	 * User move group to group API. Post param : MoveGroup
	 * 
	 * @return result set of the move
	 */
	@POST
	@Path("/move/group")
	public Response moveGroupToGroup(MoveGroup moveGroup) {
		try {
			List<String> sourceGroupList = moveGroup.getSourceGroup();
			String destiGroupName = moveGroup.getDestiGroup();

			// An empty source list or a missing destination gives 400. A null body or null list
			// fails here, is caught below and gives 500.
			if (sourceGroupList.size() == 0 || destiGroupName == null || destiGroupName.isEmpty()) {
				return Response.status(400).build();
			}

			Set<String> result = activateObjectsService.moveUsersGroupToGroup(sourceGroupList, destiGroupName);

			return Response.ok(result).build();
		} catch (Exception e) {
			// Failures are logged only at debug level and returned as a bare 500.
			log.debug("Flexible User License Move Group API Exception", e);
			return Response.status(500).build();
		}
	}
}
