/*
 * Decides where per-request HTTP information comes from and exposes the values derived from it.
 * When a microgateway config is present, headers are read through extractors built from that
 * config. Otherwise, when a gateway config is present, environment cookies are used; failing both,
 * the servlet request itself is used. The chosen service supplies the client IP and mTLS
 * certificate, and CorrelationIdService yields the request and correlation ids. All exposed values
 * are request-scoped, so each is computed once per request.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.service.request.HttpHeaderRequestInformationServiceImpl;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestClientIpExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestIdExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestMtlsClientCertificateExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestUrlExtractor;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.common.domain.service.request.HttpHeaderRequestInformationService;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.common.domain.service.request.HttpServletRequestInformationService;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.infrastructure.request.AirlockEnvCookiesInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.request.HttpServletRequestInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.session.CorrelationIdServiceImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public final class HttpRequestInformationModule extends PrivateModule {

    @Provides
    Optional<HttpRequestClientIpExtractor> provideClientIpExtractor(Optional<AirlockMicrogatewayConfig> mgwConfig,
            PluginConfigToLogic toLogic) {
        // Each extractor is derived in two steps: the optional microgateway config is mapped to
        // the extractor's config, then to its logic. Without a microgateway config the result is
        // empty. These extractor bindings are not exposed, so only bindings inside this module can
        // inject them.
        return mgwConfig.map(AirlockMicrogatewayConfig::getClientIpExtractor).map(toLogic::getLogic);
    }

    @Provides
    Optional<HttpRequestIdExtractor> provideRequestIdExtractor(Optional<AirlockMicrogatewayConfig> mgwConfig,
            PluginConfigToLogic toLogic) {
        // This follows the same two-step mapping as the client IP extractor, so it is empty
        // exactly when the microgateway config is absent.
        return mgwConfig.map(AirlockMicrogatewayConfig::getRequestIdExtractor).map(toLogic::getLogic);
    }

    @Provides
    Optional<HttpRequestUrlExtractor> provideRequestUrlExtractor(Optional<AirlockMicrogatewayConfig> mgwConfig,
            PluginConfigToLogic toLogic) {
        return mgwConfig.map(AirlockMicrogatewayConfig::getRequestUrlExtractor).map(toLogic::getLogic);
    }

    @Provides
    Optional<HttpRequestMtlsClientCertificateExtractor> provideRequestMtlsClientCertExtractor(
            Optional<AirlockMicrogatewayConfig> mgwConfig, PluginConfigToLogic toLogic) {
        // The mTLS certificate extractor is resolved the same way; with no microgateway config it
        // is Optional.empty.
        return mgwConfig.map(AirlockMicrogatewayConfig::getRequestMtlsClientCertificateExtractor).map(toLogic::getLogic);
    }

    @Provides @RequestScoped @Exposed RequestId provideRequestId(CorrelationIdService correlationIdService) {
        // The request id comes from CorrelationIdService, which is bound privately to
        // CorrelationIdServiceImpl and not exposed itself.
        return correlationIdService.determineRequestId();
    }

    @Provides @RequestScoped @Exposed CorrelationId provideCorrelationId(CorrelationIdService correlationIdService) {
        return correlationIdService.determineCorrelationId();
    }

    @Provides @RequestScoped @Exposed Optional<ClientTlsCertificate> provideMtlsClientCertificate(
            HttpRequestInformationService httpRequestInformationService) {
        // This is empty when the selected information service finds no client certificate, and
        // that empty result is cached for the rest of the request.
        return httpRequestInformationService.getMtlsClientCertificate();
    }

    @Provides @RequestScoped @Exposed ClientIp provideClientIp(HttpRequestInformationService httpRequestInformationService,
            HttpServletRequest request) {
        return httpRequestInformationService.getClientIp().orElseGet(() -> new ClientIp(request.getRemoteAddr()));
    }

    /**
     * The microgateway config takes precedence, so when both configs are present the header
     * service is chosen. Providers are injected so that only the chosen implementation is
     * instantiated.
     */
    @Provides @RequestScoped @Exposed HttpRequestInformationService provideService(Optional<AirlockGatewayConfig> airlockConfig,
                                                 Optional<AirlockMicrogatewayConfig> mgwConfig,
                                                 Provider<HttpHeaderRequestInformationService> headerService,
                                                 Provider<AirlockEnvCookiesInformationService> cookieService,
                                                 Provider<HttpServletRequestInformationService> servletService) {
        if (mgwConfig.isPresent()) {
            return headerService.get();
        } else if (airlockConfig.isPresent()) {
            return cookieService.get();
        } else {
            return servletService.get();
        }
    }

    @Override protected void configure() {
        // These bindings are private to the module; each interface is resolved to its
        // implementation only inside it.
        bind(CorrelationIdService.class).to(CorrelationIdServiceImpl.class);
        bind(HttpHeaderRequestInformationService.class).to(HttpHeaderRequestInformationServiceImpl.class);
        bind(AirlockEnvCookiesInformationService.class).to(AirlockEnvCookiesInformationServiceImpl.class);
        bind(HttpServletRequestInformationService.class).to(HttpServletRequestInformationServiceImpl.class);

        // Only the cookie and servlet services are exposed directly. The header and correlation id
        // services are reachable from outside only through the values this module exposes.
        expose(AirlockEnvCookiesInformationService.class);
        expose(HttpServletRequestInformationService.class);
    }
}
