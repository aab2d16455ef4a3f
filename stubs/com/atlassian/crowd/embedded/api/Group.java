// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
