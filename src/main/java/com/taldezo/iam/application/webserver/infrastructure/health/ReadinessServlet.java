/*
 * Answers HTTP GET with the readiness result, delegating to a ReadinessService created once from
 * the parameters and writing its combined result as JSON.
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

public final class ReadinessServlet extends HttpServlet {

    private static final ELogger LOG = ELoggerFactory.getLogger(ReadinessServlet.class);

    private final ReadinessService service;

    public ReadinessServlet(final ApplicationParameters parameters) {
        this.service = new ReadinessService(parameters);
    }

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final HealthCheckWireFormat result = service.checkAll();
            // 200 only when the combined status is UP; any other combined status gives 503.
            response.setStatus(result.getStatus() == HealthCheckResponse.Status.UP
                    ? HttpServletResponse.SC_OK
                    : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            result.writeJson(response.getOutputStream());
        } catch (final Exception e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to produce readiness check", e);
            // Resetting removes the 200 or 503 status and the JSON content type set above; it
            // works only while nothing has been committed.
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
