/*
 * Contract for producing one claim value for an exchanged JWT from the grant request and the
 * validated subject token data.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimExtractionException;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimValueConfig;

import java.util.Optional;

@LogicForConfig(OAuth2TokenExchangeJwtClaimValueConfig.class)
public interface OAuth2TokenExchangeJwtClaimValueExtractor<T extends ClaimValue> {

    /**
     * An empty Optional means no claim is emitted. Implementations may instead fail with a claim
     * extraction exception.
     */
    Optional<T> extract(OAuth2TokenExchangeGrantRequest grantRequest, OAuth2TokenExchangeValidatedTokenData subjectTokenData)
        throws OAuth2TokenExchangeJwtClaimExtractionException;
}
