/*
 * Contract that expands one token into the collection of tokens to invalidate.
 */
package com.taldezo.iam.oauth2.domain.model.revocation;

import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Collection;

public interface TokenInvalidationLogic {


    Collection<OAuth2Token> tokens(OAuth2Token inputToken);
}
