// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

/** The host licence: its user tier is a setting of the host. */
public class LicenseService {
    private final int maximumNumberOfUsers;

    public LicenseService(int maximumNumberOfUsers) {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }

    public ConfluenceLicense retrieve() {
        return () -> maximumNumberOfUsers;
    }
}
