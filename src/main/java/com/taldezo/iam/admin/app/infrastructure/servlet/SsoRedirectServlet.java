/*
 * Base for servlets that pass an administrator on to another application with an SSO ticket. doGet
 * enforces a fixed order. Unauthenticated requests go to the login page, with the current relative
 * URI as the forward URL. Unauthorised requests are audit-logged and sent to the UI start page.
 * Only after both checks does the subclass create the token and perform the redirect. Subclasses
 * supply the token, the redirect, the authorization check and the application name used in log
 * messages, and they reach the session through the injector factory created in init.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.admin.app.infrastructure.session.AdminappServletInjectorFactory;
import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This is the base class for a component which provides an sso ticket to another application and redirects to it.
 * Authentication and access rights for the redirection are checked before the ticket is created.
 */
abstract class SsoRedirectServlet extends HttpServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(SsoRedirectServlet.class);

    /**
     * Created in init from the servlet context; the session accessors depend on init having run.
     */
    private AdminappServletInjectorFactory injectorFactory;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        injectorFactory = new AdminappServletInjectorFactory(config.getServletContext());
    }

    protected abstract String createSsoToken(HttpServletRequest request) throws ServletException;

    protected abstract void performRedirect(HttpServletRequest request,
                                            HttpServletResponse response,
                                            String ssoTicket);

    private boolean isAuthenticated() {
        return getAdminappSession().isAuthenticated();
    }

    protected abstract boolean isAuthorized() throws AccessControllerException;

    protected abstract String getTargetApplicationName();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Fetched once here for the log and audit messages; isAuthenticated reads the session
        // again through the factory.
        AdminappSession session = getAdminappSession();

        try {
           if (!isAuthenticated()) {
               LOG.debug("Not authenticated. Redirecting to login page.");
               redirectToLoginPage(request, response);
               return;
           }

           // Checked only after authentication, so isAuthorized and createSsoToken can rely on an
           // authenticated session.
           if (!isAuthorized()) {
               LOG.debug(String.format("Not authorized to access %s.", LogUtil.logSafeQuote(getTargetApplicationName())));
               logActionNotAllowed(session);
               redirectToUiDefaultPage(request, response);
               return;
           }

            LOG.debug(String.format("Redirecting to %s for user %s with roles %s.",
                    LogUtil.quote(getTargetApplicationName()), LogUtil.quote(session.getAuthenticatedAdminName()),
                    LogUtil.quote(session.getRoles())));
            // The token is created only after both checks pass. A ServletException from
            // createSsoToken propagates out of doGet.
            String ssoTicket = createSsoToken(request);
            performRedirect(request, response, ssoTicket);
        } catch (AccessControllerException e) {
            // access check failed: no redirect is performed
        }
    }

    protected AdminappSession getAdminappSession() {
        return injectorFactory.getAdminappSession();
    }

    protected AdminappServletInjectorFactory getAdminappServletInjectorFactory() {
        return injectorFactory;
    }

    private void logActionNotAllowed(AdminappSession session) {
        if (!session.isAuthenticated()) {
            // Audit entries are logged under ServiceContainerServlet, whichever subclass is
            // running.
            AuditLogger.log(ServiceContainerServlet.class, String.format("Access to " +
                    "%s denied because no authenticated user is available.",
                    LogUtil.logSafeQuote(getTargetApplicationName())));
        } else {
            AuditLogger.log(ServiceContainerServlet.class, String.format("User %s does not have sufficient roles to " +
                    "access the %s. The user has the roles %s. Access to page denied.",
                    LogUtil.logSafeQuote(session.getAuthenticatedAdminName()),
                    LogUtil.logSafeQuote(getTargetApplicationName()),
                            LogUtil.logSafeQuote(session.getRoles())));
        }
    }

    private static void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The current relative request URI becomes the "Location" parameter of the login redirect,
        // next to the copied query string.
        String forwardUrl = ServletUtils.getRelativeRequestURI(request, true);
        AdminappRedirect.of(request).getLoginPath().withForwardUrl(forwardUrl).redirect(response);
    }

    private static void redirectToUiDefaultPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // No forward URL is set here, but the incoming query string is still copied onto the UI
        // path.
        AdminappRedirect.of(request).getUiPath().redirect(response);
    }
}
