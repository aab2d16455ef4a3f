/*
 * Exposes REST endpoints under /auto-login that hand a JSON-bound License to AutoLoginService to
 * switch auto-login and license-keeping on or off and to save their settings, plus one read of the
 * host license's user limit. The two on/off endpoints also write an audit entry through
 * SystemHistoryService naming the current user. The two config endpoints report their outcome
 * through a result code in the JSON body, not the HTTP status.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.services.AutoLoginService;
import kr.calvilia.luffy.services.SystemHistoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/auto-login")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Named("AutoLoginResource")
public class AutoLoginResource implements Serializable {

    private static final long serialVersionUID = 4123275969789078194L;

    private static final Logger log = LoggerFactory.getLogger(AutoLoginResource.class);
    /**
     * One Gson instance is shared by all requests; Gson is thread-safe, so reuse needs no locking.
     */
    private final static Gson gson = new Gson();

    /**
     * Marked for import from the host application's components, unlike the two services below.
     */
    @ComponentImport
    private final LicenseService licenseService;

    private final AutoLoginService autoLoginService;
    private final SystemHistoryService systemHistoryService;

    /**
     * The class keeps no mutable state beyond these final collaborators, so one instance can serve
     * concurrent requests.
     */
    public AutoLoginResource(AutoLoginService autoLoginService,
                             LicenseService licenseService, SystemHistoryService systemHistoryService)
    {
        this.autoLoginService = autoLoginService;
        this.licenseService = licenseService;
        this.systemHistoryService = systemHistoryService;
    }

    @PUT
    @Path("/")
    public Response updateAutoLoginStatus(final License license) {
        // The service update runs before the audit insert, so a failed update leaves no history
        // entry. An exception from either step ends as an empty 500 response, including one raised
        // at getName when no user is bound to the thread.
        try {
            // audit log : 시스템 내 사용자 정보 -> 사용자 비활성화 시 표시설정
            final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // 전체 사용 여부, 사용일때 실행 트리거
            this.autoLoginService.updateAutoLoginStatus(license);
            // Records the requested isAutoLogin value as sent, not a value read back after the
            // update.
            this.systemHistoryService.insertAutoLoginSetupInuseChangeLog(currentUser.getName(), license.getIsAutoLogin());
        } catch (Exception e) {
            log.error("updateAutoLoginStatus", e);
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/keeping-license")
    public Response updateKeepingLicenseStatus(final License license) {
        try {
            // audit log : 시스템 내 사용자 정보 -> 사용자 관리 항목 설정 변경
            final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // 라이선스 적용시 사용자 상태 자동 처리 사용 및 미사용
            this.autoLoginService.updateKeepingLicenseStatus(license);
            // Same order as the auto-login switch: the change is applied first, then the
            // maintain-setup audit entry is written with the requested isKeepingLicense flag.
            this.systemHistoryService.insertMaintainSetupInuseChangeLog(currentUser.getName(), license.getIsKeepingLicense());
        } catch (Exception e) {
            log.error("updateKeepingLicenseStatus", e);
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

    @PUT
    @Path("/config")
    public Response updateAutoLoginConfig(final License license) {
        final Map<String, Object> resultMap = new HashMap<>();
        // Errors never change the HTTP status here. Success yields resultCode "00" with "success",
        // and any exception yields "99" with its message. Both come back as 200, with the map
        // serialized by Gson.
        try {
            this.autoLoginService.updateAutoLoginConfig(license);
            // update result
            resultMap.put("resultCode", "00");
            resultMap.put("resultMsg", "success");
        } catch (Exception e) {
            log.error("updateAutoLoginConfig : {}", e.getMessage());
            resultMap.put("resultCode", "99");
            resultMap.put("resultMsg", e.getMessage());
        }

        return Response.ok(gson.toJson(resultMap)).build();
    }

    @GET
    @Path("/license-count")
    public Response getMaximumNumberOfUsers() {
        final Map<String, Object> resultMap = new HashMap<>();
        try {
            // Reads the installed Confluence license; its maximum user count is returned as
            // {"limit": n}.
            final ConfluenceLicense cl = this.licenseService.retrieve();
            final int limit = cl.getMaximumNumberOfUsers();

            resultMap.put("limit", limit);
        } catch (Exception e) {
            log.error("getMaximumNumberOfUsers", e);
            return Response.serverError().build();
        }

        // The map itself is the response entity and is left to the JAX-RS writer, whereas the
        // config endpoints pre-serialize with Gson. A failure gives an empty 500 instead.
        return Response.ok(resultMap).build();
    }

    @PUT
    @Path("/keeping-license/config")
    public Response updateKeepingLicenseConfig(final License license) {
        final Map<String, Object> resultMap = new HashMap<>();
        try {
            // Same result-code contract as updateAutoLoginConfig: a 200 carrying either
            // "00"/"success" or "99" with the exception message.
            this.autoLoginService.updateKeepingLicenseConfig(license);
            // update result
            resultMap.put("resultCode", "00");
            resultMap.put("resultMsg", "success");
        } catch (Exception e) {
            log.error("updateAutoLoginConfig : {}", e.getMessage());
            resultMap.put("resultCode", "99");
            resultMap.put("resultMsg", e.getMessage());
        }

        return Response.ok(gson.toJson(resultMap)).build();
    }

}
