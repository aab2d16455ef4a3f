// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

/** What a runner is told when its job fires. */
public final class JobRunnerRequest {
    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobRunnerRequest(JobId jobId, JobConfig jobConfig) {
        this.jobId = jobId;
        this.jobConfig = jobConfig;
    }

    public JobId getJobId() { return jobId; }
    public JobConfig getJobConfig() { return jobConfig; }
}
