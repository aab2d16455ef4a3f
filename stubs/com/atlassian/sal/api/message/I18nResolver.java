// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts from the plugin's i18n properties (the resource its descriptor declares); a missing key gives the key. */
public class I18nResolver {
    private final String bundleName;

    public I18nResolver(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getText(String key) {
        return getText(Locale.getDefault(), key);
    }

    public String getText(Locale locale, String key) {
        try {
            return ResourceBundle.getBundle(bundleName, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
