package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope.OAuth2TokenExchangeScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import java.util.Set;

/**
 * Extension Point: Used to determine the granted scope of the tokens being issued.
 * <p>
 * Receives the granted scopes, updates them, and returns the result.
 */
@LogicForConfig(OAuth2TokenExchangeScopeProcessorConfig.class)
public interface OAuth2TokenExchangeScopeProcessor {

    /**
     * Determines the scopes of the to-be-issued tokens.
     *
     * @param scope            the scopes granted so far
     * @param grantRequest     the current grant request
     * @param subjectTokenData the validated subject token
     * @param client           the client
     */
    Set<OAuth2Scope> process(Set<OAuth2Scope> scope, OAuth2TokenExchangeGrantRequest grantRequest,
                             OAuth2TokenExchangeValidatedTokenData subjectTokenData, OAuth2Client client);
}
