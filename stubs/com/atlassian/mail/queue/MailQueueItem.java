// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.mail.queue;

public interface MailQueueItem {
    void send() throws java.io.IOException;
}
