/*
 * Serves GET /report. It passes the year, startWeek and endWeek query parameters straight to
 * ActivateObjectsService.getReport and returns the resulting map, keyed by integer with map values
 * from string to integer, as the JSON body.
 */
package kr.calvilia.luffy.rest;

import com.atlassian.user.EntityException;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.calvilia.luffy.services.ActivateObjectsService;

/**
 * 동시 접속자 수 리포트 API
 */
@Path("/report")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Named ("ReportResource")
public class ReportResource {

	private final ActivateObjectsService activateObjectsService;

	@Inject
	public ReportResource(ActivateObjectsService activateObjectsService) {
		this.activateObjectsService = activateObjectsService;
	}

	/**
	 * 1. 메소드명 : getReport() 2. 메소드 설명 : 주별 동시 접속자 수 리포트 API
	 */
	@GET
	public Response getReport(@QueryParam ("year") Integer year, @QueryParam ("startWeek") Integer startWeek, @QueryParam ("endWeek") Integer endWeek) throws EntityException {
		// The parameters are Integer, so any that are absent arrive as null and are passed on
		// unchanged. An EntityException from the service propagates to the JAX-RS layer.
		Map<Integer, Map<String, Integer>> result = activateObjectsService.getReport(year, startWeek, endWeek);
		return Response.ok(result).build();
	}

}
