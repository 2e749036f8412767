/*
 * Turns a client authentication into a token binding only when its payload is a client certificate
 * authentication payload; any other payload, or a null authentication, yields an empty Optional.
 * The binding pairs the configured method name with the certificate fingerprint, hashed with the
 * configured algorithm and Base64 URL encoded, which is the same encoding the binding verifier
 * uses when it recomputes the fingerprint.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificateAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCertificateBindingConfirmationMethod;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * Based on a client authentication ({@link OAuth2ClientAuthentication}), generates
 * a new {@link OAuth2TokenBinding}. This implementation creates a client certificate thumbprint based on the certificate
 * that was presented by the client in the mTLS connection.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ClientCertificateTokenBinder implements OAuth2TokenBinder
{
    /**
     * Supplies both the method name stored in the binding and the hash algorithm for the
     * fingerprint; Lombok rejects null when the builder runs.
     */
    @NonNull private final OAuth2ClientCertificateBindingConfirmationMethod confirmationMethod;
    @NonNull private final ELogger logger;

    @Override
    public Optional<OAuth2TokenBinding> bind(OAuth2ClientAuthentication clientAuthentication)
    {
        // Optional.map turns a null payload or certificate into an empty result instead of an
        // exception, so a missing certificate means no binding.
        return Optional.ofNullable(clientAuthentication)
                   .map(OAuth2ClientAuthentication::getPayload)
                   .filter(OAuth2ClientCertificateAuthenticationPayload.class::isInstance)
                   .map(OAuth2ClientCertificateAuthenticationPayload.class::cast)
                   .map(OAuth2ClientCertificateAuthenticationPayload::certificate)
                   .map(this::createTokenBinding);
    }

    private OAuth2TokenBinding createTokenBinding(X509Certificate certificate)
    {
        return OAuth2TokenBinding.tokenBinding(
            confirmationMethod.getMethod(),
            new ClientCertificate(certificate).getFingerprint(confirmationMethod.getAlgorithm(), Base64.getUrlEncoder()));
    }
}
