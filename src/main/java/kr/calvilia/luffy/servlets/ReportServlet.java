/*
 * Renders the report template for each GET request, straight to the response writer. It does no
 * license, permission or WebSudo checks, unlike the other servlets.
 */
package kr.calvilia.luffy.servlets;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.templaterenderer.annotations.HtmlSafe;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class ReportServlet extends HttpServlet {


    /**
     * This is a fixed serialization version, needed because HttpServlet is Serializable.
     */
    private static final long serialVersionUID = 1L;

    @ComponentImport
    private final TemplateRenderer renderer;


    @Inject
    public ReportServlet(TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    @HtmlSafe
    @com.atlassian.velocity.htmlsafe.HtmlSafe
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // No model map is passed, so the template gets no values from this servlet.
        renderer.render("ui/report.vm", resp.getWriter());
    }
}
