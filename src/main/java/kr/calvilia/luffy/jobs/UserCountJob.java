/*
 * Scheduled job runner that compares Confluence's count of license-consuming users with a
 * notification limit inside a transaction. When the count has reached the limit, it calls
 * overUsersSendEmail with that limit. The mail also requires the notification setup to be in use
 * and at least one notification entity to exist. The result is a scheduler response, failed with
 * the exception text if the check or the mail throws. destroy unregisters the runner and its job.
 */
package kr.calvilia.luffy.jobs;

import com.atlassian.confluence.user.UserAccessor;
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

import kr.calvilia.luffy.entity.NotiEntity;
import kr.calvilia.luffy.entity.NotiSetupEntity;
import kr.calvilia.luffy.services.ActivateObjectsService;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named
public class UserCountJob implements JobRunner, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(UserCountJob.class);

    @ComponentImport
    private final SchedulerService schedulerService;

    private final ActivateObjectsService activateObjectsService;

    @ComponentImport
    private final TransactionTemplate template;

    /**
     * Supplies the count of users that consume a license; it is read once per run.
     */
    @ComponentImport
    private final UserAccessor userAccessor;

    @Inject
    public UserCountJob(SchedulerService schedulerService, ActivateObjectsService activateObjectsService, TransactionTemplate template, UserAccessor userAccessor) {
        this.schedulerService = schedulerService;
        this.activateObjectsService = activateObjectsService;
        this.template = template;
        this.userAccessor = userAccessor;
    }

    @JsonIgnore
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.warn("UserCountJob runJob start");
        String result = template.execute(() -> {
            String failure = "";
            // These lookups and the user count run before the try, so their exceptions leave the
            // callback. A null setup or array fails inside the try, and the run reports failure.
            NotiSetupEntity notiSetupEntity = activateObjectsService.getNotiSetup();
            NotiEntity[] notiEntities = activateObjectsService.getNotiEntity();

            int cntLicense = userAccessor.countLicenseConsumingUsers();

            try {

                // The comparison is inclusive: with a limit of 100, a count of 100 triggers the
                // mail and a count of 99 does not. An empty notification array also skips the
                // mail, so the run succeeds without sending.
                if (notiSetupEntity.getInUse() && notiEntities.length > 0 && cntLicense >= notiSetupEntity.getNotiLimit()) {
                    activateObjectsService.overUsersSendEmail(notiSetupEntity.getNotiLimit());
                }
            }  catch (Exception e) {
            	// Its message is logged, and the exception becomes the message of a failed run.
            	log.warn("UserCountJob runJob log\n"+e.getMessage());
            	failure = e.toString();
            }
            return failure;
        });

        // An empty result means no exception was caught. A caught exception's toString is never
        // empty, so it selects a failed response.
        return result.isEmpty() ? JobRunnerResponse.success(result) : JobRunnerResponse.failed(result);
    }

    public void destroy() {
        // Both the runner key and the job id are the class's fully qualified name.
        schedulerService.unregisterJobRunner(JobRunnerKey.of(UserCountJob.class.getName()));
        schedulerService.unscheduleJob(JobId.of(UserCountJob.class.getName()));
        log.warn("UserCountJob destroyed..");
    }

}
