// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

/** The host's default zone is the JVM's. */
public class TimeZoneManager {
    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }
}
