package com.taldezo.iam.admin.application.configuration.tokens;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

/**
 * A token manager of tokens.
 */
public interface TokenManager {

    /**
     * @return the token data provider of this token manager
     */
    TokenDataProvider getTokenDataProvider();

}
