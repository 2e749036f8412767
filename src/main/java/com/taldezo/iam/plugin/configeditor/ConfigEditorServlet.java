/*
 * Vaadin servlet for the config editor that checks each request before Vaadin handles it. Requests
 * outside the /VAADIN path need an authenticated Adminapp session; otherwise they are redirected
 * to the login page with a forward back to the requested page. They also need an administrator
 * allowed the editConfig action; otherwise they get 403. The session comes from an injector
 * factory created at servlet initialization. Every new Vaadin session gets a bootstrap listener
 * that adds the flow visualizer script to the page head.
 */
package com.taldezo.iam.plugin.configeditor;

import com.taldezo.iam.admin.app.infrastructure.servlet.AdminappRedirect;
import com.taldezo.iam.admin.app.infrastructure.session.AdminappServletInjectorFactory;
import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.domain.model.administrator.permissions.Actions;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.VaadinServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The config editor in the Adminapp (page "editConfig"). Only an administrator with the editConfig
 * right gets the editor; the theme and widgetset files under /VAADIN are served to anyone.
 */
@VaadinServletConfiguration(productionMode = true, ui = ConfigEditorApplication.class)
public class ConfigEditorServlet extends VaadinServlet {

    /**
     * Transient, so it is not serialized with the servlet. It is set in servletInitialized, which
     * runs before service handles any request.
     */
    private transient AdminappServletInjectorFactory injectorFactory;

    @Override
    protected void servletInitialized() throws ServletException {
        super.servletInitialized();
        injectorFactory = new AdminappServletInjectorFactory(getServletContext());
        // The listener is registered per Vaadin session, so every page bootstrap within that
        // session gets the script tag.
        getService().addSessionInitListener(event -> event.getSession().addBootstrapListener(new FlowVisualizerScript()));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the exact servlet path /VAADIN is exempt; every other path goes through both
        // checks.
        if (!"/VAADIN".equals(request.getServletPath())) {
            AdminappSession session = injectorFactory.getAdminappSession();
            if (!session.isAuthenticated()) {
                // The forward URL lets the login return the administrator to the page they
                // requested.
                AdminappRedirect.of(request).getLoginPath()
                        .withForwardUrl(ServletUtils.getRelativeRequestURI(request, true)).redirect(response);
                return;
            }
            if (!isEditConfigAllowed(session)) {
                // An authenticated administrator without the right gets 403 instead of a redirect.
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }
        // Reached only for /VAADIN or after both checks have passed.
        super.service(request, response);
    }

    /**
     * The page loads the client part of the flow view, which FlowVisualizerWindow calls.
     */
    private static final class FlowVisualizerScript implements BootstrapListener {

        @Override
        public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
        }

        @Override
        public void modifyBootstrapPage(BootstrapPageResponse response) {
            // The script path is prefixed with the context path, so it still resolves when the
            // application is not deployed at the root.
            response.getDocument().head().appendElement("script")
                    .attr("src", response.getRequest().getContextPath() + "/VAADIN/flowviz/flow-visualizer.js");
        }
    }

    private static boolean isEditConfigAllowed(AdminappSession session) throws ServletException {
        try {
            // orElseThrow relies on an authenticated session having an authentee; service calls
            // this method only after isAuthenticated has returned true.
            return Adminapp.get().getAccessControl().getAccessController()
                    .isActionAllowedFor(Actions.editConfig.name(), session.getAuthentee().orElseThrow());
        } catch (AccessControllerException e) {
            // A failed access decision becomes a ServletException rather than a denial.
            throw new ServletException(e);
        }
    }
}
