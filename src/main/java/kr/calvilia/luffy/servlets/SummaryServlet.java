/*
 * Serves the GET request for a summary page. Access depends on the plugin license, Confluence
 * administrator rights and a web sudo session. The current user comes from the thread-local and is
 * checked with isAdmin. A valid license plus an admin user renders the summary template. Every
 * other case sets errorMessage, which is rendered through the license message template. Both
 * render paths first require web sudo, and without it the response goes to the web sudo flow
 * instead of a page.
 */
package kr.calvilia.luffy.servlets;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class SummaryServlet extends HttpServlet {
  @ComponentImport
  private final TemplateRenderer renderer;
  @ComponentImport
  private final WebSudoManager webSudo;
  @ComponentImport
  private final PluginLicenseManager licenseManager;
  @ComponentImport
  private final PermissionManager permissionManager;

  @Inject
  public SummaryServlet(TemplateRenderer renderer, WebSudoManager webSudo, PluginLicenseManager licenseManager, PermissionManager permissionManager) {
    this.renderer = renderer;
    this.webSudo = webSudo;
    this.licenseManager = licenseManager;
    this.permissionManager = permissionManager;
  }

  /**
   * The checks run in this order: the license exists, the license has no error, then the user is
   * an admin. A license error is shown even to administrators.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/html;charset=utf-8");
    String errorMessage = null;
    resp.getWriter();
    // isAdmin treats a null user as not an admin, so a request with no user bound here gets the
    // administrators-only message.
    ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    boolean isAdmin = isAdmin(currentUser);
    // getLicense returns an Option, and an undefined value means no license is installed at all.
    if (licenseManager.getLicense().isDefined()) {
      PluginLicense license = licenseManager.getLicense().get();
      if (license.getError().isDefined()) {
        switch (license.getError().get()) {
          case EXPIRED:
            errorMessage = "license has expired.";
            break;
          case TYPE_MISMATCH:
            errorMessage = "License type mismatch.";
            break;
          case USER_MISMATCH:
            errorMessage = "License user mismatch.";
            break;
          case VERSION_MISMATCH:
            errorMessage = "License version mismatch.";
            break;
          case EDITION_MISMATCH:
            errorMessage = "License edition mismatch.";
            break;
          case ROLE_EXCEEDED:
            errorMessage = "License role exceeded.";
            break;
          case ROLE_UNDEFINED:
            errorMessage = "License role undefined.";
            break;
        }
      } else if (isAdmin) {
        try {
          // This call throws WebSudoSessionException when the session has no web sudo. The render
          // is then skipped and enforceWebSudoProtection takes over the response.
          webSudo.willExecuteWebSudoRequest(req);
          renderer.render("ui/page/summary.vm", resp.getWriter());
          // Returning here keeps the successful render from reaching the error block below.
          return;
        } catch (WebSudoSessionException wes) {
          webSudo.enforceWebSudoProtection(req, resp);
        }
      } else {
        errorMessage = "Only administrators can access this page.";
      }
    } else {
      errorMessage = "Flexible User License is  Unlicensed.";
    }
    // errorMessage is still null after the admin branch catches the web sudo exception, so nothing
    // more is written in that case.
    if(errorMessage != null) {
      try {
        Map<String, Object> map = new HashMap<>();
        map.put("errorMessage", errorMessage);
        // The error page is also behind web sudo, so a user without a web sudo session is sent to
        // that flow before seeing any message.
        webSudo.willExecuteWebSudoRequest(req);
        renderer.render("ui/license-message.vm", map, resp.getWriter());
        return;
      } catch (WebSudoSessionException wes) {
        webSudo.enforceWebSudoProtection(req, resp);
      }
    }
  }

  /**
   * Non-null users are decided by the PermissionManager's Confluence administrator check.
   */
  public boolean isAdmin(User user) {
    if (user == null)
      return false;

    return this.permissionManager.isConfluenceAdministrator(user);
  }
}
