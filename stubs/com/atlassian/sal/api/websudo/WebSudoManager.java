// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Secure administrator sessions are not rebuilt: every signed-in request counts as one. */
public class WebSudoManager {
    public void willExecuteWebSudoRequest(HttpServletRequest request) {
    }

    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }
}
