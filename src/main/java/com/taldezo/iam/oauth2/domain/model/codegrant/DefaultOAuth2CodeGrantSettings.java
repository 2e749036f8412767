/*
 * Immutable holder for the optional parser settings of plain OAuth 2.0 and OpenID Connect code
 * grant requests, plus the pushed authorization request settings. Each is returned as stored
 * through the OAuth2CodeGrantSettings accessors. Every Optional must itself be non-null, so a
 * missing setting is written as Optional.empty(), and build() throws a NullPointerException
 * otherwise. Instances are created only through the builder.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ParSettings;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@Builder
@AllArgsConstructor(access = PRIVATE)
@FieldDefaults(level = PRIVATE, makeFinal = true)
public final class DefaultOAuth2CodeGrantSettings implements OAuth2CodeGrantSettings {

    @NonNull Optional<OAuth2CodeGrantRequestParserSettings> oauthParserSettings;
    @NonNull Optional<OpenIDConnectCodeGrantRequestParserSettings> oidcParserSettings;
    @NonNull Optional<OAuth2ParSettings> parSettings;

    @Override
    public Optional<OAuth2CodeGrantRequestParserSettings> oauthRequestParserSettings() {
        return oauthParserSettings;
    }

    @Override
    public Optional<OpenIDConnectCodeGrantRequestParserSettings> oidcRequestParserSettings() {
        return oidcParserSettings;
    }

    @Override
    public Optional<OAuth2ParSettings> parSettings() {
        return parSettings;
    }
}
