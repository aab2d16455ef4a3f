/*
 * Scheduled job runner that calls AutoLoginService.keepingLicense with the run's job id inside a
 * transaction and turns the outcome into a scheduler response. runJob keeps no state between runs.
 * destroy removes both the runner and the scheduled job when Spring tears the bean down, using the
 * class's fully qualified name as both key and id.
 */
package kr.calvilia.luffy.jobs;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.services.AutoLoginService;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named
public class MaintainLicenseJob implements JobRunner, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(MaintainLicenseJob.class);

	@ComponentImport
	private final SchedulerService schedulerService;
	@ComponentImport
	private final TransactionTemplate template;

	private final AutoLoginService autoLoginService;

	@Inject
	public MaintainLicenseJob(SchedulerService schedulerService, TransactionTemplate template, AutoLoginService autoLoginService) {
		this.schedulerService = schedulerService;
		this.template = template;
		this.autoLoginService = autoLoginService;
	}

	@JsonIgnore
	public JobRunnerResponse runJob(JobRunnerRequest request) {
		JobId jobId = request.getJobId();
		log.warn("INFO fulMaintainLicenseJob id: {} - start ", jobId);

		// Exceptions from keepingLicense are logged inside the transaction callback, and the run
		// then reports failure with the exception as its message.
		String result = template.execute(() -> {
			String failure = "";
			try {
				autoLoginService.keepingLicense(jobId);
			} catch (Exception e) {
				log.error("MaintainLicenseJob runJob : ", e);
				failure = e.toString();
			}
			return failure;
		});
		return result.isEmpty() ? JobRunnerResponse.success(result) : JobRunnerResponse.failed(result);
	}


	@Override
	public void destroy() throws Exception {
		schedulerService.unregisterJobRunner(JobRunnerKey.of(MaintainLicenseJob.class.getName()));
		schedulerService.unscheduleJob(JobId.of(MaintainLicenseJob.class.getName()));
		log.warn("MaintainLicenseJob destroyed..");
	}

}
