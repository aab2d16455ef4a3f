/*
 * Serves JSON endpoints under /history for user history through UserHistoryService: the full list,
 * a search by keyword, action types and date bounds, and a CSV export. Search and export call the
 * same service method with the same four filters. Results are serialized with a shared Gson, and
 * any exception produces an HTTP 500 with no body.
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

import kr.calvilia.luffy.entity.UserHistory;
import kr.calvilia.luffy.services.UserHistoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. 클래스 명 : UserHistoryResource 
 * 2. 개요 : 사용자 이력 API 
 * 
 **/
@SuppressWarnings({ "MissingJavadocMethod", "MissingJavadocType" })
@Path ("/history")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Named ("UserHistoryResource")
public class UserHistoryResource implements Serializable {

	// Version identifier required because the resource implements Serializable.
	private static final long serialVersionUID = 4123275969789078194L;
	private static final Logger log = LoggerFactory.getLogger(UserHistoryResource.class);
	private static final Gson gson = new Gson();
	private final UserHistoryService userHistoryService;
	
	@Inject
	public UserHistoryResource(UserHistoryService userHistoryService) {
		this.userHistoryService = userHistoryService;
	}

	@GET
	@Path ("/userhistory")
	public Response getAllUserHistory() {
		List<UserHistory> userHistoryList = new ArrayList<>();
		try {
			userHistoryList = userHistoryService.getUsersHistoryList();
		} catch (Exception e) {
			// Passing the exception object logs the full stack trace, not just the message as the
			// system history endpoints do.
			log.error("getAllUserHistory", e);
			return Response.serverError().build();
		}

		return Response.ok(gson.toJson(userHistoryList)).build();
	}

	@GET
	@Path ("/userhistory/search")
	public Response getUserHistoryBySearch(@QueryParam("keyword") String keyword,
										   @QueryParam("actionTypes") List<String> actionTypes,
										   @QueryParam("beforeDate") String beforeDate,
										   @QueryParam("afterDate") String afterDate) {

		List<UserHistory> userHistoryList = new ArrayList<>();
		try {
			// A missing keyword or date arrives as null and is passed through. A missing
			// actionTypes parameter yields an empty list from JAX-RS.
			userHistoryList = userHistoryService.getUsersHistoryListBySearch(keyword, actionTypes, beforeDate, afterDate);
		} catch (Exception e) {
			log.error("getUserHistoryBySearch", e);
			return Response.serverError().build();
		}

		return Response.ok(gson.toJson(userHistoryList)).build();
	}

	@GET
	@Path("/userhistory/export/csv")
	public Response exportUserHistory(@QueryParam("keyword") String keyword,
									  @QueryParam("actionTypes") List<String> actionTypes,
									  @QueryParam("beforeDate") String beforeDate,
									  @QueryParam("afterDate") String afterDate) {

		try {
			List<UserHistory> userHistoryList = userHistoryService.getUsersHistoryListBySearch(keyword, actionTypes, beforeDate, afterDate);
			String filename = userHistoryService.createUserHistoryCsvFileName();
			// The CSV bytes come from the service and are returned below as a text/plain
			// attachment named by createUserHistoryCsvFileName.
			byte[] csvBytes = userHistoryService.writeEntitiesToCsv(userHistoryList);
			return Response.ok(csvBytes, MediaType.TEXT_PLAIN).header("Content-Disposition", "attachment; filename=" + filename).build();
		} catch (Exception e) {
			// Failures here go to standard error through printStackTrace rather than to the class
			// logger.
			e.printStackTrace();
			return Response.serverError().build();
		}
	}

}
