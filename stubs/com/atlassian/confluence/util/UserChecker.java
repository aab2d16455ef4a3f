// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.util;

/** Counts licensed users for the host; the plugin only hands it to RefreshLicensingAction. */
public class UserChecker {
}
