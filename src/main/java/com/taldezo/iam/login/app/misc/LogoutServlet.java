/*
 * Servlet that sends the client to the SPA logout route, with session creation and error handling
 * left to the base class.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.login.app.infrastructure.web.LoginappSpaServletUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Redirects to the logout page of the spa.
 */
public class LogoutServlet extends ExceptionWrapperServlet {

    private static final long serialVersionUID = -6948833368169526922L;

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) {
        // Redirect target is fixed and does not depend on the request or the configuration
        // context.
        LoginappSpaServletUtils.redirectToSpa(request, response, "/auth/logout");
    }
}
