/*
 * Contract for turning a token exchange into typed claims: an implementation receives the grant
 * request, the validated token data and the scopes, and either returns a list of claims or throws
 * the checked extraction exception.
 */
package com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.oauth2.api.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;

import java.util.Collection;
import java.util.List;

/**
 * Ties this contract to the JWT claim configuration class.
 */
@LogicForConfig(OAuth2TokenExchangeJwtClaimConfig.class)
public interface OAuth2TokenExchangeJwtClaimsExtractor<T extends ClaimValue> {

    List<Claim<T>> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData tokenData,
            Collection<OAuth2Scope> scopes) throws OAuth2TokenExchangeJwtClaimExtractionException;
}
