// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
