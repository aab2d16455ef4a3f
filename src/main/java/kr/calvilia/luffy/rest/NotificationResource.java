/*
 * Serves JSON REST endpoints under /notification that manage the targets of the license user count
 * alert and the schedule of the alert job. Storage and validation go to ActivateObjectsService,
 * and changes are recorded through SystemHistoryService. Each write that logs history takes the
 * acting user from AuthenticatedUserThreadLocal. Saving or updating a setup that is in use
 * registers the user count job again from the stored entity. runJobNow sends the over-limit email
 * only when the setup is in use, at least one target exists and the license-consuming user count
 * has reached the limit. The lookup endpoints filter stored email targets or user names and return
 * a "No Matches" placeholder when nothing is found.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.Noti;
import kr.calvilia.luffy.entity.NotiEntity;
import kr.calvilia.luffy.entity.NotiSetup;
import kr.calvilia.luffy.entity.NotiSetupEntity;
import kr.calvilia.luffy.services.ActivateObjectsService;
import kr.calvilia.luffy.services.SystemHistoryService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 1. 클래스 명 : NotificationResource 2. 개요 : 라이센스 사용자 수 알림 서비스 REST API
 * 
 **/
@Path("/notification")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Named ("NotificationResource")
public class NotificationResource {

	private static final Logger log = LoggerFactory.getLogger(NotificationResource.class);
	// Shared serializer for the endpoints that return a ready-made JSON string as the entity,
	// instead of letting the JAX-RS provider serialize the object.
	private static final Gson gson = new Gson();
	private final ActivateObjectsService activateObjectsService;
	private final SystemHistoryService systemHistoryService;

	// UserAccessor is a host application component that the Atlassian spring scanner imports into
	// the plugin context.
	@ComponentImport
	private final UserAccessor userAccessor;

	@Inject
	public NotificationResource(final ActivateObjectsService activateObjectsService, SystemHistoryService systemHistoryService, final UserAccessor userAccessor) {
		this.activateObjectsService = activateObjectsService;
		this.systemHistoryService = systemHistoryService;
		this.userAccessor = userAccessor;
	}

	/**
	 * 
	 * 1. 메소드명 : saveNoti() 2. 메소드 설명 : 알림 환경설정 정보 저장 API
	 *
	 **/
	@POST
	@Path ("/save/noti")
	public Response saveNoti(Noti noti) throws Exception {
		// Only "canAdd" leads to a save and a history entry, and "existed" is reported back. Any
		// other status returns an empty list and stores nothing.
		String validationCheck = activateObjectsService.validateNoti(noti);
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		ArrayList<String> result = new ArrayList<>();

		if (validationCheck.equals("canAdd")) {
			activateObjectsService.setNoti(noti);
			systemHistoryService.insertNotiTargetChangeLog(currentUser.getName(), "add", noti.getNotificationType(), noti.getNotificationTarget());
		}
		else if (validationCheck.equals("existed")) {
			result.add("existed");
		}

		// The body is an empty list after a successful add and ["existed"] for a duplicate, so
		// clients check for that element rather than the HTTP status.
		return Response.ok(result).build();
	}

	/**
	 *
	 * 1. 메소드명 : saveNotiSetup
	 * 2. 메소드 설명 : 대상자 별 Job Setup 정보 저장
	 * 3. 특이사항 : 최초 저장
	 **/
	@POST
	@Path ("/save/notiSetup")
	public Response saveNotiSetup(final NotiSetup notiSetup) throws Exception {
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		// The previous setup is read before setNotiSetup overwrites it, so the schedule change log
		// can compare the old and new values.
		NotiSetupEntity prevEntity = activateObjectsService.getNotiSetup();
		NotiSetupEntity entity = activateObjectsService.setNotiSetup(notiSetup);

		// The job is registered only when the saved setup is in use. When it is not in use, no job
		// call is made here.
		if (entity.getInUse()) {
			activateObjectsService.setUserCountJob(entity);
		}

		systemHistoryService.insertNotiScheduleChangeLog(currentUser.getName(), prevEntity, entity);
		return Response.ok().build();
	}

	/**
	 *
	 * 1. 메소드명 : updateNotiSetup
	 * 2. 메소드 설명 : 대상자 별 Job Setup 정보 저장
	 * 3. 특이사항 : update 처리.
	 **/
	@PUT
	@Path ("/save/notiSetup")
	public Response updateNotiSetup(NotiSetup notiSetup) throws Exception {
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		// Unlike saveNotiSetup, the earlier state is not captured, and the history entry records
		// only the resulting inUse flag.
		NotiSetupEntity entity = activateObjectsService.updateNotiSetup(notiSetup);

		if (entity.getInUse()) {
			activateObjectsService.setUserCountJob(entity);
		}

		systemHistoryService.insertNotiSetupChangeLog(confluenceUser.getName(), entity.getInUse());
		return Response.ok().build();
	}

