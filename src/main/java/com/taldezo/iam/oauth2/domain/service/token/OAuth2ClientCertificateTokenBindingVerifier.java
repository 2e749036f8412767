/*
 * Checks that a token's client certificate binding matches the certificate now presented. The
 * binding's method name must resolve to a known confirmation method, the credential must hold a
 * client certificate, and the fingerprint recomputed with that method's algorithm must equal the
 * stored proof. Each failed check is logged at info and returns false; true is returned only when
 * all three pass.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.common.api.domain.model.certificate.ClientCertificate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingClientCertificateCredential;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredential;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientCertificateBindingConfirmationMethod;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2TokenBinding;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ClientCertificateTokenBindingVerifier implements OAuth2TokenBindingVerifier
{
    /**
     * Shared because Base64 encoders are stateless; it must match the encoding the binder used,
     * since proofs are compared as plain strings.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder();
    private final ELogger logger;

    @Override
    public boolean verify(OAuth2TokenBinding tokenBinding, Optional<OAuth2TokenBindingCredential> credential)
    {
        // The hash algorithm comes from the method named in the token itself, so an unknown name
        // is rejected here before any hashing.
        Optional<OAuth2ClientCertificateBindingConfirmationMethod> method =
            OAuth2ClientCertificateBindingConfirmationMethod.method(tokenBinding.getMethod());

        if (method.isEmpty())
        {
            logger.info("Invalid token client certificate binding method found. Rejecting token.");
            return false;
        }

        Optional<X509Certificate> certificate = certificate(credential);
        if (certificate.isEmpty())
        {
            logger.info("Token was bound to client certificate, but client certificate is "
                        + "missing in the TLS connection. Rejecting token.");
            return false;
        }

        if (!verifyFingerPrint(tokenBinding, certificate.get(), method.get()))
        {
            logger.info(
                "Token was bound to different mTLS client certificate than used as client authentication. Rejecting token.");
            return false;
        }
        logger.debug("Successfully verified mTLS client certificate bound to OAuth 2.0 Access Token.");
        return true;
    }

    private boolean verifyFingerPrint(OAuth2TokenBinding tokenBinding, X509Certificate certificate,
        OAuth2ClientCertificateBindingConfirmationMethod method)
    {
        ClientCertificate clientCertificate = new ClientCertificate(certificate);
        String fingerprint = clientCertificate.getFingerprint(method.getAlgorithm(), ENCODER);
        // Exact, case-sensitive string match; a proof made with another algorithm or encoding
        // never matches.
        return fingerprint.equals(tokenBinding.getProof());
    }

    private static Optional<X509Certificate> certificate(Optional<OAuth2TokenBindingCredential> clientAuthenticationPayload)
    {
        // An empty credential, or a credential of any other type, yields empty and is treated as a
        // missing certificate.
        return clientAuthenticationPayload
                   .filter(OAuth2TokenBindingClientCertificateCredential.class::isInstance)
                   .map(OAuth2TokenBindingClientCertificateCredential.class::cast)
                   .map(OAuth2TokenBindingClientCertificateCredential::getCertificate);
    }
}
