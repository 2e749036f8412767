/*
 * Stops requests whose user session is flagged as logout in progress. It logs the event, has the
 * Airlock control cookie service terminate the Airlock session, and answers 403 without calling
 * the rest of the chain. Requests without that flag pass through unchanged. Its own loginapp
 * injector factory is created in init and read on every request.
 */
package com.taldezo.iam.login.app.infrastructure.filter;

import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.ReadOnlyUserSessionData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Rejects requests with 403 and terminates the Airlock session while a logout is in progress.
 */
public final class Saml2BlockLegacyOneShotFilter extends HttpFilter {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2BlockLegacyOneShotFilter.class);

    private LoginappServletInjectorFactory injectorFactory;

    @Override
    public void init(FilterConfig filterConfig) {
        injectorFactory = new LoginappServletInjectorFactory(filterConfig.getServletContext());
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (isLogoutInProgress()) {
            LOG.info("The session is no longer valid: A logout is in progress");
            injectorFactory.getAirlockControlCookieService().terminateAirlockSession();
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            // Returning here keeps the chain from running after the error response has been sent.
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean isLogoutInProgress() {
        // Missing session data, a missing user session or a null flag all end in false, so a
        // request with no session at all is passed on.
        return injectorFactory.getReadOnlyIamSessionData()
                .flatMap(ReadOnlyIamSessionData::userSession)
                .map(ReadOnlyUserSessionData::logoutInProgress)
                .orElse(false);
    }

}
