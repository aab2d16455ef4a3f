// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered runners and scheduled jobs, and runs each job's runner at the next fire
 * time of its cron, then arms it for the one after.
 */
public class SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(SchedulerService.class);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobDetails> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
    /**
     * Jobs and their timers live only in these maps and fire on this one daemon thread, and the
     * run mode is never read; the Atlassian scheduler stores RUN_ONCE_PER_CLUSTER jobs so that
     * they outlive a restart.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Date next = calculateNextRunTime(jobConfig.getSchedule());
        unscheduleJob(jobId);
        jobs.put(jobId, new JobDetails(jobConfig, next));
        timers.put(jobId, timer.schedule(() -> fire(jobId), Math.max(0, next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
    }

    public void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
        ScheduledFuture<?> future = timers.remove(jobId);
        if (future != null) {
            future.cancel(false);
        }
    }

    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        try {
            return new CronExpression(schedule.getCronExpression()).getNextValidTimeAfter(new Date());
        } catch (ParseException e) {
            throw new SchedulerServiceException("Invalid cron expression '" + schedule.getCronExpression() + "': " + e.getMessage());
        }
    }

    /** Runs the job's runner now, as its fire time does; null when the job or its runner is missing. */
    public JobRunnerResponse runJob(JobId jobId) {
        JobDetails details = jobs.get(jobId);
        JobRunner runner = details == null ? null : runners.get(details.getJobConfig().getJobRunnerKey());
        return runner == null ? null : runner.runJob(new JobRunnerRequest(jobId, details.getJobConfig()));
    }

    private void fire(JobId jobId) {
        JobDetails details = jobs.get(jobId);
        try {
            runJob(jobId);
        } catch (RuntimeException e) {
            log.error("job {} failed", jobId, e);
        }
        try {
            if (details != null && jobs.get(jobId) == details) {
                scheduleJob(jobId, details.getJobConfig());
            }
        } catch (SchedulerServiceException e) {
            log.error("job {} not rescheduled", jobId, e);
        }
    }
}
