/*
 * Gathers every configuration section of the application into one immutable value. The constructor
 * rejects null for the info, global, log, web server, health check and client SSL sections. The
 * H2, web-app and metrics sections may be null and are read through Optional accessors.
 * webAppParameters merges the present web-app sections into one stream, and toString returns only
 * the info string.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

@Value
public class ApplicationParameters {

    String info;
    GlobalParameters global;
    LogParameters log;
    WebServerParameters webServer;
    H2Parameters h2;
    HealthCheckParameters healthCheck;
    AdminappParameters adminapp;
    LoginappParameters loginapp;
    TransactionApprovalParameters transactionApproval;
    ApiPolicyServiceParameters apiPolicyService;
    ServiceContainerParameters serviceContainer;
    ClientSslConnectionParameters clientSslConnectionParameters;
    MetricsParameters metricsParameters;

    /**
     * The argument order differs from the field order, because healthCheck comes before h2 here,
     * so callers must follow this signature and not the field list.
     */
    public ApplicationParameters(String info, GlobalParameters global, LogParameters log, WebServerParameters webServer,
                                 HealthCheckParameters healthCheck, H2Parameters h2,
                                 AdminappParameters adminapp, LoginappParameters loginapp,
                                 TransactionApprovalParameters transactionApproval,
                                 ApiPolicyServiceParameters apiPolicyService,
                                 ServiceContainerParameters serviceContainer,
                                 ClientSslConnectionParameters clientSslConnectionParameters,
                                 MetricsParameters metricsParameters) {
        this.info = Objects.requireNonNull(info);
        this.global = Objects.requireNonNull(global);
        this.log = Objects.requireNonNull(log);
        this.webServer = Objects.requireNonNull(webServer);
        this.healthCheck = Objects.requireNonNull(healthCheck);
        // Sections assigned without requireNonNull may be null to mean the section is absent, and
        // their accessors wrap them in Optional instead of exposing null.
        this.h2 = h2;
        this.adminapp = adminapp;
        this.loginapp = loginapp;
        this.transactionApproval = transactionApproval;
        this.apiPolicyService = apiPolicyService;
        this.serviceContainer = serviceContainer;
        this.clientSslConnectionParameters = Objects.requireNonNull(clientSslConnectionParameters);
        this.metricsParameters = metricsParameters;
    }

    public HealthCheckParameters healthCheck() {
        return healthCheck;
    }

    public Optional<H2Parameters> h2() {
        return Optional.ofNullable(h2);
    }

    public Optional<AdminappParameters> adminapp() {
        return Optional.ofNullable(adminapp);
    }

    public Optional<LoginappParameters> loginapp() {
        return Optional.ofNullable(loginapp);
    }

    public Optional<TransactionApprovalParameters> transactionApproval() {
        return Optional.ofNullable(transactionApproval);
    }

    public Optional<ApiPolicyServiceParameters> apiPolicyService() {
        return Optional.ofNullable(apiPolicyService);
    }

    public Optional<ServiceContainerParameters> serviceContainer() {
        return Optional.ofNullable(serviceContainer);
    }

    /**
     * @return the {@link WebAppParameters} that are present in the application
     */
    public Stream<? extends WebAppParameters> webAppParameters() {
        // Yields the five web-app sections in this fixed order and drops absent ones. For example,
        // with only loginapp and serviceContainer set, the stream has two elements, loginapp
        // first. H2 and metrics are not web-app sections and are left out.
        return Stream.of(
                adminapp(),
                loginapp(),
                transactionApproval(),
                apiPolicyService(),
                serviceContainer()
        ).flatMap(Optional::stream);
    }

    /**
     * Replaces the generated field-by-field string, so printing this object shows only the info
     * text.
     */
    @Override
    public String toString() {
        return info;
    }

    public Optional<MetricsParameters> metrics() {
        return Optional.ofNullable(metricsParameters);
    }
}
