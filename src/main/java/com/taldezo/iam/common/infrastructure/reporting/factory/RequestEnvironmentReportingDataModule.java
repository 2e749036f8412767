/*
 * Builds the per-request reporting record for REST calls by combining the request's User-Agent
 * header with the caller's channel, authentee type and identity details. It is a Guice private
 * module, so only the provided RequestEnvironmentReportingData is visible to the injector. Guice
 * must be able to supply ContainerRequestContext, PrincipalInfo, Channel and AuthenteeType
 * wherever the record is injected.
 */
package com.taldezo.iam.common.infrastructure.reporting.factory;

import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.reporting.api.domain.model.data.AuthenteeType;
import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.taldezo.iam.reporting.api.domain.model.data.Engine;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData.RequestEnvironmentReportingDataBuilder;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

public final class RequestEnvironmentReportingDataModule extends PrivateModule {

    /**
     * Guice calls this on each injection unless a scope is bound elsewhere, so each request gets a
     * record built from its own context and principal.
     */
    @Provides
    @Exposed
    RequestEnvironmentReportingData provideReportingDataCollection(
            ContainerRequestContext request,
            PrincipalInfo principalInfo,
            Channel channel,
            AuthenteeType authenteeType) {

        // The engine is always REST here, and the User-Agent value is whatever the header holds,
        // possibly null if the header is absent.
        RequestEnvironmentReportingDataBuilder requestEnvironmentReportingDataBuilder = RequestEnvironmentReportingData.builder(channel, Engine.REST)
                .userAgent(request.getHeaderString(HttpHeaders.USER_AGENT))
                .authenteeType(authenteeType);
        // The authentee id is set only when an authenticated identity exists; otherwise the
        // builder keeps its default.
        principalInfo.getAuthenticatedIdentity().ifPresent(authenticatedUser -> {
            requestEnvironmentReportingDataBuilder.authenteeId(authenticatedUser.id().getValue());
        });
        principalInfo.getKnownIdentity().ifPresent(userIdentity -> {
            requestEnvironmentReportingDataBuilder.authenteeProvidedId(userIdentity.providedUsername().getValue());
            // A known identity without a representer stores null instead of an empty Optional, so
            // the builder field stays nullable.
            requestEnvironmentReportingDataBuilder.representerId(userIdentity.representerId().map(RepresenterId::value).orElse(null));
        });
        return requestEnvironmentReportingDataBuilder.build();
    }

    @Override
    protected void configure() {
        // nothing to do
    }
}
