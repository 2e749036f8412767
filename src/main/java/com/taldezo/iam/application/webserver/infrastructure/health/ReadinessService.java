/*
 * Builds the readiness result by calling, on localhost, the readiness endpoint of each configured
 * web app whose module is in HEALTH_CHECK_MODULES. Each reply becomes one response named after the
 * module. That response carries the module's overall status, with the statuses of its individual
 * checks as data keyed by check name. An unreachable or unreadable endpoint yields DOWN with no
 * data. The HTTP connector is used if present, otherwise the HTTPS one.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.WebAppParameters;
import com.taldezo.iam.application.parameters.domain.model.WebServerParameters;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;
import com.taldezo.iam.security.ssl.AllTrusting;
import com.taldezo.iam.system.module.IamModule;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;

import org.eclipse.microprofile.health.HealthCheckResponse;

@SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is not constructed from untrusted input")
public final class ReadinessService {

    private static final ELogger LOG = ELoggerFactory.getLogger(ReadinessService.class);
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(20);
    /**
     * Web apps for modules outside this list are left out of the readiness result entirely.
     */
    private static final List<IamModule> HEALTH_CHECK_MODULES =
            List.of(IamModule.ADMINAPP, IamModule.LOGINAPP, IamModule.TRANSACTION_APPROVAL, IamModule.API_POLICY_SERVICE);

    private final ApplicationParameters parameters;

    public ReadinessService(final ApplicationParameters parameters) {
        this.parameters = parameters;
        final SSLParameters sslParameters = new SSLParameters();
        sslParameters.setServerNames(List.of(new SNIHostName("localhost")));
        sslParameters.setSNIMatchers(List.of(SNIHostName.createSNIMatcher(".*")));
    }

    public HealthCheckWireFormat checkAll() {
        // Endpoints are called one at a time, and each call may wait up to 10 seconds to connect
        // and 20 seconds per read.
        final List<HealthCheckResponse> checks =
                parameters.webAppParameters()
                        .filter(webapp -> HEALTH_CHECK_MODULES.contains(webapp.module()))
                        .map(this::response)
                        .toList();
        return new HealthCheckWireFormat(checks);
    }

    private HealthCheckResponse response(final WebAppParameters webapp) {
        return callReadinessEndpoint(webapp)
                .map(moduleWireFormat -> new HealthCheckResponse(webapp.module().identifier(), moduleWireFormat.getStatus(), Optional.of(responseDataOf(moduleWireFormat))))
                .orElseGet(() -> new HealthCheckResponse(webapp.module().identifier(), HealthCheckResponse.Status.DOWN, Optional.empty()));
    }

    private static Map<String, Object> responseDataOf(final HealthCheckWireFormat moduleWireFormat) {
        // Duplicate check names in a module's reply make toMap throw IllegalStateException, which
        // is not caught here.
        return moduleWireFormat.getChecks().stream()
                .collect(Collectors.toMap(HealthCheckResponse::getName, HealthCheckResponse::getStatus));
    }

    private Optional<HealthCheckWireFormat> callReadinessEndpoint(final WebAppParameters webApp) {
        // Without either connector, a RuntimeException escapes checkAll instead of producing a
        // DOWN result.
        final WebServerParameters.ConnectorParameters connector =
                parameters.webServer()
                        .httpConnector()
                        .or(parameters.webServer()::httpsConnector)
                        .orElseThrow(() -> new RuntimeException("No HTTP or HTTPS connector in parameters"));
        final URI uri = readinessUri(connector, webApp);
        try {
            final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout((int) CONNECT_TIMEOUT.toMillis());
            connection.setReadTimeout((int) READ_TIMEOUT.toMillis());
            // HTTPS connections get their socket factory and hostname verifier from AllTrusting in
            // place of the JVM defaults.
            if (connection instanceof final HttpsURLConnection httpsConnection) {
                httpsConnection.setSSLSocketFactory(AllTrusting.allTrustingSslContext().getSocketFactory());
                httpsConnection.setHostnameVerifier(AllTrusting.allTrustingHostnameVerifier());
            }
            // getInputStream throws IOException for HTTP error statuses such as 503 as well as for
            // network failures, so a module answering not-ready also ends up DOWN without data. An
            // empty Optional from fromJson does the same.
            return HealthCheckWireFormat.fromJson(connection.getInputStream());
        } catch (final IOException e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, e.getMessage(), e);
            return Optional.empty();
        }
    }

    private static URI readinessUri(final WebServerParameters.ConnectorParameters connector, final WebAppParameters webApp) {
        try {
            return new URI(connector.scheme(), null, "localhost", connector.port(), readinessPath(webApp), null, null);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readinessPath(final WebAppParameters webApp) {
        return webApp.urlPath() + "/rest/health/ready";
    }
}
