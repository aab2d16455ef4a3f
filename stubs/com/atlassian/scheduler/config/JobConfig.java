// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.scheduler.config;

/** Which runner a job runs, when and how. */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
        this.runMode = runMode;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null, RunMode.RUN_ONCE_PER_CLUSTER);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule, runMode);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, schedule, runMode);
    }

    public JobRunnerKey getJobRunnerKey() { return jobRunnerKey; }
    public Schedule getSchedule() { return schedule; }
    public RunMode getRunMode() { return runMode; }
}
