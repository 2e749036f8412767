/*
 * Immutable holder of what verifying a client needs: its id, optional secret and expected
 * certificates, read through fluent accessors such as clientId(). Null fields are rejected; a
 * missing secret is an empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
public final class OAuth2ClientAuthenticationData {

    @NonNull
    private final OAuth2ClientId clientId;

    @NonNull
    private final Optional<String> clientSecret;

    @NonNull
    private final Set<OAuth2ClientCertificate> certificates;
}