	/**
	 *
	 * 1. 메소드명 : runJobNow
	 * 2. 메소드 설명 : 알림 job 즉시 실행
	 **/
	@GET
	@Path ("/run/job")
	public Response runJobNow() throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		log.warn("sec.log Notification run job for test");

		try {
			NotiSetupEntity notiSetupEntity = activateObjectsService.getNotiSetup();
			NotiEntity[] notiEntities = activateObjectsService.getNotiEntity();
			int cntLicense = userAccessor.countLicenseConsumingUsers();

			try {
				// Example: with inUse true, one target, a limit of 50 and 52 license users, the
				// email is sent for 50 and the body is {result:true, message:52}. With 49 users
				// the request falls through to {result:false, message:49}.
				if (notiSetupEntity.getInUse() && notiEntities.length > 0 && cntLicense >= notiSetupEntity.getNotiLimit()) {
					activateObjectsService.overUsersSendEmail(notiSetupEntity.getNotiLimit());
					result.put("result", true);
					result.put("message", cntLicense);
					return Response.ok(result).build();
				}
			} catch (Exception e) {
				// The exception is logged and rethrown, so the outer catch turns it into result
				// false and the request still answers with HTTP 200.
				log.warn("Notification runJob log\n" + e.getMessage());
				throw e;
			}

			result.put("result", false);
			result.put("message", cntLicense);
		} catch (Exception e) {
			result.put("result", false);
			// The message holds the exception object itself, which the JAX-RS provider serializes
			// into the body.
			result.put("message", e);
		}

