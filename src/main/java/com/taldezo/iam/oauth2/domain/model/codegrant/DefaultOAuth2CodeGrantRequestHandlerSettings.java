/*
 * Immutable request handler flags. They can be built only through the Lombok builder, because the
 * all-args constructor is private, and are read through the generated getters.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class DefaultOAuth2CodeGrantRequestHandlerSettings
        implements OAuth2CodeGrantRequestHandlerSettings {

    boolean isIntegrationLogEnabled;
    boolean isRequireRedirectUri;
}
