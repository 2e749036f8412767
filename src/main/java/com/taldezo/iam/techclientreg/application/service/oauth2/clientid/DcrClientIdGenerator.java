package com.taldezo.iam.techclientreg.application.service.oauth2.clientid;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.DcrClientIdGeneratorConfig;

import java.util.Optional;

/**
 * Generates a new client id for a DCR request.
 */
@LogicForConfig(DcrClientIdGeneratorConfig.class)
public interface DcrClientIdGenerator {

    /**
     *
     * @param request the registration request
     * @return the newly generated client id. May be empty, in that case, the client id generation was unsuccessful.
     */
    Optional<OAuth2ClientId> generateClientId(OAuth2ClientRegistrationRequest request);

}
