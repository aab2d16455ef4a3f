// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/** Every user has the host's default locale. */
public class LocaleManager {
    public Locale getLocale(User user) {
        return Locale.getDefault();
    }
}
