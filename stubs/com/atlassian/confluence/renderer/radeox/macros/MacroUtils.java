// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    /** A new, empty template context for the caller to fill. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
