/*
 * Connects mutual-TLS client authentication to the client authentication framework for the
 * configuration named in LogicForConfig. It reports MTLS_CERTIFICATE as its only method, creates a
 * parser that pairs the request's client_id with the TLS client certificate, and creates a
 * verifier that checks the parsed payload using the verifier source and certificate status
 * checkers. Every dependency is held as a provider and resolved only when a parser or verifier is
 * requested, so values such as the client certificate are read at that moment rather than at
 * construction.
 */
package com.taldezo.iam.oauth2.infrastructure.service.clientauthentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientMTLSAuthenticationConfig;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificateAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.certificate.OAuth2ClientCertificateAuthenticationVerifier;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

/**
 * Client authentication with the mutual-TLS {@link ClientTlsCertificate}.
 * See the <a href="https://datatracker.ietf.org/doc/html/rfc8705">RFC 8705</a> for more details.
 */
@LogicForConfig(OAuth2ClientMTLSAuthenticationConfig.class)
public final class OAuth2ClientMTLSAuthentication implements OAuth2ClientAuthentication<OAuth2ClientCertificateAuthenticationPayload> {

    private final Provider<OAuth2AuthenticationVerifierSource> verifierSource;
    private final Provider<IntegrationLoggerFactory> loggerFactory;
    private final Provider<List<CertificateStatusChecker>> certStatusCheckers;
    /**
     * The parser treats an empty value as no certificate in the request.
     */
    private final Provider<Optional<ClientTlsCertificate>> mTlsClientCert;

    @Inject
    public OAuth2ClientMTLSAuthentication(Provider<OAuth2AuthenticationVerifierSource> verifierSource, Provider<IntegrationLoggerFactory> loggerFactory,
                                          Provider<List<CertificateStatusChecker>> certStatusCheckers, Provider<Optional<ClientTlsCertificate>> mTlsClientCert) {
        this.verifierSource = verifierSource;
        this.loggerFactory = loggerFactory;
        this.certStatusCheckers = certStatusCheckers;
        this.mTlsClientCert = mTlsClientCert;
    }

    @Override
    public List<ClientAuthenticationMethod> supportedAuthenticationMethods() {
        // MTLS_CERTIFICATE is the only method this authentication handles; List.of returns an
        // immutable list.
        return List.of(KnownClientAuthenticationMethod.MTLS_CERTIFICATE);
    }

    public OAuth2ClientAuthenticationParser<OAuth2ClientCertificateAuthenticationPayload> authenticationParser() {
        // A new parser is built per call and holds the certificate as resolved now, plus a logger
        // created for the parser class.
        return new OAuth2ClientMTLSAuthenticationParser(mTlsClientCert.get(),
                loggerFactory.get().create(OAuth2ClientMTLSAuthenticationParser.class));
    }

    public OAuth2ClientAuthenticationVerifier<OAuth2ClientCertificateAuthenticationPayload> verifier() {
        // A new verifier is built per call from the current verifier source, the full list of
        // status checkers and a logger created for the verifier class.
        return OAuth2ClientCertificateAuthenticationVerifier.builder()
                .verifierSource(verifierSource.get())
                .certStatusCheckers(certStatusCheckers.get())
                .logger(loggerFactory.get().create(OAuth2ClientCertificateAuthenticationVerifier.class))
                .build();
    }

}
