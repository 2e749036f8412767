/*
 * Ignores the request entirely and returns a freshly generated random UUID string as the client
 * id, so the result is never empty.
 */
package com.taldezo.iam.techclientreg.application.service.oauth2.clientid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.UuidClientIdConfig;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.UUID;

/**
 * Generate a new {@link UUID} string as the client id.
 */
@LogicForConfig(UuidClientIdConfig.class)
public class UuidClientIdLogic implements DcrClientIdGenerator {

    @Inject
    public UuidClientIdLogic() {
    }

    @Override
    public Optional<OAuth2ClientId> generateClientId(OAuth2ClientRegistrationRequest request) {
        // UUID.toString gives the 36-character form of hex digits and hyphens. A new value is
        // drawn on every call.
        return Optional.of(OAuth2ClientId.oAuth2ClientId(UUID.randomUUID().toString()));
    }

}
