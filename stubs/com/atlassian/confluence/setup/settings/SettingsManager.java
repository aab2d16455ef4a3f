// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.setup.settings;

/** The host settings; the plugin only takes it in. */
public class SettingsManager {
}
