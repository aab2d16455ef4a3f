// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.user;

public interface User {
    String getName();
    String getFullName();
    String getEmail();
}
