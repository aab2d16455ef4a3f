/*
 * Renders the remove administration page from its template, and only for a Confluence
 * administrator with a valid plugin license and a WebSudo session. doGet settles administrator
 * status first, then branches on the license from the license manager. A missing license or listed
 * error sets a message. A clean license lets administrators through and turns others away with a
 * message. Each message is rendered through license-message.vm behind the same WebSudo check.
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
public class RemoveServlet extends HttpServlet
{

    /**
     * Host services are imported and set once by the constructor. doGet only reads them, so no
     * request data is kept in fields.
     */
    @ComponentImport
    private final TemplateRenderer renderer;

    @ComponentImport
    private final WebSudoManager webSudo;

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    /**
     * All four services are supplied through this injected constructor.
     */
    @Inject
    public RemoveServlet(TemplateRenderer renderer, WebSudoManager webSudo, PluginLicenseManager licenseManager, PermissionManager permissionManager)
    {
        this.renderer = renderer;
        this.webSudo = webSudo;
        this.licenseManager = licenseManager;
        this.permissionManager = permissionManager;

    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        resp.setContentType("text/html;charset=utf-8");
        String errorMessage = null;
        resp.getWriter();

        // For an anonymous request this is null, and isAdmin answers false for it.
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean isAdmin = this.isAdmin(currentUser);

        // No stored license makes the optional undefined, which leads to the "Unlicensed" message.
        if (licenseManager.getLicense().isDefined())
        {
            PluginLicense license = licenseManager.getLicense().get();
            if(license.getError().isDefined()){
                // Each of the seven listed errors has its own message. An unlisted value leaves
                // errorMessage null, and the request ends with nothing rendered.
                switch(license.getError().get()){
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
            }else{
                if(isAdmin){
                    try {
                        // This requires an active WebSudo session. Without one it throws, so the
                        // page is never rendered for that request.
                        webSudo.willExecuteWebSudoRequest(req);
                        renderer.render("ui/page/remove.vm",resp.getWriter());
                        return;
                    }catch(WebSudoSessionException wes){
                        // This redirects to WebSudo authentication. errorMessage remains null, so
                        // the following error block does nothing.
                        webSudo.enforceWebSudoProtection(req,resp);
                    }
                }else{
                    errorMessage = "Only administrators can access this page.";
                }
            }
        }else{
            errorMessage = "Flexible User License is  Unlicensed.";
        }
        // Every refusal reaches this block. For EDITION_MISMATCH the map carries "License edition
        // mismatch." under errorMessage. The error view is also behind WebSudo, and a missing
        // session redirects instead of rendering.
        if(errorMessage != null){
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("errorMessage", errorMessage);
                webSudo.willExecuteWebSudoRequest(req);
                renderer.render("ui/license-message.vm", map, resp.getWriter());
                return;
            }catch(WebSudoSessionException wes){
                webSudo.enforceWebSudoProtection(req,resp);
                return;
            }
        }

    }

    /**
     * This returns false for a null, anonymous user straight away. Otherwise it relies on
     * Confluence's administrator permission check for that user.
     */
    public boolean isAdmin(User user)
    {
        if (user == null) {
            return false;
        }
        return this.permissionManager.isConfluenceAdministrator(user);
    }
}
