// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.extras.api.confluence;

/** The host's own licence. */
public interface ConfluenceLicense {
    int getMaximumNumberOfUsers();
}
