/*
 * Turns a request into a certificate authentication payload only when both a non-blank client_id
 * parameter and a usable TLS client certificate exist. parse finds the client id first and then
 * flatMaps into the certificate check, so a missing client id skips the certificate lookup
 * entirely. The certificate is taken from the constructor, not from the request object. Each miss
 * is logged at info level and yields an empty result.
 */
package com.taldezo.iam.oauth2.infrastructure.service.clientauthentication;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.certificate.CertificateLogUtil;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificateAuthenticationPayload;

import java.security.cert.X509Certificate;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the client authentication with the mutual-TLS {@link ClientTlsCertificate}.
 * The {@link OAuth2Param#CLIENT_ID} must still be sent in the request parameters.
 * See <a href="https://datatracker.ietf.org/doc/html/rfc8705#name-mutual-tls-client-authentic">here</a>.
 */
public final class OAuth2ClientMTLSAuthenticationParser implements OAuth2ClientAuthenticationParser<OAuth2ClientCertificateAuthenticationPayload> {
    /**
     * Fixed at construction; an empty value or a certificate reporting a failure produces no
     * payload.
     */
    private final Optional<ClientTlsCertificate> mTlsClientCert;
    private final ELogger logger;

    public OAuth2ClientMTLSAuthenticationParser(Optional<ClientTlsCertificate> mTlsClientCert, ELogger logger) {
        this.mTlsClientCert = mTlsClientCert;
        this.logger = logger;
    }

    @Override
    public Optional<OAuth2ClientCertificateAuthenticationPayload> parse(OAuth2HttpRequest request) {
        // Example: client_id "abc" with a failure-free certificate gives a payload; client_id "  "
        // gives empty without looking at the certificate.
        return findClientId(request)
                .flatMap(this::withCertificate);
    }

    private Optional<OAuth2AuthClientId> findClientId(OAuth2HttpRequest request) {
        // Blank values count as missing; map returns an Optional and orElseGet supplies the empty
        // case, so the result is a single Optional of the client id, logged quoted.
        return request.getParameter(OAuth2Param.CLIENT_ID.getParameterName())
                .filter(StringUtils::isNotBlank)
                .map(c -> {
                    logger.debug("Found clientId for authentication: " + LogUtil.quote(c));
                    return Optional.of(OAuth2AuthClientId.oAuth2AuthClientId(c));
                })
                .orElseGet(() -> {
                    logger.info("Could not find client_id parameter!");
                    return Optional.empty();
                });
    }

    private Optional<OAuth2ClientCertificateAuthenticationPayload> withCertificate(OAuth2AuthClientId clientId) {
        // orElseThrow expects the certificate to have an X.509 form; one without it throws
        // NoSuchElementException rather than giving an empty result.
        return findValidCertificate()
                .map(cert -> OAuth2ClientCertificateAuthenticationPayload.builder()
                        .clientId(clientId)
                        .certificate(cert.getX509Certificate().orElseThrow())
                        .build());
    }

    private Optional<ClientTlsCertificate> findValidCertificate() {
        if (mTlsClientCert.isEmpty()) {
            logger.info("Did not find a certificate in the request");
            return Optional.empty();
        }

        ClientTlsCertificate certificate = mTlsClientCert.get();
        // A reported failure rejects the certificate before its X.509 form is read, and the
        // failure text is logged.
        Optional<String> certificateFailure = certificate.getFailure();
        if (certificateFailure.isPresent()) {
            logger.info("Invalid client certificate found in request: " + certificateFailure.get());
            return Optional.empty();
        }

        logFoundCertificate(certificate.getX509Certificate().orElseThrow());
        // Returns the field itself, which is known to be non-empty at this point.
        return mTlsClientCert;
    }

    private void logFoundCertificate(X509Certificate certificate) {
        // The guard avoids building the certificate log string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Found the certificate in the request:" + CertificateLogUtil.certificateLogString(certificate));
        }
    }
}
