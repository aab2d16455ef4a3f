// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;

import java.util.Date;

/** A scheduled job and the time it runs next. */
public final class JobDetails {
    private final JobConfig jobConfig;
    private final Date nextRunTime;

    public JobDetails(JobConfig jobConfig, Date nextRunTime) {
        this.jobConfig = jobConfig;
        this.nextRunTime = nextRunTime;
    }

    public JobConfig getJobConfig() { return jobConfig; }
    public Date getNextRunTime() { return nextRunTime; }
    public com.atlassian.scheduler.config.Schedule getSchedule() { return jobConfig.getSchedule(); }
}
