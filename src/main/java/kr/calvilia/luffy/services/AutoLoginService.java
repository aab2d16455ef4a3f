package kr.calvilia.luffy.services;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.config.JobId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.db.CommonDbAccessService;
import kr.calvilia.luffy.entity.License;
import kr.calvilia.luffy.entity.LicenseEntity;

import net.java.ao.Preload;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service behind the auto-login and license-keeping settings; each config change writes the old
 * and new settings to system history.
 */
@Named
@Preload
public class AutoLoginService implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(AutoLoginService.class);

	private final ActivateObjectsService activateObjectsService;
	private final CommonDbAccessService commonDbAccessService;
	private final SystemHistoryService systemHistoryService;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final LicenseService licenseService;
	@ComponentImport
	private final TransactionTemplate template;

	@Inject
	public AutoLoginService(
			ActivateObjectsService activateObjectsService,
			CommonDbAccessService commonDbAccessService,
			SystemHistoryService systemHistoryService,
			UserAccessor userAccessor,
			LicenseService licenseService,
			TransactionTemplate template
			) {
		this.activateObjectsService = activateObjectsService;
		this.commonDbAccessService = commonDbAccessService;
		this.systemHistoryService = systemHistoryService;
		this.userAccessor = userAccessor;
		this.licenseService = licenseService;
		this.template = template;
	}

	/**
	 * 자동 로그인 설정 여부 업데이트
	 * @param license
	 */
	public void updateAutoLoginStatus(final License license) {
		activateObjectsService.updateAutoLoginStatus(license);
	}

	/**
	 * 사용자 유지 라이센스 설정 사용 여부 업데이트
	 * @param license
	 */
	public void updateKeepingLicenseStatus(final License license) throws Exception {
		activateObjectsService.updateKeepingLicenseStatus(license);
	}

	/**
	 * 자동 로그인 설정 업데이트
	 * @param license
	 */
	public void updateAutoLoginConfig(final License license) throws Exception {
		
		// Read before the update so the history entry records the previous settings. An
		// authenticated user must be on this thread.
		final LicenseEntity entity = activateObjectsService.getLicense();
		final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		LicenseEntity licenseEntity = activateObjectsService.updateAutoLoginConfig(license);
		systemHistoryService.insertAutoLoginSettingChangeLog(currentUser.getName(), entity, licenseEntity);
	}

	/**
	 * 사용자 유지 라이센스 설정 업데이트
	 * @param license
	 */
	public void updateKeepingLicenseConfig(final License license) throws Exception {
		
		// Snapshot taken before the update so the history entry holds old and new values.
		// Rejections throw RuntimeException whose message is a code: ZERO, EXCEED, INVALID or
		// LOWER. When keeping is off, nothing is saved or logged.
		final LicenseEntity entity = activateObjectsService.getLicense();
		final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

		// 사용 라이센스 설정값 확인
		if (entity.getIsKeepingLicense()) {
			
			// 값 입력 없을때
			if(license.getLicenseKeepingCount() == 0) {
				throw new RuntimeException("ZERO");
			}
			
			final ConfluenceLicense cl = licenseService.retrieve();
			int limit = cl.getMaximumNumberOfUsers();
			// Tiers of 1 or less skip the range checks, so any non-zero count is accepted for
			// them.
			if (limit > 1) {
				// 설정 할당 수량이 현재 사용 라이센스 최대 할당 수량보다 큰지 아닌지 확인
				if (limit < license.getLicenseKeepingCount()) {
					throw new RuntimeException("EXCEED");
				}
				
				// 설정 할당 수량이 최대 할당 수량의 70%(최소치)보다 작지 않은지 확인
				final double lowerLimitDouble = limit * 0.7;
				// The minimum allowed count is 70% of the tier, rounded down. For example, tier 10
				// allows 7 to 10, and tier 25 allows 17 to 25.
				int lowerLimit = (int) Math.floor(lowerLimitDouble);
				if (lowerLimit == 0) {
					throw new RuntimeException("INVALID");
				}
				
				if (lowerLimit > license.getLicenseKeepingCount()) {
					throw new RuntimeException("LOWER");
				}
			}
			
			// 업데이트
			LicenseEntity licenseEntity = activateObjectsService.updateKeepingLicenseConfig(license);
			systemHistoryService.insertAutoLoginSettingChangeLog(currentUser.getName(), entity, licenseEntity);
		}
	}

	/**
	 * 설정 테이블이 없을때 디폴트 값 on 설정
	 */
	public void setAutoLoginToOn() {
		activateObjectsService.setAutoLoginToOn();
	}

	/**
	 * 사용 라이센스 유지 배치
	 * @param jobId
	 */
	public void keepingLicense(final JobId jobId) {
		// Acts only when a config row exists, a target group is named and keeping is on. Otherwise
		// it just logs the end of the job.
		final LicenseEntity licenseEntity = activateObjectsService.getLicense();
		if(!ObjectUtils.isEmpty(licenseEntity) && !StringUtils.isEmpty(licenseEntity.getTargetGroup())) {
			log.warn("INFO fulMaintainLicenseJob id: {} - getIsKeepingLicense : {} ",jobId, licenseEntity.getIsKeepingLicense());
			// 사용 라이선스 유지 여부 체크
			if(licenseEntity.getIsKeepingLicense()) {
				// 고정할 그룹
				String licenseGroup = licenseEntity.getTargetGroup();
				log.warn("INFO fulMaintainLicenseJob id: {} - getTargetGroup : {} ", jobId, licenseGroup);
				// 사용 라이선스 수
				log.warn("INFO fulMaintainLicenseJob id: {} - getLicenseKeepingCount : {} ", jobId, licenseEntity.getLicenseKeepingCount());

				final ConfluenceLicense cl = licenseService.retrieve();
				// 라이선스 구분 수
				int licenseTier = cl.getMaximumNumberOfUsers();
				// 가져온 유저 전체 수 (라이선스 사용중인 유저 수)
				int cntLicense =  userAccessor.countLicenseConsumingUsers();
				// Stays 0 when no branch applies, which means no user is removed.
				int limit = 0;
				// 설정한 라이선스 수가 있다면
				if(licenseEntity.getLicenseKeepingCount() > 0 ) {
					// 설정된 라이선스 수보다 현재 가져온 라이선스 수가 같거나 크다면
					if(cntLicense >= licenseEntity.getLicenseKeepingCount()) {
						// Removes one more than the surplus, so the group ends one below the
						// configured count. For example, count 50 with 52 consuming users gives 52
						// - 50 + 1 = 3 removals, leaving 49.
						limit = (cntLicense - licenseEntity.getLicenseKeepingCount()) + 1;
						log.warn("INFO fulMaintainLicenseJob id: {} - set number exceed : {} ", jobId, limit);
						// 설정 라이선스를 초과한 초과한 유저 삭제 로직 처리
						removeLicenseGroupUser(licenseGroup,limit,licenseEntity,jobId);
					}
					// 설정된 라이선스 수보다 적지만 현재 가져온 라이선스 수가 라이선스 구분값보다 크다면
					else if(cntLicense>= licenseTier &&  licenseTier > 0) {
						// 라이선스를 초과한 초과한 유저 삭제 로직 처리
						limit = (cntLicense - licenseTier) + 1;
						// Reached only when the stored count is above the tier and usage lies
						// between them. For example, tier 100 with 101 users gives 2 removals.
						log.warn("INFO fulMaintainLicenseJob id: {} - tier exceed : {} ", jobId, limit);
						removeLicenseGroupUser(licenseGroup,limit,licenseEntity,jobId);
					}
				}
				// 설정 라이선스 수가 디폴트로 0이라면
				else if(licenseEntity.getLicenseKeepingCount() == 0 && licenseTier > 0) {
					// 라이선스 구분값을 초과한 유저 삭제 로직 처리
					limit = (cntLicense - licenseTier) + 1;
					log.warn("INFO fulMaintainLicenseJob id: {} - default tier exceed : {} ", jobId, limit);
					// With no count set, the tier is the ceiling. Usage of tier minus one or less
					// gives a limit of zero or below, and nothing is removed. Tier 100 with 100
					// users removes 1.
					if(limit> 0) {
						removeLicenseGroupUser(licenseGroup,limit,licenseEntity,jobId);
					}
				}

			}
		}
		log.warn("INFO fulMaintainLicenseJob id: {} - end job ",jobId);
	}

	/**
	 * 지정된 사용자를 그룹에서 제거
	 * @param licenseGroup
	 * @param limit
	 */
	private void removeLicenseGroupUser(String licenseGroup, int limit, LicenseEntity licenseEntity, JobId jobId) {

		// userList 가져오기
		List<Map<String, Object>> results = commonDbAccessService.getLastLoginInfoList(licenseEntity.getIsNotLoginInLicense(), licenseGroup);
		
		// Candidates keep the order getLastLoginInfoList returns, minus excluded users. The first
		// limit of them are removed, and if there are fewer candidates than limit, all of them go.
		Stack<String> removeUserList = new Stack<>();
		List<String> canuseUsers = new ArrayList<>();

		for (Map<String, Object> row : results) {
			// Rows without a String user_name are skipped.
			if (row.containsKey("user_name")) {
				Object userName = row.get("user_name");
				if (userName instanceof String) {
					canuseUsers.add((String) userName);
				}
			}
		}

		List<String> filteredCanUseUsers = activateObjectsService.filterRemoveUsersByExcludeEntity(canuseUsers);
		removeUserList.addAll(filteredCanUseUsers.subList(0, Math.min(limit, filteredCanUseUsers.size())));
		// A failed removal is logged and swallowed, so the job still finishes and no execution
		// count is recorded.
		try {
			// activeObject의 그룹 유저 삭제
			activateObjectsService.removeUserFromGroup(removeUserList, licenseGroup);
			// 배치 실행 이력
			systemHistoryService.insertExecuteMaintainLicenseCountsLog(removeUserList.size());
			log.warn("INFO fulMaintainLicenseJob id: {} - removeUserList.size() : {} ",jobId, removeUserList.size());
		} catch (Exception e) {
			log.error("AutoLoginService.removeLicenseGroupUser : ",e);
		}
	}
}
