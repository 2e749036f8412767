package com.taldezo.iam.admin.domain.model.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;

/**
 * A generic token endpoint providing repository, attribute mapping and event type for a token type.
 */
public interface GenericTokenEndpoint {

    /**
     * The token type served by this endpoint; the repository, mapping and event type below belong
     * to this same type.
     */
    AuthenticationMethod.TokenType getTokenType();

    GenericTokenRepository getTokenRepository();

    GenericTokenAttributeMapping getAttributeMapping();

    GenericTokenControllerConfig.TokenEventType getTokenEventType();

}
