// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.templaterenderer.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks output that needs no HTML escaping. */
@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {
}
