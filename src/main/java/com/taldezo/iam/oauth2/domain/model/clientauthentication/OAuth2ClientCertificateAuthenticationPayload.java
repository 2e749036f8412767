/*
 * Payload for mutual-TLS client authentication, holding the client id sent with the request and a
 * client X509 certificate, and reporting MTLS_CERTIFICATE as its method. It is built only through
 * the Lombok builder, whose private constructor rejects null fields. Equality covers both fields,
 * and certificates compare by their encoded bytes.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import static java.util.Optional.of;
import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationVerificationMethod;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;

import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@AllArgsConstructor(access = PRIVATE)
@EqualsAndHashCode
@Builder
public final class OAuth2ClientCertificateAuthenticationPayload implements OAuth2ClientAuthenticationPayload {

    /**
     * No getter is generated for this field; clientId() below exposes it wrapped in an Optional.
     */
    @NonNull
    private final OAuth2AuthClientId clientId;

    @Getter
    @Accessors(fluent = true)
    @NonNull
    private final X509Certificate certificate;

    @Override
    public Optional<OAuth2AuthClientId> clientId() {
        // Always present for this payload, because the field cannot be null.
        return of(clientId);
    }

    @Override
    public OAuth2ClientAuthenticationVerificationMethod method() {
        // Tells callers to verify this payload against the client's expected certificates.
        return KnownClientAuthenticationMethod.MTLS_CERTIFICATE;
    }
}
