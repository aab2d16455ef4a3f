/*
 * Scheduled job runner that reads the license entity inside a transaction. When the entity's
 * deactivation switch is on, it passes the entity's last-login day count to
 * removeUsersByLastLogin. An exception caught inside the callback becomes a failed response
 * carrying the exception's text; otherwise the response is a success with an empty message. When
 * Spring destroys the bean, the runner and its job are unregistered under the class's fully
 * qualified name.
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

import kr.calvilia.luffy.entity.LicenseEntity;
import kr.calvilia.luffy.services.ActivateObjectsService;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named
public class UserCountController implements JobRunner, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(UserCountController.class);

    @ComponentImport
    private final SchedulerService schedulerService;

    private final ActivateObjectsService activateObjectsService;

    @ComponentImport
    private final TransactionTemplate template;

    @Inject
    public UserCountController(SchedulerService schedulerService, ActivateObjectsService activateObjectsService, TransactionTemplate template ) {
        this.schedulerService = schedulerService;
        this.activateObjectsService = activateObjectsService;
        this.template = template;
    }

    @JsonIgnore
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        log.warn("UserCountController runJob start");
        // Only logs the run mode from the job config; the mode does not change what the run does.
        log.warn("jobRunnerRequest.getJobConfig().getRunMode() : {} ", jobRunnerRequest.getJobConfig().getRunMode());
        String result = template.execute(()-> {
            // getLicense runs before the try, so its exceptions leave the callback. A null entity
            // fails inside the try, and the run reports failure.
            LicenseEntity entity = activateObjectsService.getLicense();
            String failure = "";
            try {
                if (entity.isDeactiveEnabled()) {
                    // For example, with deactivation enabled and a last-login value of 90,
                    // removeUsersByLastLogin(90, true) is called. With deactivation off, nothing
                    // is removed and the run succeeds.
                    int day = entity.getLastLogin();
                    log.warn(":+:+ Last Login Day {}",day);
                    activateObjectsService.removeUsersByLastLogin(day, true);
                }
            } catch (Exception e) {
            	// The exception is logged and becomes the message of a failed run.
            	log.warn("luffy log\n"+e.getMessage(), e);
            	failure = e.toString();
    		}
            return failure;
        });
        // failure stays empty only when the try finishes normally. An exception's toString always
        // has at least its class name, so any caught exception yields a failed run.
        return result.isEmpty() ? JobRunnerResponse.success(result) : JobRunnerResponse.failed(result);
   }

    public void destroy() {
        // The runner key and the job id are both the fully qualified class name.
        schedulerService.unregisterJobRunner(JobRunnerKey.of(UserCountController.class.getName()));
        schedulerService.unscheduleJob(JobId.of(UserCountController.class.getName()));
        log.warn("UserCountController job destroyed..");
    }
}
