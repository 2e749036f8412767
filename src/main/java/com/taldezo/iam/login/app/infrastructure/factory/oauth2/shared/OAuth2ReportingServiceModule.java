/*
 * Guice private module that builds per-request OAuth2 reporting: the exposed reporting service
 * combines an OAuth2-qualified Reporting with the request-scoped client id provider. That
 * Reporting in turn holds a Provider for request environment data, which is assembled from the
 * request's User-Agent header and whatever client ids that same provider holds. Because the client
 * id provider is request-scoped, the service and the environment data see one shared instance
 * within a request. Only the reporting service is exposed; the qualified Reporting, the
 * environment data and the client id provider stay private to this module.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.oauth2.domain.model.reporting.OAuth2;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.infrastructure.service.reporting.AsCentricOAuth2ReportingService;
import com.taldezo.iam.oauth2.infrastructure.service.reporting.OAuth2ClientIdProvider;
import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.data.Engine;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.DefaultReporting;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

public final class OAuth2ReportingServiceModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    OAuth2ReportingService provideOAuth2ReportingService(
            @OAuth2 Reporting reporting,
            OAuth2ClientIdProvider clientIdProvider) {
        return new AsCentricOAuth2ReportingService(reporting, clientIdProvider);
    }

    /**
     * Takes a Provider rather than the data itself so the environment data is read when reporting
     * happens, not when this Reporting is created.
     */
    @Provides
    @RequestScoped
    @OAuth2
    Reporting provideReporting(@OAuth2 Provider<RequestEnvironmentReportingData> requestEnvironmentReportingData) {
        return new DefaultReporting(requestEnvironmentReportingData);
    }

    /**
     * Unscoped, so each get on the Provider reruns this method and captures the client ids present
     * at that moment.
     */
    @Provides
    @OAuth2
    RequestEnvironmentReportingData requestEnvironmentReportingData(
            ContainerRequestContext request, OAuth2ClientIdProvider clientIdProvider) {
        RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder builder = RequestEnvironmentReportingData
                .builder(Channel.OAUTH2_RESOURCE, Engine.REST)
                .userAgent(request.getHeaderString(HttpHeaders.USER_AGENT))
                .authenteeType(AuthenteeType.TECH_CLIENT);

        // Both ids are optional; when absent the authentee fields are simply left unset on the
        // builder.
        clientIdProvider.getAuthenticatedClientId().ifPresent(clientId -> builder.authenteeId(clientId.id()));
        clientIdProvider.getProvidedClientId().ifPresent(clientId -> builder.authenteeProvidedId(clientId.id()));

        return builder.build();
    }

    @Provides
    @RequestScoped
    OAuth2ClientIdProvider provideOAuth2ClientIdProvider() {
        return new OAuth2ClientIdProvider();
    }

    @Override
    protected void configure() {}
}
