/*
 * Immutable parser settings, created only through the Lombok builder and read through fluent
 * accessors. The handler settings and the redirect URI verifier are required: build() throws a
 * NullPointerException when either is null.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class DefaultOAuth2CodeGrantRequestParserSettings
        implements OAuth2CodeGrantRequestParserSettings {

    boolean isRequireRedirectUri;

    @NonNull
    OAuth2CodeGrantRequestHandlerSettings requestHandlerSettings;

    @NonNull
    OAuth2RedirectUriVerifier redirectUriVerifier;
}
