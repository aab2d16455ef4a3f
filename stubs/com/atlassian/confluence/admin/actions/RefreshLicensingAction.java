// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.admin.actions;

import com.atlassian.confluence.util.UserChecker;

/** Licensed-user counts are read live from the directory here, so a refresh has nothing to redo. */
public class RefreshLicensingAction {
    private UserChecker userChecker;

    public void setUserChecker(UserChecker userChecker) {
        this.userChecker = userChecker;
    }

    public String execute() {
        return "success";
    }
}
