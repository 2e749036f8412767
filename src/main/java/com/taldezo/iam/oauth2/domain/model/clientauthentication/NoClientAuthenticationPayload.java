/*
 * Payload for a request that carries no client authentication: it names no client and reports the
 * NONE verification method. Outside code reaches it only through NO_AUTHENTICATION_PAYLOAD because
 * the constructor is private, and with no fields the Lombok equals treats any two instances as
 * equal.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationVerificationMethod;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
@EqualsAndHashCode
public final class NoClientAuthenticationPayload implements OAuth2ClientAuthenticationPayload {

    public static final NoClientAuthenticationPayload NO_AUTHENTICATION_PAYLOAD = new NoClientAuthenticationPayload();

    @Override
    public Optional<OAuth2AuthClientId> clientId() {
        // No client is named, so callers get nothing to look up verification data with.
        return Optional.empty();
    }

    @Override
    public OAuth2ClientAuthenticationVerificationMethod method() {
        // NONE lets callers choose the no-authentication path from the method alone.
        return KnownClientAuthenticationMethod.NONE;
    }
}
