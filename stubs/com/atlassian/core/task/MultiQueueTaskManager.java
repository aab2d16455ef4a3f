// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.core.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs each task added to a queue at once, on the caller's thread. */
public class MultiQueueTaskManager {
    private static final Logger log = LoggerFactory.getLogger(MultiQueueTaskManager.class);

    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            log.error("task on queue {} failed", queueName, e);
        }
    }
}
