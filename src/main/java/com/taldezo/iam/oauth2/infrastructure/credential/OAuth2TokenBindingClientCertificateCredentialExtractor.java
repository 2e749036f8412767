/*
 * Supplies the client certificate of the current request as a token binding credential. extract
 * reads the certificate through CertUtils, passing the environment cookie prefix from the optional
 * gateway settings. A found certificate is wrapped in a credential, while a null result or a
 * certificate error both give an empty result.
 */
package com.taldezo.iam.oauth2.infrastructure.credential;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingClientCertificateCredential;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredential;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredentialExtractor;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.CertificateException;
import java.util.Optional;

/**
 * Client Certificate extractor for TLS Token Binding via Airlock Gateway
 *
 */
public class OAuth2TokenBindingClientCertificateCredentialExtractor implements OAuth2TokenBindingCredentialExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenBindingClientCertificateCredentialExtractor.class);

    private final HttpServletRequest request;
    private final Optional<AirlockGatewayConfig> wafSettings;

    public OAuth2TokenBindingClientCertificateCredentialExtractor(HttpServletRequest request, Optional<AirlockGatewayConfig> wafSettings) {
        this.request = request;
        this.wafSettings = wafSettings;
    }

    @Override
    public Optional<OAuth2TokenBindingCredential> extract() {
        try {
            // Without gateway settings the prefix is passed as null, and CertUtils decides how to
            // look up the certificate in that case.
            String airlockEnvCookiePrefix = wafSettings
                    .map(AirlockGatewayConfig::getEnvironmentCookiePrefix)
                    .orElse(null);
            // ofNullable turns a null return into an empty result instead of a credential wrapping
            // null.
            return Optional.ofNullable(CertUtils.extractClientCertificateFromRequest(request, airlockEnvCookiePrefix))
                    .map(OAuth2TokenBindingClientCertificateCredential::new);
        } catch (CertificateException e) {
            // A certificate that fails to load is logged as a warning and treated like an absent
            // one, so the exception never reaches callers.
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to extract client certificate from request", e);
            return Optional.empty();
        }
    }
}
