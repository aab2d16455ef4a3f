/*
 * Shows the plugin's license page when the stored license exists and has no error, and otherwise
 * shows a license-message page naming the problem. doGet reads no user and checks no permission:
 * license state alone picks the template. The success path asks for a WebSudo session and
 * redirects to authentication when there is none.
 */
package kr.calvilia.luffy.servlets;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.templaterenderer.annotations.HtmlSafe;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class LicenseServlet extends HttpServlet {

    /**
     * These are imported host services set once by the constructor. Unlike the other servlets, no
     * permission manager is held.
     */
    @ComponentImport
    private final TemplateRenderer renderer;

    @ComponentImport
    private final WebSudoManager webSudo;

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    /**
     * The three services are injected together, and the servlet stores nothing else.
     */
    @Inject
    public LicenseServlet(TemplateRenderer renderer, WebSudoManager webSudo, PluginLicenseManager licenseManager) {
        this.renderer = renderer;
        this.webSudo = webSudo;
        this.licenseManager = licenseManager;
    }

    @HtmlSafe
    @com.atlassian.velocity.htmlsafe.HtmlSafe
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String errorMessage = null;
        resp.getWriter();

        // A missing license goes straight to the "Unlicensed" message at the bottom.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            // The success case is tested first here, the reverse of the other servlets. A license
            // with no error goes directly to ui/license.vm.
            if(!license.getError().isDefined()){
                try {
                    webSudo.willExecuteWebSudoRequest(req);
                    renderer.render("ui/license.vm",resp.getWriter());
                    return;
                }catch(WebSudoSessionException wes){
                    // After the WebSudo redirect, errorMessage is still null, so the error block
                    // is skipped and nothing else is written.
                    webSudo.enforceWebSudoProtection(req,resp);
                }
            }else{
                // The seven listed error values each map to a message. Any other value leaves
                // errorMessage null and produces no output.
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
            }
        }else{
            errorMessage = "Flexible User License is  Unlicensed.";
        }
        // The model starts from Confluence's default Velocity context rather than an empty map.
        // The message template therefore sees those standard entries plus errorMessage, for
        // example "License version mismatch." for VERSION_MISMATCH.
        if(errorMessage != null){
            Writer writer2 = null;
            Map<String, Object> map = MacroUtils.defaultVelocityContext();
            map.put("errorMessage", errorMessage);
            webSudo.willExecuteWebSudoRequest(req);
            renderer.render("ui/license-message.vm", map, resp.getWriter());
            return;
        }
    }
}
