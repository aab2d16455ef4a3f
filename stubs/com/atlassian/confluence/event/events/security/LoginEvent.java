// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.event.events.security;

/** Published by the host after a successful sign-in. */
public class LoginEvent {
    private final String username;
    private final String loginSource;

    public LoginEvent(String username, String loginSource) {
        this.username = username;
        this.loginSource = loginSource;
    }

    public String getUsername() { return username; }
    public String getLoginSource() { return loginSource; }
}
