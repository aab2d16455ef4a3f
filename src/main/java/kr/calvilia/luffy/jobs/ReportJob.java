/*
 * Runs as a scheduler job that asks ActivateObjectsService to record the licence group's current
 * member count inside a SAL transaction. runJob passes the service call to
 * TransactionTemplate.execute and catches any Exception, so the scheduler sees success even when
 * the count was not stored. destroy runs when the Spring bean is disposed and removes both the
 * runner and the scheduled job. Both use the fully qualified class name as runner key and job id,
 * so whatever registers this job must use the same names, or destroy leaves it in place.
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

import kr.calvilia.luffy.services.ActivateObjectsService;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Scheduled job that stores the licence group's member count once a day, the figures the weekly
 * report averages.
 */
@Named
public class ReportJob implements JobRunner, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ReportJob.class);

    @ComponentImport
    private final SchedulerService schedulerService;

    private final ActivateObjectsService activateObjectsService;

    @ComponentImport
    private final TransactionTemplate template;

    @Inject
    public ReportJob(SchedulerService schedulerService, ActivateObjectsService activateObjectsService, TransactionTemplate template) {
        this.schedulerService = schedulerService;
        this.activateObjectsService = activateObjectsService;
        this.template = template;
    }

    @JsonIgnore
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // Logged at warn level, so each run shows up in the log under the usual warn threshold.
        log.warn("ReportJob runJob start");
        String result = template.execute(() -> {
            try {
                activateObjectsService.setTargetGroupUsersCountBySchedule();
            } catch (Exception e) {
                // Only the exception's message is logged, with no stack trace. The lambda returns
                // an empty string on both paths, so the success result never carries a value.
                log.warn("ReportJob runJob log\n" + e.getMessage());
            }
            return "";
        });
        return JobRunnerResponse.success(result);
    }

    public void destroy() {
        schedulerService.unregisterJobRunner(JobRunnerKey.of(ReportJob.class.getName()));
        schedulerService.unscheduleJob(JobId.of(ReportJob.class.getName()));
        log.warn("ReportJob destroyed..");
    }
}
