/*
 * Immutable value object holding optional SSO identification settings. Its constructor is
 * package-private, so code in other packages creates it through the public builder.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class OAuth2SsoIdentificationServiceSettings {

    Optional<String> accountInfo;
    Optional<String> autoLinkExistingUsersContextDataField;

}
