/*
 * Servlet that answers every GET or POST with status 200 and an empty body, after the base class
 * has created a session and logged the request.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Returns 200 OK.
 */
public class SuccessServlet extends ExceptionWrapperServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(SuccessServlet.class);

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response, ConfigurationContext context) {
        // Only the status is set; nothing is written to the body and the configuration context is
        // not used.
        response.setStatus(HttpServletResponse.SC_OK);
        LOG.debug("Success Servlet, returning 200 OK.");
    }
}
