/*
 * Immutable value holding an access-token header's name, an optional prefix and the token
 * representation; Lombok generates the getters and all-argument constructor.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AccessTokenHeaderSettings {

    private final String headerName;

    private final Optional<String> headerPrefixCaseInsensitive;

    private final OAuth2TokenRepresentation tokenRepresentation;

}
