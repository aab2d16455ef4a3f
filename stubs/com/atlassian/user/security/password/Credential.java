// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.user.security.password;

/** A password as given; the host directory stores it for Basic-auth sign-in. */
public class Credential {
    private final String password;

    private Credential(String password) {
        this.password = password;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }

    public String getPassword() {
        return password;
    }
}
