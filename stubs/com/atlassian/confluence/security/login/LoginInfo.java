// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.security.login;

import java.util.Date;

/** Sign-in record of one user; the date is null for a user who never signed in. */
public class LoginInfo {
    private final Date lastSuccessfulLoginDate;

    public LoginInfo(Date lastSuccessfulLoginDate) {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public Date getLastSuccessfulLoginDate() {
        return lastSuccessfulLoginDate;
    }
}
