/*
 * Answers every request to this servlet by redirecting the browser into the single-page app at its
 * OAuth 2.0 consent confirmation route, where the user confirms that the client may obtain their
 * identity.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.login.app.infrastructure.web.LoginappSpaServletUtils;
import com.taldezo.iam.login.app.misc.ExceptionWrapperServlet;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * "Let the user confirm that OAuth client may obtain the user's identity" page for SPA.
 */
public final class OAuth2ConfirmAuthServlet extends ExceptionWrapperServlet {

    /**
     * Route inside the single-page app, not a servlet path; it must match the route the app serves
     * for consent confirmation.
     */
    private static final String SPA_REDIRECT_LOCATION = "/auth/oauth2/consent/confirm";

    @Override
    protected void handleRequest(
            HttpServletRequest req, HttpServletResponse responseData, ConfigurationContext ctx)
            throws Exception {
        // The configuration context is not used; the redirect depends only on the request and the
        // fixed location.
        LoginappSpaServletUtils.redirectToSpa(req, responseData, SPA_REDIRECT_LOCATION);
    }
}