		// Every path returns HTTP 200, so callers must read the result field to tell success from
		// failure.
		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : removeNoti() 2. 메소드 설명 : 알림 환경설정 정보 삭제 API
	 *
	 **/
	@POST
	@Path ("/remove/noti")
	public Response removeNoti(Noti noti) throws Exception {
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		NotiEntity[] entity = activateObjectsService.removeNotiTarget(noti.getNotificationTarget());
		ArrayList<String> result = new ArrayList<>();

		// An empty array from removeNotiTarget is reported as "failed", and in that case no
		// history entry is written.
		if (entity.length == 0) {
			result.add("failed");
		} else {
			result.add("success");
			systemHistoryService.insertNotiTargetChangeLog(currentUser.getName(), "remove", noti.getNotificationType(), noti.getNotificationTarget());
		}

		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : getNotificationList() 2. 메소드 설명 : 알림 등록자 List API
	 *
	 **/
	@GET
	@Path ("/get/list")
	public Response getNotificationList(@QueryParam ("searchType") int searchType) throws Exception {
		// searchType is passed on unchanged. Because it is a primitive int, it arrives as 0 when
		// the query parameter is absent.
		NotiEntity[] entity = activateObjectsService.getNotiEntity(searchType);
		List<Noti> notiList = new ArrayList<>();

		// A null array from the service yields the JSON string "[]".
		if (entity != null) {
			for (NotiEntity notiEntity : entity) {
				notiList.add(NotiEntity.convert(notiEntity));
			}
		}

		return Response.ok(gson.toJson(notiList)).build();
	}

	/**
	 * 
	 * 1. 메소드명 : getNotification() 2. 메소드 설명 : 알림 리스트 비어있는 여부 체크 API
	 *
	 **/
	@GET
	@Path ("/get/notification")
	public Response getNotification() throws Exception {
		// Uses the same no-argument getNotiEntity that runJobNow checks before sending mail.
		NotiEntity[] entity = activateObjectsService.getNotiEntity();
		List<Noti> notiList = new ArrayList<>();

		if (entity != null) {
			for (NotiEntity notiEntity : entity) {
				notiList.add(NotiEntity.convert(notiEntity));
			}
		}

		boolean notiIsEmpty;
		// The body is JSON true when no targets are stored and false otherwise.
		if (!notiList.isEmpty()) {
			notiIsEmpty = false;
		} else {
			notiIsEmpty = true;
		}

		return Response.ok(gson.toJson(notiIsEmpty)).build();
	}
	
    /**
     * 
     * 1. 메소드명 : getNotiSetupAPI 2. 메소드 설명 : 알림 설정 환경 체크 API
     *
     **/
  @GET
  @Path ("/get/notiSetup")
  public Response getNotiSetupAPI() {
    NotiSetupEntity entity = activateObjectsService.getNotiSetup();

    return Response.ok(gson.toJson(NotiSetup.convert(entity))).build();
  }

	/**
	 * 
	 * 1. 메소드명 : saveNotification() 2. 메소드 설명 : 알림 환경설정 정보 저장 API
	 *
	 **/
	@POST
	@Path ("/save/notification")
	public Response saveNotification(final NotiSetup notiSetup) throws Exception {
		// Stores the setup only, with no job registration and no history entry, unlike
		// saveNotiSetup.
		activateObjectsService.setNotiSetup(notiSetup);

		return Response.ok().build();
	}

	/**
	 * 
	 * 1. 메소드명 : getNotificationSettings() 2. 메소드 설명 : 알림 환경설정 정보 가져오기 API
	 *
	 **/
	@GET
	@Path ("/get/notificationSettings")
	public Response getNotificationSettings() {
		NotiSetupEntity nEntity = activateObjectsService.getNotiSetup();
		LicenseEntity lEntity = activateObjectsService.getLicense();
		List<Integer> trigger = new ArrayList<>();

		// The body is a two-element list in fixed order, [notiLimit, lastLogin], which clients
		// read by position.
		trigger.add(nEntity.getNotiLimit());
		trigger.add(lEntity.getLastLogin());

		return Response.ok(gson.toJson(trigger)).build();
	}

	/**
	 * 
	 * 1. 메소드명 : validateEmail() 2. 메소드 설명 : 이메일 검증 API
	 *
	 **/

	@GET
	@Path ("/search/email")
	public Response validateEmail(@QueryParam ("email") String email) {
		email = (email == null) ? "" : email;
		ArrayList<String> result = new ArrayList<>();
		NotiEntity[] entity = activateObjectsService.getNotiList(3); // 3 : email
		List<String> emailList = new ArrayList<>();
		if (entity != null) {
			for (NotiEntity notiEntity : entity) {
				emailList.add(notiEntity.getNotificationTarget());
			}
		}

		for (String eList : emailList) {
			if (Objects.equals(eList, email) && !StringUtils.isWhitespace(email)) {
				result.add(eList);
			}
		}

		// The "No Matches" placeholder shares the list with real results, so clients compare the
		// first element against it.
		if (result.isEmpty()) {
			result.add("No Matches");
		}

		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : emailAutocomplete() 2. 메소드 설명 : 이메일 자동완성 API
	 *
	 **/
	@GET
	@Path ("/email/autocomplete")
	public Response emailAutocomplete(@QueryParam ("email") String email) {
		email = (email == null) ? "" : email;
		ArrayList<String> result = new ArrayList<>();
		NotiEntity[] entity = activateObjectsService.getNotiList(3); // 3 : email
		List<String> emailList = new ArrayList<>();
		if (entity != null) {
			for (NotiEntity notiEntity : entity) {
				emailList.add(notiEntity.getNotificationTarget());
			}
		}

		for (String eList : emailList) {
			if (!("".equals(email)) && eList.contains(email)) {
				result.add(eList);
			}
		}

		if (result.isEmpty()) {
			result.add("No Matches");
		}

		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : validateUser() 2. 메소드 설명 : 계정 자동완성 API
	 *
	 **/
	@GET
	@Path ("/search/user")
	public Response validateUser(@QueryParam ("userName") String userName) {
		userName = (userName == null) ? "" : userName;
		List<String> users = userAccessor.getUserNamesWithConfluenceAccess();
		ArrayList<String> result = new ArrayList<>();

		// With a non-empty name, each user containing it is collected. With an empty name, the
		// first iteration adds "No Matches" and later iterations add nothing.
		for (String user : users) {
			if (!("".equals(userName))) {
				if (user.contains(userName)) {
					result.add(user);
				}
			} else if (result.isEmpty()) {
				result.add("No Matches");
			}
		}

		if (result.isEmpty()) {
			result.add("No Matches");
		}

		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : userCheck() 2. 메소드 설명 : 계정 자동완성 API
	 *
	 **/
	@GET
	@Path ("/UserCheck")
	public Response userCheck(@QueryParam ("userName") String userName) throws Exception {
		userName = (userName == null) ? "" : userName;
		List<String> users = userAccessor.getUserNamesWithConfluenceAccess();
		ArrayList<String> result = new ArrayList<>();

		// Same filtering as validateUser: a case-sensitive substring over user names with
		// Confluence access.
		for (String user : users) {
			if (!("".equals(userName))) {
				if (user.contains(userName)) {
					result.add(user);
				}
			} else if (result.isEmpty()) {
				result.add("No Matches");
			}
		}

		if (result.isEmpty()) {
			result.add("No Matches");
		}

		return Response.ok(result).build();
	}

	/**
	 * 
	 * 1. 메소드명 : getUserName() 2. 메소드 설명 : 존재하는 계정 검증 API
	 *
	 **/
	@GET
	@Path ("/username")
	public Response getUserName(@QueryParam ("username") String userName) throws Exception {
		userName = (userName == null) ? "" : userName;
		// Iterates every user from the pager. Because contains("") is true, an empty name returns
		// all user names here, unlike the other lookups.
		Pager<User> users = userAccessor.getUsers();
		ArrayList<String> result = new ArrayList<>();

		for (User user : users) {
			if (user.getName().contains(userName)) {
				result.add(user.getName());
			}
		}

		if (result.isEmpty()) {
			result.add("No Matches");
		}

		return Response.ok(result).build();
	}

}
