/*
 * Supplies shared REST infrastructure for each request: optional WAF settings built from an
 * optional gateway config, optional correlation id settings, a fresh state lock id, and the
 * current request adapted from the servlet request. The version and time provider are bound as
 * single instances when the module is configured.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.logs.CorrelationIdSettings;
import com.taldezo.iam.common.domain.model.state.StateLockId;
import com.taldezo.iam.common.infrastructure.filter.auth.HttpServletRequestToRequestAdapter;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.system.version.CurrentVersion;
import com.taldezo.iam.system.version.IamVersion;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;
import java.util.UUID;

public final class CommonRestInfrastructureModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Optional<WafSettings> wafSettings(Optional<AirlockGatewayConfig> airlockConfig) {
        // An absent gateway config yields empty WAF settings, so consumers such as the client
        // certificate settings get no cookie prefix.
        return airlockConfig
                .map(c -> WafSettings
                        .builder(c.getControlCookieName(), c.getEnvironmentCookiePrefix())
                        .mustAddCredentialsToSession(c.mustAddCredentialsToSession())
                        .build());
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<CorrelationIdSettings> correlationIdSettings(Optional<CorrelationIdSettingsConfig> correlationIdSettingsConfig) {
        return correlationIdSettingsConfig
                .map(config -> CorrelationIdSettings.builder()
                        .headerName(config.getHeaderName())
                        .validationPattern(config.getValidationPattern())
                        .build());
    }

    @RequestScoped
    @Provides
    @Exposed
    StateLockId provideStateLockId() {
        // Request scope combined with a random UUID gives each request its own id, reused by every
        // injection within that request.
        return new StateLockId(UUID.randomUUID().toString());
    }

    @Override
    protected void configure() {
        // orElseThrow makes module configuration fail if the current version cannot be determined.
        bind(IamVersion.class).toInstance(CurrentVersion.get().orElseThrow());
        expose(IamVersion.class);
        // One RealTimeProvider instance is shared by every injection of TimeProvider.
        bind(TimeProvider.class).toInstance(new RealTimeProvider());
        expose(TimeProvider.class);
        // Request scope makes the adapter wrap the servlet request of the HTTP request being
        // served.
        bind(Request.class).to(HttpServletRequestToRequestAdapter.class).in(RequestScoped.class);
        expose(Request.class);
    }
}
