/*
 * Servlet whose only job is to send the client to the SPA route for application access; the base
 * class still creates a session and handles errors.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.login.app.infrastructure.web.LoginappSpaServletUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Redirects to the application access page of the SPA.
 */
public class LoginServlet extends ExceptionWrapperServlet {

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) throws Exception {
        // Ignores the configuration context; the redirect target is fixed.
        LoginappSpaServletUtils.redirectToSpa(request, response, "/auth/application/access");

    }

}
