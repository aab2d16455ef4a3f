// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.scheduler.config;

/** A cron schedule (Quartz syntax, seconds first). */
public final class Schedule {
    private final String cronExpression;

    private Schedule(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(cronExpression);
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
