/*
 * Builds a fixed list of liveness checks once, at construction, from the application parameters;
 * each checkAll runs them and wraps the responses in a HealthCheckWireFormat. The list always
 * holds the runtime check and a web-resources check at "/", plus one web check per configured web
 * app. A log forwarder check is added only when a structured Elasticsearch URL is set.
 */
package com.taldezo.iam.application.webserver.infrastructure.health;

import com.taldezo.iam.application.parameters.domain.model.ApplicationParameters;
import com.taldezo.iam.application.parameters.domain.model.WebAppParameters;
import com.taldezo.iam.health.infrastructure.HealthCheckWireFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.microprofile.health.HealthCheck;
import org.eclipse.microprofile.health.HealthCheckResponse;

public final class LivenessService {

    private final List<HealthCheck> checks = new ArrayList<>();

    public LivenessService(final ApplicationParameters parameters) {
        checks.add(new RuntimeCheck());
        addDefaultServletCheck();
        addIamModuleChecks(parameters);
        addLogForwarderCheck(parameters);
    }

    private void addLogForwarderCheck(final ApplicationParameters parameters) {
        parameters.log().structured().elasticsearchUrl()
                .ifPresent(uri -> checks.add(new LogForwarderCheck()));
    }

    private void addDefaultServletCheck() {
        checks.add(new WebModuleCheck("web-resources", "/"));
    }

    private void addIamModuleChecks(final ApplicationParameters parameters) {
        // Collecting into a map keyed by module makes construction throw IllegalStateException if
        // two web apps share a module. The check order follows the map, not the parameter order.
        parameters.webAppParameters()
                .collect(Collectors.toMap(WebAppParameters::module, WebAppParameters::urlPath))
                .forEach((module, path) ->
                        checks.add(new WebModuleCheck(module.identifier(), path)));
    }

    public HealthCheckWireFormat checkAll() {
        // Checks run one after another on the calling thread; an exception from any check escapes
        // to the caller.
        final List<HealthCheckResponse> responses = checks.stream().map(HealthCheck::call).collect(Collectors.toList());
        return new HealthCheckWireFormat(responses);
    }
}
