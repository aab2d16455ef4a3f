/*
 * Serves read-only dashboard data under /dashboard: license limit and consumption, registered-user
 * totals, group mapping state and schedule and notification settings. Each handler gathers values
 * from the host license and user services, CommonDbAccessService, ActivateObjectsService and
 * GroupResource into a raw map. The map is wrapped in a FlexResult and returned as Gson JSON with
 * HTTP 200. Failures inside a handler's try block show up in the body as resultCode 400 with the
 * exception message, not in the HTTP status.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.GroupManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.db.CommonDbAccessService;
import kr.calvilia.luffy.entity.FlexResult;
import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.entity.NotiEntity;
import kr.calvilia.luffy.entity.NotiSetupEntity;
import kr.calvilia.luffy.services.ActivateObjectsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/dashboard")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Scanned
public class DashBoardResource implements Serializable{

   private static final Logger log = LoggerFactory.getLogger(DashBoardResource.class);  
   private static final long serialVersionUID = 2L;
   /**
    * Shared, thread-safe serializer for every FlexResult response.
    */
   private final static Gson gson = new Gson();
   
   @ComponentImport
   private final  LicenseService licenseService;
   
   @ComponentImport
   private final UserChecker userChecker;
   
   @ComponentImport
   private final UserAccessor userAccessor;
   
   @ComponentImport
   private final GroupManager groupManager;
   
   private final ActivateObjectsService activateObjectsService;
   
   /**
    * GroupResource is called directly as a Java object; the entities of its Response results are
    * unwrapped and embedded in dashboard data.
    */
   private final GroupResource groupResource;
   
   private final CommonDbAccessService commonDbAccessService;
   
   @Inject
   public DashBoardResource(final LicenseService licenseService,
						    final UserChecker userChecker,
						    final UserAccessor userAccessor,
						    final GroupManager groupManager,
						    final ActivateObjectsService activateObjectsService,
						    final GroupResource groupResource,
						    final CommonDbAccessService commonDbAccessService
						    )
	{
			this.licenseService = licenseService;
			this.userChecker = userChecker;
			this.userAccessor = userAccessor;
			this.groupManager = groupManager;
			this.activateObjectsService = activateObjectsService;
			this.groupResource = groupResource;
			this.commonDbAccessService = commonDbAccessService;
	}
   
   /**
    * 대쉬보드 > 라이선스 제한
    *
    */
   @GET
   @Path("/get/licenseLimit")
   public Response getLicenseLimitInfo() {
	   HashMap hm = new HashMap();
	   FlexResult result = new FlexResult();
	   try {
			// limit is the license's configured maximum user count, while countLicense is the
			// number of users currently consuming a seat, counted live by UserAccessor.
			ConfluenceLicense cl = licenseService.retrieve();
			int limit = cl.getMaximumNumberOfUsers();
			int cntLicense = userAccessor.countLicenseConsumingUsers();	
			
			hm.put("countLicense", cntLicense);
			hm.put("maximumNumberOfUsers", limit);
			
			result.setResultData(hm);
			result.setResultMsg("SUCESS");

	   } catch (Exception e) {
	   		// Only a fixed message is logged; the exception text goes to the client in resultMsg.
	   		log.warn("getLicenseLimit error");
	   		result.setResultCode(400);
	   		result.setResultMsg(e.getMessage());
	   }
	   return Response.ok(gson.toJson(result)).build();
	   
   }
   
	/**
	 * 대쉬보드 > 사용자 현황
	 *
	 */
	@GET
	@Path("/get/registeredUsers")
	public Response getRegisteredUsersInfo() {
		HashMap hm = new HashMap();
   		FlexResult result = new FlexResult();
   		try {
	   		int cntLicense = userAccessor.countLicenseConsumingUsers(); //라이선스 소비 cnt
	   		int registeUsers = commonDbAccessService.getTotalUserCount(); // 사용자 총계
	   		
	   		hm.put("countLicense", cntLicense);
	   		hm.put("countRegisterUsers", registeUsers);

	   		result.setResultData(hm);
	   		result.setResultMsg("SUCESS");
   		} catch (Exception e) {
	   		log.warn("getRegisteredUsersInfo error");
	   		result.setResultCode(400);
	   		result.setResultMsg(e.getMessage());
	   }
       return Response.ok(gson.toJson(result)).build();
	}
	
	/**
	 * 대쉬보드 > 그룹매핑 > 사용자 그룹, 계정상태 보이기 
	 *
	 */
	@GET
	@Path("/get/groupMapping")
	public Response getViewGroupMappingInfo() {
		// getLicense runs before the try, so an exception it throws leaves this method instead of
		// becoming a resultCode 400 body.
		LicenseEntity entity = activateObjectsService.getLicense();
		HashMap hm = new HashMap();
		FlexResult result = new FlexResult();
		try {
		   		// Both GroupResource calls return full Response objects. Only their entities go
		   		// into the result, so their status codes are not looked at.
		   		Response userGroup = groupResource.getSourceStat();
		   		Response LicenseGroup = groupResource.getCanuseStat();
		   		// A key missing from this map simply yields null in the result rather than an
		   		// error.
		   		Map<String, Object> userGroupsMap = commonDbAccessService.getUserGroupsInfo();
		   		
		   		hm.put("userGroup",userGroup.getEntity());
		   		hm.put("userGroupsNames",userGroupsMap.get("userGroupsNames"));
		   		hm.put("userGroupsCount",userGroupsMap.get("userGroupsCount"));
		   		hm.put("licenseGroup", LicenseGroup.getEntity());
		   		// License.convert turns the stored LicenseEntity into the same License type these
		   		// endpoints' request bodies use.
		   		hm.put("boardEntity", License.convert(entity));
		   		
		   		result.setResultData(hm);
			 	result.setResultMsg("SUCESS");
			 	
		   } catch (Exception e) {
			   log.warn("getGroupMappingInfo error");
		   		result.setResultCode(400);
		   		result.setResultMsg(e.getMessage());
		   }
	   return Response.ok(gson.toJson(result)).build();
	}
	
	@GET
	@Path("/get/scheduleSettings")
	public Response getViewRemoveLicensedGroupInfo() { //스케줄 설정
		// These three lookups and the target loop below run outside the try, so their exceptions
		// are not converted into a 400 result.
		LicenseEntity entity = activateObjectsService.getLicense();
		NotiSetupEntity notiSetupEntity = activateObjectsService.getNotiSetup();
		NotiEntity[] notiEntity = activateObjectsService.getNotiEntity();
		
		List<String> groupTarget = new ArrayList<>();
        List<String> userTarget = new ArrayList<>();
        List<String> otherEmailTarget = new ArrayList<>();
		
        String notiGroupInfo = "";
        String notiUserInfo = "";
        String notiOtherEmailInfo = "";
        
        // Sorts each notification target into the group, user or other-email list by type 1, 2 or
        // 3. Any other type is dropped, and order within each list follows the array.
        for(NotiEntity ne : notiEntity) {
			if(ne.getNotificationType() == 1) {
				groupTarget.add(ne.getNotificationTarget());
			}else if(ne.getNotificationType() == 2) {
				userTarget.add(ne.getNotificationTarget());
			}else if(ne.getNotificationType() == 3) {
				otherEmailTarget.add(ne.getNotificationTarget());
			}
		}
        
        // first target plus the number of remaining targets
        if(groupTarget.size() >0) notiGroupInfo =  groupTarget.get(0)+"_"+(groupTarget.size()-1);
        // For example, user targets [u1, u2, u3] give "u1_2", a single target gives "u1_0", and an
        // empty list leaves "".
        if(userTarget.size() >0) notiUserInfo =  userTarget.get(0)+"_"+(userTarget.size()-1);
        if(otherEmailTarget.size() >0) notiOtherEmailInfo =  otherEmailTarget.get(0)+"_"+(otherEmailTarget.size()-1);
        
        
       
		HashMap hm = new HashMap();
		FlexResult result = new FlexResult();
		// The target group is read through a second getLicense call rather than from entity.
		String canuseGroup = activateObjectsService.getLicense().getTargetGroup();

		try {

	   		// Only the size of the removal-candidate list is reported. The list is computed from
	   		// the target group and the stored license's last-login setting and not-logged-in flag.
	   		List<String> removeUserListInfo = commonDbAccessService.getRemoveUserListInfo(canuseGroup,entity.getLastLogin(),entity.getIsNotLogin());
	   		int removeUsersCount = removeUserListInfo.size();
	   		
	   		// The same usable-group status is also embedded by the group mapping endpoint.
	   		Response LicenseGroup = groupResource.getCanuseStat();

			
	   		hm.put("boardEntity", License.convert(entity));
	   		hm.put("removeUsersCount",removeUsersCount);
	   		hm.put("licenseGroup", LicenseGroup.getEntity());
	   		
	   		// A null notification setup fails here, inside the try, and is therefore reported as
	   		// resultCode 400.
	   		hm.put("emailInuse", notiSetupEntity.getInUse());
	   		hm.put("emailScheduleHour", notiSetupEntity.getScheduleHour());
            hm.put("emailScheduleInterval", notiSetupEntity.getScheduleInterval());
            hm.put("emailNotiLimit", notiSetupEntity.getNotiLimit());
            hm.put("notiGroupInfo", notiGroupInfo);
            hm.put("notiUserInfo", notiUserInfo);
            hm.put("notiOtherEmailInfo", notiOtherEmailInfo);
			  
			result.setResultData(hm);
			result.setResultMsg("SUCESS");

	   } catch (Exception e) {
	   		log.warn("getScheduleSettingsInfo error");
	   		result.setResultCode(400);
	   		result.setResultMsg(e.getMessage());
	   }
	   return Response.ok(gson.toJson(result)).build();	  
	}
}
