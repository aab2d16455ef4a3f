/*
 * Serves JSON endpoints under /systemHistory that read system change history through
 * SystemHistoryService. They cover the full list, a search by action types and date bounds, the
 * notification target log for one id, and a CSV export of the search result. Each handler catches
 * any exception, logs its message and returns a bare HTTP 500 with no details. List results become
 * JSON strings through a shared Gson, while the export returns raw bytes as a text/plain
 * attachment.
 */
package kr.calvilia.luffy.rest;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.entity.NtfTrgLog;
import kr.calvilia.luffy.entity.SysHistory;
import kr.calvilia.luffy.entity.SysHistoryEntity;
import kr.calvilia.luffy.services.SystemHistoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 1. 클래스 명 : SystemHistoryResource 2. 개요 : 시스템 관리 이력 API
 * 
 **/
@SuppressWarnings({ "MissingJavadocMethod", "MissingJavadocType" })
@Path("/systemHistory")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Named ("SysHistoryResource")
public class SystemHistoryResource implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(SystemHistoryResource.class);
	// Version identifier required because the resource implements Serializable.
	private static final long serialVersionUID = 4123275969789078194L;
	private static final Gson gson = new Gson();
	// Not final, but it is assigned only in the constructor.
	private SystemHistoryService systemHistoryService;

	@Inject
	public SystemHistoryResource(SystemHistoryService systemHistoryService) {
		this.systemHistoryService = systemHistoryService;
	}

	// An empty path maps this handler to the class root, /systemHistory itself.
	@GET
	@Path("")
	public Response getAllSystemHistory() {
		List<SysHistory> systemHistoryList = new ArrayList<>();
		try {
			SysHistoryEntity[] systemHistoryEntities = systemHistoryService.getSystemsHistoryList();
			systemHistoryList = systemHistoryService.convertToSystemHistory(systemHistoryEntities);
			return Response.ok(gson.toJson(systemHistoryList)).build();
		} catch (Exception e) {
			log.error("getAllSystemHistory error :: {}", e.getMessage());
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/search")
	public Response getSystemHistoryBySearch(@QueryParam("actionTypes") List<String> actionTypes, @QueryParam("beforeDate") String beforeDate, @QueryParam("afterDate") String afterDate) {
		List<SysHistory> systemHistoryList = new ArrayList<>();
		try {
			// Repeated parameters are collected, so ?actionTypes=a&actionTypes=b gives [a, b]. The
			// dates are passed as raw strings, and any parsing happens in the service.
			SysHistoryEntity[] systemHistoryEntities = systemHistoryService.getSystemHistoryListBySearch(actionTypes, beforeDate, afterDate);
			systemHistoryList = systemHistoryService.convertToSystemHistory(systemHistoryEntities);
		} catch (Exception e) {
			log.error("getSystemHistoryBySearch error :: ", e.getMessage());
			return Response.serverError().build();
		}
		// The success response is built after the try block, so it is reached only when both the
		// search and the conversion succeed.
		return Response.ok(gson.toJson(systemHistoryList)).build();
	}

	@GET
	@Path("/notification/target")
	public Response getNtfTrgLog(@QueryParam ("id") int ntfTrgLogId) {
		try {
			// The id is a primitive int, so it arrives as 0 when the query parameter is absent.
			List<NtfTrgLog> ntfTrgLogs = systemHistoryService.getNtfTrgLog(ntfTrgLogId);
			return Response.ok(gson.toJson(ntfTrgLogs)).build();
		} catch (Exception e) {
			log.error("getNtfTrgLog error :: ", e.getMessage());
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/export/csv")
	public Response exportSystemHistory(@QueryParam("actionTypes") List<String> actionTypes, @QueryParam("beforeDate") String beforeDate, @QueryParam("afterDate") String afterDate) {
		try {
			SysHistoryEntity[] systemHistoryEntities = systemHistoryService.getSystemHistoryListBySearch(actionTypes, beforeDate, afterDate);
			// The export uses convertToSystemHistoryForExport, a separate conversion from the one
			// behind the JSON endpoints.
			List<SysHistory> sysHistoryList = systemHistoryService.convertToSystemHistoryForExport(systemHistoryEntities);

			String filename = systemHistoryService.createSystemHistoryCsvFileName();
			byte[] csvBytes = systemHistoryService.writeEntitiesToCsv(sysHistoryList);
			// The service-built filename goes into Content-Disposition as an attachment, so
			// browsers save the bytes as a download.
			return Response.ok(csvBytes, MediaType.TEXT_PLAIN).header("Content-Disposition", "attachment; filename=" + filename).build();
		} catch (Exception e) {
			log.error("exportSystemHistory error :: ", e.getMessage());
			return Response.serverError().build();
		}
	}
}
