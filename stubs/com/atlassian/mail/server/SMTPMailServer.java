// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.mail.server;

/** The host's mail server; the plugin only borrows its class loader while sending. */
public class SMTPMailServer {
}
