/*
 * Answers HTTP GET with the liveness result. Every request runs all checks of a LivenessService
 * built once from the parameters and writes the combined result as JSON.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.microprofile.health.HealthCheckResponse;

public final class LivenessServlet extends HttpServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(LivenessServlet.class);

    private final LivenessService service;

    public LivenessServlet(final ApplicationParameters parameters) {
        this.service = new LivenessService(parameters);
    }

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final HealthCheckWireFormat result = service.checkAll();
            // A combined status of UP maps to 200; any other status maps to 503.
            response.setStatus(result.getStatus() == HealthCheckResponse.Status.UP
                    ? HttpServletResponse.SC_OK
                    : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            result.writeJson(response.getOutputStream());
        } catch (final Exception e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce liveness check", e);
            // reset drops the status, content type and buffered body set above, so only the 500
            // remains. The Servlet API allows this only while the response is not yet committed.
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
