/*
 * Reads background-job progress records through ActivateObjectsService and turns them into
 * ProgressInfo objects for callers. getProgressInfoByStatus returns the first record with a given
 * status. getProgressInfoById overlays the percentage kept in GlobalStorage on the stored record.
 * updateProgressInfosToFail bulk-updates records still marked PROCESSING.
 */
package kr.calvilia.luffy.services;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.common.GlobalStorage;
import kr.calvilia.luffy.entity.ProgressInfo;
import kr.calvilia.luffy.entity.ProgressInfoEntity;

import net.java.ao.Preload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

@Named
@Preload
public class ProgressInfoService implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(ProgressInfoService.class);

	private final ActivateObjectsService activateObjectsService;
	@ComponentImport
	private final LicenseService licenseService;

	@Inject
	public ProgressInfoService(ActivateObjectsService activateObjectsService, LicenseService licenseService) {
		this.activateObjectsService = activateObjectsService;
		this.licenseService = licenseService;
	}

	/**
	 * 상태로 프로그레스 정보 조회
	 * @param jobStatus 상태
	 * @return 프로그레스 정보
	 */
	public ProgressInfo getProgressInfoByStatus(String jobStatus) {
		final ProgressInfoEntity[] progressInfoEntities = activateObjectsService.getProgressInfosByStatus(jobStatus);
		// Spring's ObjectUtils.isEmpty is true for both null and a zero-length array, so either
		// case yields null. When several records match, only the first element in the returned
		// order is converted.
		if (!ObjectUtils.isEmpty(progressInfoEntities)) {
			return ProgressInfo.convert(progressInfoEntities[0]);
		}
		return null;
	}

	/**
	 * 아이디로 프로그레스 정보 조회
	 * @param id 아이디
	 * @return 프로그레스 정보
	 */
	public ProgressInfo getProgressInfoById(int id) {
		final ProgressInfoEntity progressInfoEntity = activateObjectsService.getProgressInfoById(id);
		final ProgressInfo progressInfo = ProgressInfo.convert(progressInfoEntity);
		// GlobalStorage is keyed by the id's decimal string, so id 7 is looked up as "7". Only a
		// Number value replaces the percentage, and it is widened to double. Otherwise the stored
		// percentage is kept.
		final Object obj = GlobalStorage.get(Integer.toString(id));
		if (obj instanceof Number) {
			progressInfo.setProgressedPercentage(((Number) obj).doubleValue());
		}
		return progressInfo;
	}

	/**
	 * 처리 상태가 PROCESSING인 프로그레스 정보 update
	 */
	public void updateProgressInfosToFail() {
		// The literal status must match the value held by records that are still running.
		activateObjectsService.updateProgressInfosToFail("PROCESSING");
	}
}
